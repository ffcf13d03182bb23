/*
 * Gives one static entry point for the RAID operations the application can start. Most methods
 * hand off to the wizard factory in the matching subpackage (expand capacity, create, hot spare,
 * migrate) and return the Wizard it builds. Express setup uses no wizard: it asks for confirmation
 * in a dialog and then queues a WizardTask on the given executor. Scheduling a media scan builds
 * its context, completion handler and single dynamic page here.
 */
package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.wizard.gui.windows.ConfirmationDialog;
import com.pelravex.hbaconfig.scheduling.wizard.SchedulingContext;
import com.pelravex.hbaconfig.scheduling.wizard.media.MediaScanCompletion;
import com.pelravex.hbaconfig.scheduling.wizard.media.MediaScanContext;
import com.pelravex.hbaconfig.scheduling.wizard.media.MediaScanPage;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.CompletionCallback;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public final class WizardFactory {

    /**
     * Runs the express setup inside WizardTask's run, so the call is logged before and after, and
     * any failure goes to handleFailure rather than out of run.
     */
    private static final class ExpressSetupTask extends WizardTask {

        private final RaidManager m_raidManager;
        private final RaidGroup.Type m_type;

        public ExpressSetupTask(final RaidManager raidManager, final RaidGroup.Type type) {
            super("Perform Express Setup operation", "Configuring " + type + " operation");
            m_raidManager = raidManager;
            m_type = type;
        }

        @Override
        protected void performTask() throws Exception {
            m_raidManager.expressSetup(m_type);
        }
    }

    protected static final Logger APPLICATION_STATUS_LOGGER = Logger.getLogger("com.pelravex.hbaconfig.status");
    private static final String[] CONFIRMATION_OPTIONS = new String[] { "Yes", "No" };

    /**
     * Returns true once the task is queued, not when the setup has finished; the setup then runs
     * on the executor's thread. Returns false when the user does not confirm, and nothing is
     * queued in that case.
     */
    public static boolean performExpressSetup(final RaidManager raidManager, final RaidGroup.Type type,
            final ExecutorService executorService) throws IOException {
        final String title = "Perform Express Setup operation";
        final ImageIcon icon = ImageCache.getArrowsBlueDisksImage();
        final String confMsg = "<html><body>" +
                "<p align=\"center\"><font size=\"3\"><b>" +
                "Would you like to perform an <br>Express Setup operation of " + type +
                "?</b></font></p>" +
                "</body></html>";
        final ConfirmationDialog confirmationDialog = new ConfirmationDialog(title, icon, "", confMsg, CONFIRMATION_OPTIONS, CONFIRMATION_OPTIONS[1]); // NO is default
        if (confirmationDialog.getConfirmation(JOptionPane.getRootFrame(), title)) {
            executorService.execute(new ExpressSetupTask(raidManager, type));
            return true;
        }

        return false;
    }

    public static Wizard<?> addGroupStorage(final RaidGroup group, final CompletionCallback complete,
            final ExecutorService executorService) {
        return com.pelravex.hbaconfig.raid.wizard.expandcapacity.WizardFactory.createWizard(group, complete, executorService);
    }

    /**
     * createHddGroup and createSsdGroup differ only in the final flag passed to the create
     * factory: false here, true for the SSD group.
     */
    public static Wizard<?> createHddGroup(final RaidManager raidManager, final CompletionCallback complete,
            final ExecutorService executorService) {
        return com.pelravex.hbaconfig.raid.wizard.create.WizardFactory.createWizard(raidManager, complete, executorService, false);
    }

    public static Wizard<?> createSsdGroup(final RaidManager raidManager, final CompletionCallback complete,
            final ExecutorService executorService) {
        return com.pelravex.hbaconfig.raid.wizard.create.WizardFactory.createWizard(raidManager, complete, executorService, true);
    }

    public static Wizard<?> createHotSpare(final RaidManager raidManager, final CompletionCallback complete,
            final ExecutorService executorService) {
        // A null group is passed here, while createLocalHotSpare passes the group it is given to
        // the same factory.
        return com.pelravex.hbaconfig.raid.wizard.hotspare.WizardFactory.createWizard(raidManager, null, complete,
                executorService);
    }

    public static Wizard<?> createLocalHotSpare(final RaidManager raidManager, final RaidGroup group,
            final CompletionCallback complete, final ExecutorService executorService) {
        return com.pelravex.hbaconfig.raid.wizard.hotspare.WizardFactory.createWizard(raidManager, group, complete,
                executorService);
    }

    public static Wizard<?> migrateGroup(final RaidGroup group, final CompletionCallback complete,
            final ExecutorService executorService) {
        return com.pelravex.hbaconfig.raid.wizard.migrate.WizardFactory.createWizard(group, complete, executorService);
    }

    public static Wizard<?> scheduleMediaScan(final RaidGroup group, final CompletionCallback callback,
            final ExecutorService executor, final TaskScheduler scheduler) {
        // The context gets the RAID group before the completion handler and the page factory are
        // built, and both of them receive this context.
        final MediaScanContext context = new MediaScanContext();
        context.setRaidGroup(group);

        final MediaScanCompletion completion = new MediaScanCompletion(context, callback, executor, scheduler);
        // Each of the four button types is mapped to null and passed to the Wizard constructor
        // with this context.
        final Map<Wizard.ButtonType, String> buttons = new EnumMap<>(Wizard.ButtonType.class);
        buttons.put(Wizard.ButtonType.BACKWARD, null);
        buttons.put(Wizard.ButtonType.EXIT, null);
        buttons.put(Wizard.ButtonType.FINISH, null);
        buttons.put(Wizard.ButtonType.FORWARD, null);
        // The page is built through a factory that receives the finished wizard, because
        // MediaScanPage needs the wizard itself.
        return new Wizard<>(buttons, context, new Wizard.DynamicPageFactory<SchedulingContext>() {
            @Override
            public DynamicWizardPage<SchedulingContext> create(final Wizard<SchedulingContext> wizard) {
                return new MediaScanPage(wizard);
            }
        }, completion);
    }

    private WizardFactory() {
    }
}
