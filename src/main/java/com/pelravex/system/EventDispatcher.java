/*
 * Static front end to the singleton EventDispatcherThread: start launches it once, and enqueue
 * hands tasks to it, wrapping a Callable in a FutureTask so the caller can wait for the result.
 */
package com.pelravex.system;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Maintains the primary event dispatch thread, EventDispatcherThread.
 */
public class EventDispatcher {

    static boolean started = false;

    public static void start() {
        if (!started) {
            EventDispatcherThread.getInstance().start();
            started = true;
        }
    }

    public static <V> Future<V> enqueue(Callable<V> call) {
        FutureTask<V> task = new FutureTask(call);
        EventDispatcherThread.getInstance().addClientChangeModule(task);
        return task;
    }

    public static void enqueue(Runnable task) {
        EventDispatcherThread.getInstance().addClientChangeModule(task);
    }

    /**
     * True on the dispatcher thread itself or on any thread holding that thread object's monitor.
     */
    public static boolean isDispatchThread() {
        return (EventDispatcherThread.getInstance() == Thread.currentThread() || Thread.holdsLock(EventDispatcherThread.getInstance()));
    }
}
