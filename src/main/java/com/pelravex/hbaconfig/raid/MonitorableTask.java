/*
 * Declares the two values a task must provide: a title string and a message, which may be any
 * object.
 */
package com.pelravex.hbaconfig.raid;

public interface MonitorableTask {
    
    public String getTitle();
    
    public Object getMessage();
    
}
