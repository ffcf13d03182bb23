/*
 * Runs periodic jobs from one shared single-thread scheduler, but the work itself runs on a
 * VdaTaskExecutor. The scheduler thread only submits the work and then waits for it to finish.
 * Because of that wait, the fixed delay counts from the end of the work, and one long job holds
 * back every other periodic job.
 */
package com.pelravex.hba.vda;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class ScheduledExecutor {
    private static final ScheduledExecutor INSTANCE = new ScheduledExecutor();
    private ScheduledExecutorService scheduler;

    private ScheduledExecutor() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    static ScheduledExecutor getInstance() {
        return INSTANCE;
    }
    
    ScheduledFuture<?> scheduleWithFixedDelay(
            VdaTaskExecutor executor,
            Callable<Void> task,
            long initialDelay, long delay, 
            TimeUnit unit, 
            Thread.UncaughtExceptionHandler eh) {
        // A failure ends this schedule, since an exception thrown from a periodic task suppresses
        // its later runs.
        JoiningTimerTask periodic = new JoiningTimerTask(executor, task, eh);
        return scheduler.scheduleWithFixedDelay(periodic, initialDelay, delay, unit);
    }
    
    private static class JoiningTimerTask implements Runnable {
       
        private final VdaTaskExecutor executor;
        private final Callable<Void> command;
        private final Thread.UncaughtExceptionHandler handler;
        
        JoiningTimerTask(VdaTaskExecutor executor, Callable<Void> command, 
                Thread.UncaughtExceptionHandler eh) {
            this.executor = executor;
            this.command = command;
            handler = eh;
        }

        @Override
        public void run() {
            FutureTask<?> task = new FutureTask<>(command);
            executor.execute(task);
            try {
                // An interrupt does not abandon the wait; the flag is cleared and get is retried
                // until the task completes.
                while (true) {
                    try {
                        task.get();
                        break;
                    }
                    catch (InterruptedException ie) {
                        Thread.interrupted();
                    }
                }
            }
            catch (ExecutionException ee) {
                if (handler != null) {
                    // The handler sees the task's own exception before it is rethrown wrapped in a
                    // RuntimeException.
                    handler.uncaughtException(Thread.currentThread(), ee.getCause());
                }
                throw new RuntimeException(ee.getCause());
            }
        }
    }
}
