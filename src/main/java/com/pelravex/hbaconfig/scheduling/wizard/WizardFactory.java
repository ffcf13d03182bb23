package com.pelravex.hbaconfig.scheduling.wizard;

import com.pelravex.hbaconfig.scheduling.wizard.media.GroupPage;
import com.pelravex.hbaconfig.scheduling.wizard.media.MediaScanCompletion;
import com.pelravex.hbaconfig.scheduling.wizard.media.MediaScanContext;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.Wizard.ButtonType;
import com.pelravex.wizard.Wizard.DynamicPageFactory;
import com.pelravex.wizard.basic.CompletionCallback;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Builds task wizards, i.e., wizards for scheduling tasks.
 */
public class WizardFactory {
    /**
     * Builds a media scan wizard.
     * 
     * @param manager the manager from which groups are fetched.
     * @param callback the callback to notify when the wizard completes.
     * @param executor the executor to use to perform UI operations.
     * @param scheduler the scheduler to which the task should be added.
     * 
     * @return the new wizard.
     */
    public static Wizard<SchedulingContext> createMediaScanWizard(final RaidManager manager, CompletionCallback callback, final ExecutorService executor, TaskScheduler scheduler) {
        // build the media scan context for the media scan wizard
        final MediaScanContext context = new MediaScanContext();
        
        // create the completion strategy
        MediaScanCompletion completion = new MediaScanCompletion(context, callback, executor, scheduler);

        // build the map of acceptable buttons for the media scan wizard
        Map<ButtonType, String> buttons = new EnumMap<ButtonType, String>(ButtonType.class);
        // The key set names the four buttons this wizard offers; no string is supplied for any of
        // them.
        buttons.put(ButtonType.BACKWARD, null);
        buttons.put(ButtonType.EXIT, null);
        buttons.put(ButtonType.FINISH, null);
        buttons.put(ButtonType.FORWARD, null);
        
        // The same context goes to both the wizard and the completion, so the completion sees what
        // the pages wrote.
        return new Wizard<SchedulingContext>(
            buttons, 
            context, 
            new DynamicPageFactory<SchedulingContext>() {
                /**
                 * @see com.pelravex.wizard.Wizard.DynamicPageFactory#create(com.pelravex.wizard.Wizard)
                 */
                @Override
                public DynamicWizardPage<SchedulingContext> create(Wizard<SchedulingContext> wizard) {
                    // The first page is a group selection page, built new on each call and reusing
                    // the captured manager and executor.
                    return new GroupPage(wizard, manager, executor);
                }
            }, 
            completion
        );
    }
}
