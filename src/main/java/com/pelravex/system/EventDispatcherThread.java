package com.pelravex.system;

import java.util.LinkedList;
import java.util.List;

/**
 * Single daemon thread that runs queued tasks in order. The first nextTaskInsert entries are
 * priority tasks, kept in arrival order ahead of plain events.
 */
final class EventDispatcherThread extends Thread {
  private static final EventDispatcherThread instance = new EventDispatcherThread();

  private int nextTaskInsert = 0;
  private final LinkedList<Runnable> runners = new LinkedList<Runnable>();
  /**
   * True only while run() is blocked in wait(), so adders call notify() just when the dispatcher
   * is waiting.
   */
  private boolean bNeedsWakeup = false;

  private EventDispatcherThread() {
    super("System Event Dispatcher");
    super.setDaemon(true);
  }

  @Override
  public void start() {
    EventDispatcher.started = true;
    super.start();
  }

  public static EventDispatcherThread getInstance() {
    return instance;
  }

  /*
   * @see java.lang.Thread#run()
   */
  @Override
  public void run() {
    while (true) {
      Runnable r = null;

      synchronized (this) {
        if (runners.size() == 0) {
          try {
            bNeedsWakeup = true;
            while (runners.isEmpty())
              wait();
          } catch (InterruptedException ie) {
            // An interrupt restarts the loop, which waits again if the queue is still empty.
            bNeedsWakeup = false;
            continue;
          }
        }
        bNeedsWakeup = false;

        r = runners.removeFirst();
        // Priority tasks sit at the head, so each removal uses up one priority slot until none are
        // left.
        if (nextTaskInsert > 0)
          --nextTaskInsert;
      }

      // The task runs outside the lock, so it can enqueue more work without deadlocking.
      process(r);
    }
  }

  private boolean tasksAdded = false;

  /**
   * This method is only safe to call from outside the VM if the EventDispatcher has not
   * been started.
   * 
   * @param tasks
   */
  void addProbeTasks(final List<Runnable> tasks) {
    // A one-time load before start. The tasks go in ahead of plain events.
    if (tasksAdded || isAlive()) // only allowed if EventDispatchingThread has not yet started
      throw new IllegalStateException();
    tasksAdded = true;

    synchronized (this) {
      runners.addAll(nextTaskInsert, tasks); // put at the head of the queue
    }
  }

  synchronized void addClientChangeModule(Runnable task) {
    runners.add(nextTaskInsert++, task); // put at the head of the queue after any previous
                                         // client change modules
    if (bNeedsWakeup) {
      bNeedsWakeup = false;
      notify();
    }
  }

  void addListenerChangeModule(Runnable runner) {
    // On the dispatcher thread itself the task runs at once instead of waiting behind the task
    // that is running now.
    if (currentThread() == instance) {
      process(runner);
      return;
    }

    synchronized (this) {
      if (isAlive()) { // is this valid for a sanity check?
        runners.add(nextTaskInsert++, runner); // put at the head of the queue after any previous
                                               // client change modules
        if (bNeedsWakeup) {
          bNeedsWakeup = false;
          notify();
        }
      } else {
        // Before the dispatcher is alive, the task runs inline on the calling thread.
        process(runner);
      }
    }
  }

  void addEventProcessingModule(Runnable runner) {
    synchronized (this) {
      runners.addLast(runner);
      if (bNeedsWakeup) {
        bNeedsWakeup = false;
        notify();
      }
    }
  }

  /**
   * Every Throwable is caught, so one failing task cannot end the dispatch loop.
   */
  private static final void process(Runnable runner) {
    try {
      runner.run();
    } catch (Throwable th) {
      th.printStackTrace();
    }
  }
}
