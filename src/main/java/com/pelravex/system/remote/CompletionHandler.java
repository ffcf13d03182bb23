/*
 * Defines the three callbacks a caller gets for an asynchronous operation: success with a result,
 * failure with a Throwable, or cancellation with the task's Future, each passed the caller's
 * attachment.
 */
package com.pelravex.system.remote;

import java.util.concurrent.Future;

public interface CompletionHandler<V, A> {

    void completed(V result, A attachment);
    
    void failed(Throwable exc, A attachment);
    
    void cancelled(Future<V> result, A attachment);
    
}
