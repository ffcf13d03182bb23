/*
 * Wraps a remote HealthProfile for one device and passes getRecord, update and close through to
 * it, adding local listeners for record-added notices. open creates a callback, hands it to
 * service.open and registers the new proxy with that callback. The callback's recordAdded fans out
 * to the registered proxies whose serial matches, and each one fires its listeners on the calling
 * thread. close runs once: it unregisters from the callback, then closes the remote profile, and
 * finalize also calls close.
 */
package com.pelravex.hbaconfig.health;

import com.pelravex.service.health.DeviceHealthCallback;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.health.HealthProfile;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.service.health.MonitoringDisabledException;
import com.pelravex.system.remote.CfgdException;
import com.pelravex.vda.Device;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.EventListenerList;

public final class HealthProfileProxy implements HealthProfile
{
    /**
     * Listeners are stored under HealthProfileListener.class and read back with the same key in
     * fireRecordAdded.
     */
    private final EventListenerList listenerList = new EventListenerList();
    private final DeviceHealthService service;
    private final HealthProfile remote;
    /**
     * Captured at construction; the callback compares it with the serial of each notice.
     */
    private final String serial;
    private final DeviceHealthCallbackImpl callback;
    /**
     * Makes close take effect once, even if it is called concurrently or again from finalize.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    
    private HealthProfileProxy(DeviceHealthService service, HealthProfile profile,
            DeviceHealthCallbackImpl callback, Device device)
    {
        this.service = service;
        this.remote = profile;
        this.callback = callback;
        this.serial = device.getSerialNumber();
    }
    
    /**
     * Rejects null arguments with IllegalArgumentException; returns null when the device has no
     * serial number or the service returns no profile.
     */
    public static HealthProfileProxy open(DeviceHealthService service, Device device)
            throws IOException, CfgdException
    {
        if (service == null) throw new IllegalArgumentException();
        if (device == null) throw new IllegalArgumentException();
        String serial = device.getSerialNumber();
        if (serial == null) return null;
        DeviceHealthCallbackImpl callbackImpl = null;
        callbackImpl = new DeviceHealthCallbackImpl();
        HealthProfile profile = service.open(serial, callbackImpl);
        if (profile != null)
        {
            HealthProfileProxy p = new HealthProfileProxy(service, profile, callbackImpl, device);
            // The proxy joins the callback only after service.open returns, so a notice arriving
            // before that reaches no proxy.
            if (callbackImpl != null) callbackImpl.addProfileProxy(p);
            return p;
        }
        return null;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        close();
        super.finalize();
    }
    
    @Override
    public DeviceHealthService getService()
    {
        return remote.getService();
    }
    
    @Override
    public HealthRecord getRecord(int seqNum) throws CfgdException, IOException,
            MonitoringDisabledException
    {
        return remote.getRecord(seqNum);
    }
    
    @Override
    public int update() throws CfgdException, IOException, MonitoringDisabledException
    {
        return remote.update();
    }
    
    @Override
    public void close() throws CfgdException, IOException
    {
        // Only the first caller to flip the flag from false to true continues; every later call
        // returns at once.
        if (!closed.compareAndSet(false, true)) return;
        if (callback != null) callback.removeProfileProxy(this);
        remote.close();
    }
    
    public boolean isClosed()
    {
        return closed.get();
    }
    
    public void addHealthProfileListener(HealthProfileListener l)
    {
        listenerList.add(HealthProfileListener.class, l);
    }
    
    public void removeHealthProfileListener(HealthProfileListener l)
    {
        listenerList.remove(HealthProfileListener.class, l);
    }
    
    /**
     * The event is created only if at least one listener exists, and all listeners share the same
     * instance. Listeners run on the thread that delivers the callback, which is why
     * DriveHealthPanel hands the event on with invokeLater.
     */
    private void fireRecordAdded(int seqNum)
    {
        HealthProfileEvent hpe = null;
        HealthProfileListener[] listeners = listenerList.getListeners(HealthProfileListener.class);
        for (HealthProfileListener l : listeners)
        {
            if (hpe == null) hpe = new HealthProfileEvent(this, seqNum);
            l.recordAdded(hpe);
        }
    }
    
    private static class DeviceHealthCallbackImpl implements DeviceHealthCallback
    {
        /**
         * Copy-on-write lets recordAdded iterate while proxies are added or removed, without
         * locking.
         */
        CopyOnWriteArrayList<HealthProfileProxy> profiles = new CopyOnWriteArrayList<HealthProfileProxy>();
        
        DeviceHealthCallbackImpl()
        {
        }
        
        @Override
        public void recordAdded(HealthProfile profile, String serial, int sequenceNum)
        {
            for (HealthProfileProxy p : profiles)
            {
                // One callback can serve several proxies; only those for the notified serial fire.
                if (p.serial.equals(serial)) p.fireRecordAdded(sequenceNum);
            }
        }
        
        void addProfileProxy(HealthProfileProxy profile)
        {
            if (profile == null) throw new IllegalArgumentException();
            profiles.add(profile);
        }
        
        void removeProfileProxy(HealthProfileProxy profile)
        {
            profiles.remove(profile);
        }
    }
}
