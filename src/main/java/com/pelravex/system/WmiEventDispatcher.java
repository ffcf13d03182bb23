/*
 * Interface through which WMI event objects are offered to a driver, which returns whether it
 * handled the event.
 */
package com.pelravex.system;

import java.beans.IntrospectionException;

/**
 * Dispatches WMI events to a driver.
 */
public interface WmiEventDispatcher {

    /**
     * A WMI event object.
     */
    public static interface WbemProxy {
        /**
         * Both accessors may fail with IntrospectionException when the event cannot be inspected.
         */
        String getClassName() throws IntrospectionException;

        Object getArray(String property) throws IntrospectionException;
    }

    /**
     * Returns true when the event is handled.
     */
    boolean dispatch(WbemProxy proxy);
}
