/*
 * Creates threads named from a base name plus a running counter, each given the group, priority
 * and daemon flag fixed when the factory was built.
 */
package com.pelravex.lib.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory
{
    private final String m_baseName;
    private final boolean m_daemon;
    private final ThreadGroup m_group;
    private final AtomicInteger m_newCount;
    private final int m_priority;
    
    public NamedThreadFactory(String baseName)
    {
        // Priority and daemon flag come from the thread that constructs the factory, not from the
        // one that later calls newThread.
        this(null, baseName, Thread.currentThread().getPriority(),
                Thread.currentThread().isDaemon()
                );
    }
    
    public NamedThreadFactory(String baseName, int priority)
    {
        this(null, baseName, priority,
                Thread.currentThread().isDaemon()
                );
    }
    
    public NamedThreadFactory(ThreadGroup group, String baseName, int priority)
    {
        this(group, baseName, priority,
                Thread.currentThread().isDaemon()
                );
    }
    
    public NamedThreadFactory(ThreadGroup group, String baseName, int priority,
            boolean daemon)
    {
        m_daemon= daemon;
        m_group= group;
        // The dash is added once here, so the base name worker yields threads worker-0, worker-1
        // and so on.
        m_baseName= baseName + "-";
        m_newCount= new AtomicInteger(0);
        m_priority= priority;
    }
    
    public Thread newThread(Runnable target)
    {
        Thread thread= new Thread(m_group, target, m_baseName +
                m_newCount.getAndIncrement());
        // A new Thread inherits daemon status and priority from its creating thread, so each is
        // changed only when it differs.
        if (thread.isDaemon() != m_daemon)
        {
            thread.setDaemon(m_daemon);
        }
        if (thread.getPriority() != m_priority)
        {
            thread.setPriority(m_priority);
        }
        
        return thread;
    }
}
