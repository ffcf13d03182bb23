/*
 * Schedules, queries and cancels a host shutdown. scheduleShutdown takes a message, a Date and a
 * ShutdownType and returns a ShutdownStatus. getPendingShutdownStatus reports the current status,
 * and cancelShutdown takes a message.
 */
package com.pelravex.service.host;

import com.pelravex.system.remote.CfgdException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;

public interface ShutdownService {
    
    ShutdownStatus getPendingShutdownStatus()
            throws IOException, InterruptedIOException, CfgdException;
    
    ShutdownStatus scheduleShutdown(String msg, Date date,
                                    ShutdownType type)
            throws IOException, InterruptedIOException, CfgdException;
    
    void cancelShutdown(String msg)
            throws IOException, InterruptedIOException, CfgdException;
}
