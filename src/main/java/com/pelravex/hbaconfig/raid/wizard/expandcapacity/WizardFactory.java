package com.pelravex.hbaconfig.raid.wizard.expandcapacity;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.WizardPage;
import com.pelravex.wizard.basic.CompletionCallback;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

/**
 * Supports the creation of an expand capacity wizard.
 */
public final class WizardFactory {

    /** The icon to be used for wizard pages created by this factory. */
    private static final Icon ICON = ImageCache.getAddBlueDiskImage();

    /**
     * Creates the wizard for the specified {@link RaidGroup}, which is used
     * to populate the wizard context. The wizard {@link Completion} will be
     * constructed with that context, the specified {@link ExecutorService} and
     * will route result messages to the completion callback.
     * 
     * @param raidGroup The {@link RaidGroup} to be managed by this wizard.
     * @param complete The completion callback.
     * @param executorService The {@link ExecutorService} to be used to perform
     *        Wizard actions outside of the UI thread of execution.
     * 
     * @return The newly constructed wizard.
     */
    public static Wizard<Context> createWizard(
        RaidGroup raidGroup, CompletionCallback complete,
            ExecutorService executorService) {

        // One title is shared by the completion and by every page.
        String wizardTitle = "Expand capacity of RAID Group " +
            raidGroup.getName();

        // Create the context to be used by the wizard.
        Context context = new Context(raidGroup);

        // Create the completion to handle when the end of the wizard is
        // reached.
        Completion completion =
            new Completion(
                context, wizardTitle, ICON, complete, executorService);

        // Create the map that identifies custom buttons and the text
        // that should be displayed on those buttons
        EnumMap<Wizard.ButtonType, String> buttonTypeToTextMap =
            new EnumMap<Wizard.ButtonType, String>(Wizard.ButtonType.class);

        // All five button types the pages enable are registered, each with null text.
        buttonTypeToTextMap.put(Wizard.ButtonType.HELP, null);
        buttonTypeToTextMap.put(Wizard.ButtonType.BACKWARD, null);
        buttonTypeToTextMap.put(Wizard.ButtonType.FORWARD, null);
        buttonTypeToTextMap.put(Wizard.ButtonType.EXIT, null);
        buttonTypeToTextMap.put(Wizard.ButtonType.FINISH, null);

        // The completion is built before the wizard, on the same context the pages write to.
        // Finish therefore reads whatever the pages saved.
        return new Wizard<Context>(
            buttonTypeToTextMap, context, createPageFactoriesList(
                context, wizardTitle), completion);
    }

    /**
     * Creates the list of wizard page factories to be used by this wizard.
     * 
     * @param context The context for the wizard.
     * @param title The title to be used for the wizard.
     * 
     * @return The list of page factories.
     */
    private static List<Wizard.PageFactory<Context>> createPageFactoriesList(
        final Context context, final String title) {

        List<Wizard.PageFactory<Context>> pageFactories =
            new ArrayList<Wizard.PageFactory<Context>>();

        // Captured as finals for the anonymous factories below. Pages are built later through
        // create, and all of them share this one context.
        final RaidGroup group = context.getRaidGroup();
        final RaidGeometryBuilder geometry = context.getGeometryBuilder();

        // The configuration page is skipped only for SSD groups with a single mirror count. There,
        // the initialization panel would be hidden and the combo disabled, leaving nothing to
        // choose. This test must stay in step with the Back button check in SelectDevicesPage.
        if (!group.getAttributes().isSsdMedia() ||
                geometry.getMinMirrorCount() != geometry.getMaxMirrorCount()) {

            // Create the wizard page and add it to the list.
            pageFactories.add(
                new Wizard.PageFactory<Context>() {
                    @Override
                    public WizardPage<Context> create(Wizard<Context> wizard) {
                        return new ConfigurationPage(
                            wizard, context, title, ICON);
                    }
                });

        }

        // The device page is always added, and always last, so it is the page that offers Finish.
        pageFactories.add(
            new Wizard.PageFactory<Context>() {
                @Override
                public WizardPage<Context> create(Wizard<Context> wizard) {
                    return new SelectDevicesPage(
                        wizard, context, title, ICON);
                }
            });

        return pageFactories;
    }

    /**
     * There is no need to construct {@link WizardFactory} objects.
     * Consequently, the default constructor for this class is designated as
     * private in order to prevent callers from creating {@link WizardFactory}
     * objects.
     */
    private WizardFactory() {
    }
}
