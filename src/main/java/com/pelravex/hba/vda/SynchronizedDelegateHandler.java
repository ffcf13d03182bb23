/*
 * Proxy handler that forwards interface calls to a delegate, running them on a VdaTaskExecutor
 * thread unless the caller is already on it or the method is exempt. Exempt calls, and calls made
 * on the executor thread, run directly by reflection. All other calls are wrapped in a FutureTask
 * and submitted, and the caller blocks until the result arrives. Exceptions from the delegate are
 * unwrapped, so callers see the original type.
 */
package com.pelravex.hba.vda;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EventListener;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class SynchronizedDelegateHandler implements InvocationHandler {

  private final Object delegate;
  private final VdaTaskExecutor executor;

  public SynchronizedDelegateHandler(final Object delegate, VdaTaskExecutor executor) {
    this.delegate = delegate;
    this.executor = executor;
  }

  @Override
  public Object invoke(final Object proxy, final Method method, final Object[] args)
      throws Throwable {

    if (executor.isExecutorThread() || !requiresExecutor(method)) {
      // Two proxies are equal when they share a proxy class and their handlers wrap equal
      // delegates; a proxy compared with its raw delegate is unequal because the classes differ.
      if (method.getDeclaringClass().equals(OBJECT_CLASS) && method.getName().equals("equals")
          && args.length == 1) {
        Object arg = args[0];
        if (arg == null || !proxy.getClass().equals(arg.getClass()))
          return false;
        InvocationHandler h = Proxy.getInvocationHandler(arg);
        return h instanceof SynchronizedDelegateHandler
            && delegate.equals(((SynchronizedDelegateHandler)h).delegate);
      }
      try {
        return method.invoke(delegate, args);
      } catch (IllegalAccessException iae) {
        throw (Error) new IllegalAccessError(iae.getMessage()).initCause(iae);
      } catch (InvocationTargetException ite) {
        // Rethrows the delegate's own exception instead of the reflection wrapper.
        throw ite.getCause();
      }
    } else {
      FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
        public Object call() throws Exception {
          try {
            return method.invoke(delegate, args);
          } catch (IllegalArgumentException iae) {
            // An argument mismatch is reported as NoSuchMethodError.
            throw (Error) new NoSuchMethodError(method.toString()).initCause(iae);
          } catch (IllegalAccessException iae) {
            throw (Error) new IllegalAccessError(iae.getMessage()).initCause(iae);
          } catch (InvocationTargetException ite) {
            Throwable th = ite.getCause();
            if (th instanceof Exception)
              throw (Exception) th;
            else
              throw (Error) th;
          }
        }
      });
      executor.execute(task);
      while (true) {
        try {
          // An interrupt while waiting is ignored and the wait repeats, so an interrupt never cuts
          // the call short.
          return task.get();
        } catch (InterruptedException e) {

        } catch (ExecutionException ee) {
          Throwable cause = ee.getCause();
          // Off the executor thread, the cause's stack trace is extended with the caller's frames
          // before it is thrown.
          if (executor.isExecutorThread())
            throw cause;
          else
            throw chainedToCaller(cause);
        }
      }
    }
  }

  Object getDelegate() {
    return delegate;
  }

  VdaTaskExecutor getExecutor() {
    return executor;
  }

  private static Throwable chainedToCaller(Throwable thrown) {
    // Frame 0 of low is this method and is skipped; e.g. 5 thrown frames and 10 caller frames give
    // 5, plus the marker, plus 9, which fills all 15 entries.
    StackTraceElement[] low = new Exception().getStackTrace();
    StackTraceElement[] high = thrown.getStackTrace();
    StackTraceElement[] all = new StackTraceElement[high.length + low.length];
    System.arraycopy(high, 0, all, 0, high.length);
    all[high.length] = new StackTraceElement("____________________________.SystemDispatchThread",
        "____________________________", null, -1);
    System.arraycopy(low, 1, all, high.length + 1, low.length - 1);
    thrown.setStackTrace(all);
    return thrown;
  }

  private static final Class<?> OBJECT_CLASS = Object.class;

  private static boolean requiresExecutor(Method method) {
    String name = method.getName();
    Class<?>[] args = method.getParameterTypes();

    // Object methods run directly. Get methods need the executor only if they declare a checked
    // exception. Single-argument add or remove methods ending in Listener that take an
    // EventListener run directly, and everything else needs the executor. For example, getName()
    // throws IOException is dispatched, while addChangeListener(ChangeListener) is not.
    if (method.getDeclaringClass().equals(OBJECT_CLASS))
      return false;
    else if (name.startsWith("get")) {
      // Does the method throw a checked exception?
      for (Class<?> type : method.getExceptionTypes()) {
        if (!RuntimeException.class.isAssignableFrom(type)) {
          return true;
        }
      }
      return false;
    } else
      return !(((name.startsWith("add") || name.startsWith("remove")) && name.endsWith("Listener")) 
          && args.length == 1 && EventListener.class.isAssignableFrom(args[0]));
  }
}
