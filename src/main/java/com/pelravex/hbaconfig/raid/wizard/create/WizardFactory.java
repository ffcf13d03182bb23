/*
 * Builds the RAID group create wizard around one Context made from the RAID manager and the SSD
 * flag. The completion handler and all four pages share that context, so each page reads and
 * writes the same geometry builder and data values. The pages come from factories in a fixed
 * order: configuration, device selection, optional configuration and partition options. The wizard
 * calls each factory with itself when it needs that page, and every page gets the same icon and an
 * HDD or SSD title.
 */
package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.WizardPage;
import com.pelravex.wizard.basic.CompletionCallback;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

/**
 * A utility class used to create wizards for a specific context.
 *
 */
public final class WizardFactory {
    /**
     * Returns a RAID Group create wizard.
     *
     * @return a RAID Group create wizard.
     */
    public static Wizard<Context> createWizard(final RaidManager raidManager, CompletionCallback complete,
        ExecutorService executorService, boolean ssd) {

        // The context must be created first, because the completion handler, the title and every
        // page factory depend on it.
        final Context context = new Context(raidManager, ssd);
        // ICON is declared further down, but it is a static field, so class initialisation has set
        // it before createWizard can run.
        final Wizard.Completion<Context> completion = new Completion(context, getTitle(context), ICON,
                complete, executorService);
        // All four button types are given as keys, each with null text.
        final EnumMap<Wizard.ButtonType, String> buttonTypeToTextMap = new EnumMap<Wizard.ButtonType, String>(Wizard.ButtonType.class);
        
        buttonTypeToTextMap.put(Wizard.ButtonType.BACKWARD, null);
        buttonTypeToTextMap.put(Wizard.ButtonType.FORWARD, null);
        buttonTypeToTextMap.put(Wizard.ButtonType.EXIT, null);
        buttonTypeToTextMap.put(Wizard.ButtonType.FINISH, null);

        return new Wizard<Context>(
            buttonTypeToTextMap,
            context,
            createPageFactoriesList(context),
            completion);
    }
    
    private static List<Wizard.PageFactory<Context>> createPageFactoriesList(final Context context) {

        final List<Wizard.PageFactory<Context>> pageFactories = new ArrayList<Wizard.PageFactory<Context>>();
        
        // Each factory captures the same final context, and the list order sets the order in which
        // the pages appear.
        pageFactories.add(new Wizard.PageFactory<Context>() {

            @Override
            public WizardPage<Context> create(Wizard<Context> wizard) {
                return new ConfigurationPage(wizard, context, getTitle(context), ICON);
            }
        });
        
        pageFactories.add(new Wizard.PageFactory<Context>() {

            @Override
            public WizardPage<Context> create(Wizard<Context> wizard) {
                return new SelectDevicesPage(wizard, context, getTitle(context), ICON);
            }
        });
        
        pageFactories.add(new Wizard.PageFactory<Context>() {

            @Override
            public WizardPage<Context> create(Wizard<Context> wizard) {
                return new OptionalConfigurationPage(wizard, context, getTitle(context), ICON);
            }
        });
        
        pageFactories.add(new Wizard.PageFactory<Context>() {

            @Override
            public WizardPage<Context> create(Wizard<Context> wizard) {
                return new PartitionOptionsPage(wizard, context, getTitle(context), ICON);
            }
        });
        
        return pageFactories;
    }

    /**
     * Reads the SSD flag back from the context, so the title always matches the ssd argument
     * passed to createWizard.
     */
    private static String getTitle(final Context context) {
        return context.isSsdMedia() ? TITLE_SSD : TITLE_HDD;
    }
    
    /**
     * A default icon used by {@code Wizard}.
     */
    private static final Icon ICON = ImageCache.getWandBlueDisksImage();

    /**
     * Chosen by getTitle and used both for the completion handler and as the title of every page.
     */
    private static final String TITLE_HDD = "Create HDD RAID Group";
    private static final String TITLE_SSD = "Create SSD RAID Group";

    /**
     * No instance creation allowed.
     */
    private WizardFactory() {
    }
}
