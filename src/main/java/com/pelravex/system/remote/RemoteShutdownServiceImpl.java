/*
 * Client-side ShutdownService that turns each call into a reboot command sent to the agent through
 * the protocol provider. The agent's reply is decoded into a ShutdownStatus. Schedule and query
 * both read the same reply fields, so one decoder serves both.
 */
package com.pelravex.system.remote;

import com.pelravex.service.host.ShutdownService;
import com.pelravex.service.host.ShutdownStatus;
import com.pelravex.service.host.ShutdownType;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;

/**
 * Schedules, cancels and queries a restart or halt of the remote host.
 */
class RemoteShutdownServiceImpl implements ShutdownService {
    private final ProtocolProvider provider;

    RemoteShutdownServiceImpl(ProtocolProvider provider) {
        this.provider = provider;
    }

    /**
     * Returns null when no shutdown is pending.
     */
    public ShutdownStatus getPendingShutdownStatus() throws IOException, CfgdException {
        CfgdRebootCmd rsp = execute(RebootTask.query());
        // The pending flag alone decides between a status and null; the other reply fields are
        // read only when it is set.
        return ((rsp.getFlags() & CfgdRebootCmd.FLAG_PENDING) != 0) ? newStatus(rsp) : null;
    }

    /**
     * The reply to the schedule request is decoded as the resulting status. Example: a date 2.6
     * seconds ahead sends a delay of 3, and a date 5 seconds in the past sends 0.
     */
    public ShutdownStatus scheduleShutdown(String msg, Date date, ShutdownType type)
            throws IOException, CfgdException {
        // The delay is sent in whole seconds from now; a date already past means now.
        long delay = Math.max(0, Math.round((date.getTime() - System.currentTimeMillis()) / 1000.0));
        // Any type other than HALT sends no flag, which newStatus reads back as RESTART.
        short flags = (type == ShutdownType.HALT) ? CfgdRebootCmd.FLAG_HALT : 0;
        return newStatus(execute(RebootTask.schedule(msg, delay, flags)));
    }

    public void cancelShutdown(String msg) throws IOException, CfgdException {
        execute(RebootTask.cancel(msg));
    }

    /**
     * An interrupt while waiting becomes an InterruptedIOException with the InterruptedException
     * as its cause, so callers handle only IOException and CfgdException.
     */
    private CfgdRebootCmd execute(RebootTask task) throws IOException, CfgdException {
        try {
            return provider.executeInterruptibly(task).getCommand();
        } catch (InterruptedException ie) {
            InterruptedIOException iio = new InterruptedIOException();
            iio.initCause(ie);
            throw iio;
        }
    }

    private static ShutdownStatus newStatus(CfgdRebootCmd rsp) {
        // A missing FLAG_HALT bit is read as RESTART; times, delay and message are copied from the
        // reply as they are.
        ShutdownType type = ((rsp.getFlags() & CfgdRebootCmd.FLAG_HALT) != 0) ? ShutdownType.HALT : ShutdownType.RESTART;
        return new ShutdownStatus(rsp.getMessage(), rsp.getInitiatedTime(), rsp.getCurrentTime(),
                                  rsp.getDelay(), type);
    }
}
