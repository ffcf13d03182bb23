/*
 * Wraps a task as a Future and a Runnable that runs, once and on whichever thread calls run, an
 * optional before step, the main task and an optional after step. Two one-shot latches split
 * completion. The result latch opens once the main task's result or error is stored, and the done
 * latch opens only after the after step has finished too. This lets getWrapped return while get
 * still waits. Cancellation is a volatile flag checked at the start of run and in getResult.
 * Interruption goes through the recorded run thread.
 */
package com.pelravex.lib.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base class for other task wrappers.
 *
 */
@SuppressWarnings(value = {"unchecked", "static-access"})
public class TaskWrapper<V> implements Future<V>, Runnable
{
    protected Runnable m_afterTask;
    protected Callable<Object> m_beforeTask;
    
    private volatile boolean m_cancelled;
    private final CountDownLatch m_doneLatch;
    private volatile Throwable m_error;
    
    protected Callable<V> m_task;
    private volatile V m_result;
    private final CountDownLatch m_resultLatch;
    // Non-null only while run is executing its steps, so cancel(true) outside that window
    // interrupts nothing.
    private volatile Thread m_runThread;
    
    private volatile State m_state;
    
    enum State
    {
        DONE,
        NEW,
        RUNNING
    }
    
    
    protected static Callable<Object> wrapRunnable(Runnable task)
    {
        // Executors.callable yields null as its result, and a null task stays null so run can skip
        // the step.
        return (null != task ? Executors.callable(task, null) : null);
    }
    protected static <T> Callable<T> wrapRunnable(Runnable task, T result)
    {
        return (null != task ? Executors.callable(task, result) : null);
    }
    
    // Thread.interrupted clears the interrupt flag while testing it, and the thrown
    // InterruptedException is caught in run and stored as the task's error.
    private static void testInterrupted() throws InterruptedException
    {
        if (Thread.interrupted())
        {
            throw new InterruptedException();
        }
    }
    
    
    public TaskWrapper(Callable<Object> beforeTask, Callable<V> task, 
            Runnable afterTask)
    {
        m_afterTask= afterTask;
        m_beforeTask= beforeTask;
        m_cancelled= false;
        m_doneLatch= new CountDownLatch(1);
        m_resultLatch= new CountDownLatch(1);
        m_state= State.NEW;
        
        m_task= task;
    }
    
    public TaskWrapper(Callable<Object> beforeTask, Runnable task, 
            Runnable afterTask)
    {
        this(beforeTask, task, null, afterTask);
    }
    
    public TaskWrapper(Callable<Object> beforeTask, Runnable task, V result, 
            Runnable afterTask)
    {
        this(beforeTask, wrapRunnable(task, result), afterTask);
    }
    
    public TaskWrapper(Runnable beforeTask, Callable<V> task, 
            Runnable afterTask)
    {
        this(wrapRunnable(beforeTask), task, afterTask);
    }
    
    public TaskWrapper(Runnable beforeTask, Runnable task, Runnable afterTask,
            Runnable doneTask)
    {
        this(wrapRunnable(beforeTask), task, null, afterTask);
    }
    
    public TaskWrapper(Runnable beforeTask, Runnable task, V result,
            Runnable afterTask, Runnable doneTask)
    {
        this(wrapRunnable(beforeTask), task, result, afterTask);
    }
    
    public final boolean cancel(boolean mayInterruptIfRunning)
    {
        // A done or already cancelled task returns false, so only the first cancel before
        // completion returns true.
        if (isDone())
        {
            return false;
        }
        
        // The flag alone does not stop a running task, which runs on, but getResult then throws
        // CancellationException instead of returning its outcome.
        m_cancelled= true;
        if (mayInterruptIfRunning)
        {
            Thread runThread= m_runThread;
            if (null != runThread)
            {
                runThread.interrupt();
            }
        }
        
        return true;
    }
    
    public final V get() throws CancellationException, ExecutionException,
            InterruptedException
    {
        //Waits until the task, including its after task, has finished.
        m_doneLatch.await();
        return getResult();
    }
    
    public final V get(long timeout, TimeUnit unit) throws
            CancellationException, ExecutionException, InterruptedException,
            TimeoutException
    {
        //Waits until the task, including its after task, has finished.
        if (!m_doneLatch.await(timeout, unit))
        {
            throw new TimeoutException();
        }
        
        return getResult();
    }
    
    public final V getWrapped() throws CancellationException,
            ExecutionException, InterruptedException
    {
        //Waits until the wrapped task has produced its result.
        m_resultLatch.await();
        
        return getResult();
    }
    
    public final V getWrapped(long timeout, TimeUnit unit) throws
            CancellationException, ExecutionException, InterruptedException,
            TimeoutException
    {
        //Waits until the wrapped task has produced its result.
        if (!m_resultLatch.await(timeout, unit))
        {
            throw new TimeoutException();
        }
        
        return getResult();
    }
    
    public final boolean isCancelled()
    {
        return (m_cancelled);
    }
    
    public final boolean isDone()
    {
        return (m_cancelled || State.DONE == m_state);
    }
    
    public final void run()
    {
        if (State.NEW != m_state)
        {
            throw new IllegalStateException("Task can only be performed " +
                        "once.");
        }
        
        // When cancelled before starting, both latches open so waiting getters wake and throw
        // CancellationException, and all three steps are skipped.
        if (m_cancelled)
        {
            m_state= State.DONE;
            m_resultLatch.countDown();
            m_doneLatch.countDown();
            return;
        }
        
        m_state= State.RUNNING;
        
        m_runThread= Thread.currentThread();
        try
        {
            // Checked before and after the before step, so an interrupt from cancel(true) keeps
            // the next step from starting.
            testInterrupted();
            
            if (null != m_beforeTask)
            {
                m_beforeTask.call();
            }
            
            testInterrupted();
            m_result= performTask();
        }
        catch (Throwable exception)
        {
            // Any Throwable from the before step or main task is kept, including
            // InterruptedException and Errors, and getResult wraps it in ExecutionException.
            m_error= exception;
        }
        // Released only after the result or error is stored, so getWrapped sees it.
        m_resultLatch.countDown();
        
        if (null != m_afterTask)
        {
            try
            {
                // Runs even if the main task failed, and only RuntimeExceptions from it are caught
                // and printed, so they never replace the stored result or error.
                m_afterTask.run();
            }
            catch (RuntimeException exception)
            {
                exception.printStackTrace();
            }
        }
        
        m_runThread= null;
        m_state= State.DONE;
        m_doneLatch.countDown();
    }
    
    // Subclasses override this to change how the main step runs, and a null task gives a null
    // result.
    protected V performTask() throws Exception
    {
        return (null != m_task ? m_task.call() : null);
    }
    
    private final V getResult() throws ExecutionException
    {
        // Cancellation takes precedence, so a cancelled task throws CancellationException even if
        // it also stored an error.
        if (m_cancelled)
        {
            throw new CancellationException();
        }
        else if (null != m_error)
        {
            throw new ExecutionException(m_error);
        }
        
        return (m_result);
    }
}
