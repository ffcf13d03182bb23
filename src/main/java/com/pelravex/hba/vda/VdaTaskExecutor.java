/*
 * An Executor that can also tell whether the calling thread is its own.
 */
package com.pelravex.hba.vda;

import java.util.concurrent.Executor;

/**
 * The thread on which the VDA managers do their work.
 */
public interface VdaTaskExecutor extends Executor {

  public boolean isExecutorThread();
}
