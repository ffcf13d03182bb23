package com.pelravex.system;

/**
 * Dispatches numeric IO notifications to a driver.
 */
public interface IONotificationDispatcher {

    /**
     * Returns true when the notification is handled.
     */
    boolean dispatch(Number msgType, Object data);
}
