/*
 * Holds an optional completion handler together with its attachment and forwards completion,
 * failure or cancellation to it. When no handler is given, all three calls do nothing, so callers
 * can signal unconditionally.
 */
package com.pelravex.system.remote;

import java.util.concurrent.Future;

final class Completion<V, A> {
	
	private final CompletionHandler<V, ? super A> completion;
	private final A attachment;
	
	private Completion(CompletionHandler<V, ? super A> completion,
			A attachment)
	{
		this.completion = completion;
		this.attachment = attachment;
	}
	
	static <V, A> Completion<V, A> newInstance(
			CompletionHandler<V, ? super A> completion, A attachment)
	{
		// An attachment without a handler is rejected, while a null handler with a null attachment
		// is allowed and produces a no-op instance.
		if ((completion == null) && (attachment != null))
			throw new NullPointerException();
		return new Completion<V, A>(completion, attachment);
	}
	
	void completed(V result) {
		if (completion != null) {
			completion.completed(result, attachment);
		}
	}
	
	void failed(Throwable thrown) {
		if (completion != null) {
			completion.failed(thrown, attachment);
		}
	}
	
	void cancelled(Future<V> task) {
		if (completion != null) {
			completion.cancelled(task, attachment);
		}
	}

}
