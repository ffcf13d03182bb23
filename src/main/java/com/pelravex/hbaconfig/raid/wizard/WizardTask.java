/*
 * Runs a background operation in three steps, beforeTask, performTask and afterTask, and by
 * default logs each stage to the shared status logger. A subclass supplies only performTask, and
 * it may throw. Any Throwable raised by the three steps is caught in run and passed to
 * handleFailure, so afterTask runs only when performTask succeeds. The name is used in log text,
 * and the progress message and fixed title are supplied for progress display.
 */
package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.hbaconfig.raid.MonitorableTask;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WizardTask implements Runnable, MonitorableTask {

    protected static final Logger APPLICATION_STATUS_LOGGER = Logger.getLogger("com.pelravex.hbaconfig.status");
    private static final String PROGRESS_TITLE = "Performing the operation";

    private final String m_name;
    private final Object m_progressMessage;

    public WizardTask(final String name, final Object progressMessage) {
        m_name = name;
        m_progressMessage = progressMessage;
    }

    @Override
    public Object getMessage() {
        return m_progressMessage;
    }

    @Override
    public String getTitle() {
        return PROGRESS_TITLE;
    }

    @Override
    public void run() {
        try {
            beforeTask();
            performTask();
            afterTask();
        } catch (final Throwable throwable) {
            // Catching Throwable means errors as well as exceptions end here and are logged at
            // SEVERE level with their stack trace, instead of leaving run.
            handleFailure(throwable);
        }
    }

    protected void afterTask() {
        APPLICATION_STATUS_LOGGER.info("Operation completed: " + m_name + ".");
    }

    protected void beforeTask() {
        APPLICATION_STATUS_LOGGER.info(PROGRESS_TITLE + ": " + m_name + ".");
    }

    protected void handleFailure(final Throwable throwable) {
        APPLICATION_STATUS_LOGGER
                .log(Level.SEVERE, "Operation failed: " + throwable.getLocalizedMessage(), throwable);
    }

    protected abstract void performTask() throws Exception;
}
