package com.pelravex.hbaconfig.raid;

import java.awt.EventQueue;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps an object in a dynamic proxy that delays delivery of method
 * calls to the wrapped object to the event queue thread.
 *
 * Do not be fooled by the fact that I say "dynamic proxy".  This is
 * going to fail horribly if you don't expose only interfaces through
 * the proxy.
 */
public class EventQueueTrampoline implements InvocationHandler {

    /**
     * Keeps the target that every delegated call is sent to.
     */
    private EventQueueTrampoline(Object target)
    {
        this.target = target;
    }

    /**
     * Wraps the given object in an EventQueueTrampoline.
     * It is important for the caller to verify that this is done
     * correctly (perhaps by unit testing.)
     *
     * @param <I>  The type of interface to wrap.
     * @param target The object to wrap.
     * @param interfaceClazz  The interface to wrap.
     * @return an EventQueueTrampoline.
     * @throws ClassCastException when create a proxy of this type fails.
     */
    public static <I> I newInstance(I target, Class<I> interfaceClazz)
    {
        // The given interface is the only one the proxy implements.
        return newInstanceImpl(target, interfaceClazz, interfaceClazz);
    }

    public static <I> I newInstance(I target,
                                    Class<I> interfaceClazz,
                                    Class<?> ... additionalInterfaces)
    {
        Class<?>[] allInterfaces;

        // A null or empty varargs array falls back to the single interface.
        if (additionalInterfaces != null && additionalInterfaces.length > 0) {
            allInterfaces = new Class<?>[additionalInterfaces.length + 1];
            // The main interface goes first; newInstanceImpl casts the proxy to it.
            allInterfaces[0] = interfaceClazz;
            System.arraycopy(additionalInterfaces, 0, allInterfaces,
                             1, additionalInterfaces.length);
        }
        else {
            allInterfaces = new Class<?>[]{interfaceClazz};
        }

        return newInstanceImpl(target, interfaceClazz, allInterfaces);
    }

    private static <I> I newInstanceImpl(I target,
                                         Class<I> interfaceClazz,
                                         Class<?> ... allInterfaces)
    {
        // Proxy.newProxyInstance accepts only interfaces, and each must be visible from the
        // target's class loader.
        Object p = Proxy.newProxyInstance(target.getClass().getClassLoader(),
                                          allInterfaces,
                                          new EventQueueTrampoline(target));

        return interfaceClazz.cast(p);
    }

    protected final Object target;

    private static final Class<?> OBJECT_CLASS = Object.class;

    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args)
                                                            throws Throwable
    {
        Class<?> declaring = method.getDeclaringClass();

        // Only Object's methods run at once. Every other call is queued and returns null, so
        // methods on the wrapped interface should be void: a null result for a primitive return
        // type makes the proxy throw NullPointerException.
        if (!declaring.equals(OBJECT_CLASS)) {
            // Any method but toString, hashCode, or equals will be delayed.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs later on the event dispatch thread and reads the args array then,
                        // not at call time.
                        method.invoke(target, args);
                    }
                    catch (IllegalAccessException iae) {
                        throw (Error)new IllegalAccessError(iae.getMessage()).initCause(iae);
                    }
                    catch (InvocationTargetException tie) {
                        // Exceptions from the target are only printed; the caller never sees them.
                        tie.getCause().printStackTrace();
                    }
                }
            });

            return null;
        }
        else if (method.getName().equals("equals") && args.length == 1) {
            Object arg = args[0];

            // The class check comes first because Proxy.getInvocationHandler throws for objects
            // that are not proxies.
            if (arg == null || !proxy.getClass().equals(arg.getClass())) {
                return false;
            }
            else {
                InvocationHandler h = Proxy.getInvocationHandler(arg);
                // Two trampolines are equal when their wrapped targets are equal.
                return h instanceof EventQueueTrampoline && target.equals(((EventQueueTrampoline)h).target);
            }
        }
        else {
            // toString and hashCode get passed through.
            return method.invoke(target, args);
        }
    }
}
