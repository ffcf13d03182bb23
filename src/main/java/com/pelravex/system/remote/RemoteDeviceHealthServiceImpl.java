/*
 * Client-side health monitoring for devices reached through a ProtocolProvider. open sends an open
 * request and caches one profile per serial number, and each profile then issues probe, read and
 * close tasks that carry the profile id the server assigned. processEvent routes each incoming
 * health event to the callback of the cached profile with the same serial. Read replies become a
 * HealthRecord whose SmartData holds the attributes keyed by id, plus a SmartChanges of
 * per-attribute flags when the preceding record comes back too. Protocol error codes become
 * clearer messages or MonitoringDisabledException, and interrupts restore the thread flag and
 * surface as IOException subclasses.
 */
package com.pelravex.system.remote;

import com.pelravex.service.health.DeviceHealthCallback;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.health.HealthProfile;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.service.health.MonitoringDisabledException;
import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartAttribute;
import com.pelravex.system.device.ata.SmartData;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

class RemoteDeviceHealthServiceImpl implements DeviceHealthService, ProtocolProvider.EventSinkEx {

    private static final Logger LOGGER = Logger.getLogger(RemoteDeviceHealthServiceImpl.class.getName());

    /**
     * Maps serial number to its open profile. Entries are added only under openLock, while
     * processEvent locks the map itself, which is the same monitor the synchronizedMap wrapper
     * uses for its own methods.
     */
    private final Map<String, RemoteHealthProfileImpl> open =
            Collections.synchronizedMap(new HashMap<String, RemoteHealthProfileImpl>());
    /**
     * Serialises opening against closing, so open cannot return a cached profile whose close has
     * already been dispatched but whose entry is not yet removed.
     */
    private final Object openLock = new Object();

    /**
     * OS error that, together with error class VDA and protocol error 10, is reported as
     * MonitoringDisabledException.
     */
    private static final int RS_UNSUPPORTED = 0x10;
    private final ProtocolProvider provider;

    RemoteDeviceHealthServiceImpl(final ProtocolProvider provider) {
        this.provider = provider;
        // Subscribes this instance to provider events from construction on, so processEvent can
        // run before any profile is open; such events are dropped.
        provider.addEventSink(10, this);
    }

    /**
     * Returns the cached profile if one exists, and in that case the new callback is ignored.
     * Otherwise the whole open exchange runs under openLock, so two callers opening the same
     * serial get one profile and one server-side open.
     */
    public HealthProfile open(final String serial, DeviceHealthCallback callback) throws IOException, CfgdException {
        try {
            synchronized (openLock) {
                RemoteHealthProfileImpl profile = open.get(serial);
                if (profile != null) {
                    return profile;
                }

                HealthTask<CfgdHealthOpenCmd> task = provider.executeInterruptibly(HealthTask.open(serial));

                CfgdHealthOpenCmd open = task.getResponse();
                // profileId is the server's handle for this profile, used by every later probe,
                // read and close.
                profile = new RemoteHealthProfileImpl(serial, open.getProfileId(), callback);
                this.open.put(serial, profile);

                return profile;
            }
        } catch (CfgdException e) {
            // Protocol error 48 is rewrapped with a message about the open-profile limit; any
            // other error passes through unchanged.
            if (e.getProtocolError() == 48) {
                String msg = "The limit on the number of open device profiles has been reached";
                throw new CfgdException(msg, e);
            } else {
                throw e;
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag, then reports the interruption as
            // ClosedByInterruptException with the original as cause.
            Thread.currentThread().interrupt();
            throw (IOException) new ClosedByInterruptException().initCause(ie);
        }
    }

    /**
     * Looks the profile up under the map's monitor and drops events for serials with no open
     * profile. The callback runs after the lock is released and receives only the new record's
     * sequence number; the data itself is fetched with getRecord.
     */
    public void processEvent(final CfgdEvent evt) {
        CfgdHealthEvt event = evt.getHealthEvent();
        String serial = event.getSerialNumber();

        RemoteHealthProfileImpl profile;
        synchronized (open) {
            profile = open.get(serial);
            if (profile == null) {
                return;
            }
        }

        profile.callback.recordAdded(profile, serial, event.getRecord().getSequenceNo());
    }

    /**
     * Only removes the cache entry; the server-side close is sent by the profile's own close.
     */
    private void close(final RemoteHealthProfileImpl profile) {
        open.remove(profile.serialNo);
    }

    /**
     * Handle for one server-side profile. It is an inner class so it can reach provider and the
     * outer cache.
     */
    private class RemoteHealthProfileImpl implements HealthProfile {

        final int profileId;
        final String serialNo;
        final DeviceHealthCallback callback;

        RemoteHealthProfileImpl(final String serialNo, final int profileId,
                final DeviceHealthCallback callback) {
            this.profileId = profileId;
            this.serialNo = serialNo;
            this.callback = callback;
        }

        @Override
        public DeviceHealthService getService() {
            return RemoteDeviceHealthServiceImpl.this;
        }

        @Override
        public HealthRecord getRecord(int seqNum) throws IOException, CfgdException, MonitoringDisabledException, IndexOutOfBoundsException {
            HealthTask<CfgdHealthReadCmd> task = null;

            // Also requests the record before seqNum so createRecord can compute changes. For
            // seqNum 5 it reads 2 records starting at 4; seqNum 1 has no predecessor, so it reads
            // 1 record starting at 1.
            int count = 2;
            if (seqNum != 1) {
                --seqNum;
            } else {
                count = 1;
            }

            try {
                task = provider.executeInterruptibly(HealthTask.read(profileId, seqNum, count));
                return createRecord(task);
            } catch (CfgdException e) {
                Thread.dumpStack();
                // Error 14 means the server does not know this profile id. Error 10 with class VDA
                // and OS error RS_UNSUPPORTED means monitoring is off, and any other error 10
                // falls through to the default rethrow.
                switch (e.getProtocolError()) {
                    case 14:
                        LOGGER.log(Level.FINE, "HealthService::getRecord() -> Bad Params. ID = {0}, Serial = {1}, seqNum = {2}", new Object[]{profileId, serialNo, seqNum});
                        String msg = "The device profile is not open";
                        throw new CfgdException(msg, e);
                    case 10:
                        if (e.getErrorClass() == CfgdException.ErrorClass.VDA
                                && e.getOsError() == RS_UNSUPPORTED) {
                            throw new MonitoringDisabledException();
                        }
                    default: {
                        throw e;
                    }
                }
            } catch (InterruptedException ie) {
                // Unlike open and close, interruption here is reported as InterruptedIOException.
                Thread.currentThread().interrupt();
                IOException ioe = new InterruptedIOException("Profile update interrupted");
                ioe.initCause(ie);
                throw ioe;
            }
        }

        @Override
        public int update() throws IOException, CfgdException, MonitoringDisabledException {
            HealthTask<CfgdHealthProbeCmd> task = null;
            try {
                task = provider.executeInterruptibly(HealthTask.probe(profileId));
                return task.getResponse().getRecordCount();
            } catch (CfgdException e) {
                switch (e.getProtocolError()) {
                    case 14:
                        LOGGER.log(Level.FINE, "HealthService::update() -> Bad Params. ID = {0}, Serial = {1}", new Object[]{profileId, serialNo});
                        String msg = "The device profile is not open";
                        throw new CfgdException(msg, e);
                    case 10:
                        if (e.getErrorClass() == CfgdException.ErrorClass.VDA
                                && e.getOsError() == RS_UNSUPPORTED) {
                            throw new MonitoringDisabledException();
                        }
                    default: {
                        throw e;
                    }
                }
            } catch (InterruptedException ie) {
                //If we get interrupted, stop now.
                Thread.currentThread().interrupt();
                IOException ioe = new InterruptedIOException("Profile update interrupted");
                ioe.initCause(ie);
                throw ioe;
            }
        }

        /**
         * Dispatches the close and drops the cache entry together under openLock, then waits for
         * the reply outside the lock so other opens are not held up. The entry is gone even if the
         * server then reports an error.
         */
        public void close() throws IOException, CfgdException {
            try {
                Future<HealthTask<CfgdHealthCloseCmd>> exchange;
                synchronized (openLock) {
                    exchange = provider.dispatch(HealthTask.close(profileId));
                    RemoteDeviceHealthServiceImpl.this.close(this);
                }
                provider.completeInterruptibly(exchange);
            } catch (CfgdException e) {
                // Error 14 here means the profile id is no longer known, so it is reported as
                // already closed.
                if (e.getProtocolError() == 14) {
                    String msg = "The device profile is already closed";
                    throw new CfgdException(msg, e);
                } else {
                    throw e;
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw (IOException) new ClosedByInterruptException().initCause(ie);
            }
        }
    }

    /**
     * Creates a HealthRecord copying data from the passed packet
     */
    private static HealthRecord createRecord(final HealthTask<CfgdHealthReadCmd> packet)
            throws InterruptedException {
        // The last record is always the requested one, and a leading record is only its
        // predecessor. Reading seqNum 5 returns records 4 and 5, giving data from 5 and changes
        // from 4 to 5, while a single record gives null changes.
        CfgdHealthReadCmd response = packet.getResponse();
        CfgdHealthRecord[] records = response.getRecords();
        if (records.length > 2) {
            throw new InternalError("Too many records");
        }

        SmartChanges changes = null;
        CfgdHealthRecord curr = records[records.length - 1];
        SmartData data = createSmartData(curr);

        if (records.length == 2) {
            CfgdHealthRecord prev = records[0];
            SmartData prevData = createSmartData(prev);
            changes = createSmartChanges(prevData, data);
        }

        return new HealthRecord(curr.getDate(), curr.getSequenceNo(),
                data, changes);
    }

    /**
     * A TreeMap keyed by attribute id keeps attributes in id order, and a repeated id keeps the
     * later one. The id is narrowed to byte and the status to short for SmartAttribute.
     */
    private static SmartData createSmartData(final CfgdHealthRecord record) {
        SortedMap<Integer, SmartAttribute> attrs = new TreeMap<Integer, SmartAttribute>();
        for (CfgdSmartAttribute attr : record.getSmartAttributes()) {
            int id = attr.getAttributeID();
            SmartAttribute smartAttribute = new SmartAttribute((byte) id,
                    attr.getCurrentVal(),
                    attr.getWorstVal(),
                    attr.getThreshold(),
                    attr.getRawData(),
                    (short) attr.getStatus());
            attrs.put(id, smartAttribute);
        }

        return new SmartData(record.getSmartStatus(), attrs);
    }

    /**
     * Only attributes present in both records and unequal get an entry, so attributes that appear
     * or vanish are not reported. The boolean is true when the overall SMART status differs.
     */
    private static SmartChanges createSmartChanges(final SmartData prev,
            final SmartData cur) {
        Map<Integer, EnumSet<SmartChanges.Flags>> attrChanges = new TreeMap<Integer, EnumSet<SmartChanges.Flags>>();

        Map<Integer, SmartAttribute> attrs = cur.getSmartAttrs();
        for (SmartAttribute prevAttr : prev.getSmartAttrs().values()) {
            int id = prevAttr.getID();
            SmartAttribute attr = attrs.get(id);

            if (attr == null || prevAttr.equals(attr)) {
                continue;
            }

            attrChanges.put(id, diff(prevAttr, attr));
        }

        return new SmartChanges(cur.getSmartStatus() != prev.getSmartStatus(), attrChanges);
    }

    private static EnumSet<SmartChanges.Flags> diff(final SmartAttribute prev,
            final SmartAttribute cur) {
        // Worst, current and threshold each add at most one increase or decrease flag, chosen by
        // the sign of cur minus prev. For example, worst 90 then 88 gives a delta of -2 and
        // WORST_DECREASE, while equal values add nothing.
        EnumSet<SmartChanges.Flags> flags = EnumSet.noneOf(SmartChanges.Flags.class);

        int delta = cur.getWorstValue() - prev.getWorstValue();
        if (delta > 0) {
            flags.add(SmartChanges.Flags.WORST_INCREASE);
        } else if (delta < 0) {
            flags.add(SmartChanges.Flags.WORST_DECREASE);
        }

        delta = cur.getCurrentValue() - prev.getCurrentValue();
        if (delta > 0) {
            flags.add(SmartChanges.Flags.VALUE_INCREASE);
        } else if (delta < 0) {
            flags.add(SmartChanges.Flags.VALUE_DECREASE);
        }

        delta = cur.getThreshold() - prev.getThreshold();
        if (delta > 0) {
            flags.add(SmartChanges.Flags.THRESHOLD_INCREASE);
        } else if (delta < 0) {
            flags.add(SmartChanges.Flags.THRESHOLD_DECREASE);
        }

        // Raw values are compared byte by byte, not by array identity.
        if (!Arrays.equals(prev.getRawValue(), cur.getRawValue())) {
            flags.add(SmartChanges.Flags.RAW_CHANGE);
        }

        return flags;
    }
}
