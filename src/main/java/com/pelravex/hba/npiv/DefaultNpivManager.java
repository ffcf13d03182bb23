/*
 * Keeps an in-memory picture of one adapter's NPIV state (problem flags, port limit, physical
 * names and virtual ports) and changes it by sending NpivIoctl requests through the support's
 * IoctlProvider. newInstance wraps the real object in a dynamic proxy whose handler receives every
 * NpivManager call, and events carry that proxy as their source. Until probe runs, the limit is -1
 * and the port list is empty. probe fills the state from the driver, create and delete patch the
 * list, and each port that is added, dropped or changed is reported to the registered
 * NpivListeners. Failed driver statuses surface as NpivException.
 */
package com.pelravex.hba.npiv;

import com.pelravex.hba.IoctlProvider;
import com.pelravex.hba.event.NpivEvent;
import com.pelravex.hba.event.NpivListener;
import com.pelravex.hba.event.NpivPropertyEvent;
import com.pelravex.hba.vda.SynchronizedDelegateHandler;
import com.pelravex.hba.vda.VdaTaskExecutor;
import com.pelravex.system.device.WWN;
import com.pelravex.system.device.scsi.ScsiDevice;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.swing.event.EventListenerList;

public class DefaultNpivManager implements NpivManager {

    /**
     * Taken once from the support at construction; every driver request in this class goes through
     * it.
     */
    private final IoctlProvider provider;
    
    /**
     * The proxy returned by newInstance, used as the event source so listeners see the proxy
     * rather than this object.
     */
    private volatile NpivManager source;
    /**
     * Replaced as a whole and never modified in place: each change builds a new ArrayList and a
     * new NpivPortList, so the membership of a list returned by getVirtualPorts stays fixed.
     */
    private volatile NpivPortList ports;
    /**
     * Rebuilt by probe; getProblems hands out clones so callers cannot change the stored set.
     */
    private volatile EnumSet<Problem> problems;
    /**
     * Status byte from the last probe, held unsigned in the range 0..255.
     */
    private volatile int problemCode;
    /**
     * Stays -1 until probe stores the driver's limit.
     */
    private volatile int maxPorts;
    
    /**
     * getListeners returns a new array, so a listener added or removed during dispatch does not
     * affect the loop already running.
     */
    private final EventListenerList listeners;
    
    private DefaultNpivManager(NpivIoctlSupport support) {
        this.ports = new NpivPortList(new NpivNamePair(), Collections.<NpivVirtualPort>emptyList());
        this.problems = EnumSet.noneOf(Problem.class);
        this.problemCode = 0;
        this.maxPorts = -1;
        this.listeners = new EventListenerList();
        this.provider = support.getNpivProvider();
    }
    
    /**
     * Builds the real manager and wraps it in a java.lang.reflect.Proxy that implements only
     * NpivManager and forwards each call to a SynchronizedDelegateHandler holding the delegate and
     * the executor.
     */
    public static NpivManager newInstance(NpivIoctlSupport support,
            VdaTaskExecutor executor) {
        DefaultNpivManager delegate = new DefaultNpivManager(support);
        SynchronizedDelegateHandler h = new SynchronizedDelegateHandler(delegate, executor);
        Object proxy = Proxy.newProxyInstance(h.getClass().getClassLoader(),
                new Class<?>[] { NpivManager.class }, h);
        NpivManager manager = (NpivManager)proxy;
        // Must be set before any method can fire an event; it can only be done here because the
        // proxy exists only after the delegate is built.
        delegate.source = manager;
        return manager;
    }
    
    @Override
    public EnumSet<Problem> getProblems() {
        return problems.clone();
    }
    
    @Override
    public int getProblemCode() {
        return problemCode;
    }
    
    @Override
    public int getMaxPorts() {
        return maxPorts;
    }

    /**
     * Writes the requested names into the payload, runs CREATE_VPORT and, on success, builds the
     * port from the same payload view, which now holds whatever the driver wrote back. The port is
     * appended to a copy of the list, and the list is swapped before portCreated fires, so
     * listeners can already find the port through getVirtualPorts.
     */
    @Override
    public NpivVirtualPort createVirtualPort(NpivNamePair vPortID) throws IOException {
        NpivIoctl ioctl = new NpivIoctl(NpivIoctl.NPIV_FUNC_CREATE_VPORT,
                NpivVPortInfo.class);
        NpivVPortInfo info = ioctl.asVPortInfo();
        info.setNodeName(vPortID.getNodeName());
        info.setPortName(vPortID.getPortName());
        provider.execute(ioctl);
        if (ioctl.getNpivStatus() != NpivIoctl.NPIV_STS_SUCCESS) {
            throw new NpivException(ioctl.getNpivStatus());
        }
        NpivVirtualPort port = new NpivVirtualPort(info);
        List<NpivVirtualPort> vPorts = new ArrayList<>(ports.ports);
        vPorts.add(port);
        ports = new NpivPortList(ports.physNames, vPorts);
        firePortCreated(port);
        return port;
    }

    /**
     * WWPN_NOT_FOUND counts as success because the driver no longer has the port, so it is still
     * dropped from the list and portDestroyed still fires. Only the port name is sent, in an
     * 8-byte payload, and the removal from the list matches by equals.
     */
    @Override
    public void deleteVirtualPort(NpivVirtualPort port) throws IOException {
        NpivIoctl ioctl = new NpivIoctl(NpivIoctl.NPIV_FUNC_REMOVE_VPORT,
                NpivVPortParams.class);
        ioctl.asVPortParams().setPortName(port.getPortName());
        provider.execute(ioctl);
        byte status = ioctl.getNpivStatus();
        if ((status != NpivIoctl.NPIV_STS_SUCCESS) &&
                (status != NpivIoctl.NPIV_STS_WWPN_NOT_FOUND)) {
            throw new NpivException(ioctl.getNpivStatus());
        }
        List<NpivVirtualPort> vPorts = new ArrayList<>(ports.ports);
        vPorts.remove(port);
        ports = new NpivPortList(ports.physNames, vPorts);
        firePortDestroyed(port);
    }

    /**
     * Asks the driver for a new node/port name pair through CREATE_UNIQUE_WWN; the 16-byte payload
     * holds both names on return. No port is created and no event fires.
     */
    @Override
    public NpivNamePair generatePortNames() throws IOException {
        NpivIoctl ioctl = new NpivIoctl(NpivIoctl.NPIV_FUNC_CREATE_UNIQUE_WWN,
                NpivVPortParams.class);
        provider.execute(ioctl);
        if (ioctl.getNpivStatus() != NpivIoctl.NPIV_STS_SUCCESS) {
            throw new NpivException(ioctl.getNpivStatus());
        }
        NpivVPortParams names = ioctl.asVPortParams();
        return new NpivNamePair(names.getNodeName(), names.getPortName());
    }

    /**
     * Returns the current snapshot without copying it; the snapshot is read-only because
     * NpivPortList keeps AbstractList's add and remove, which throw UnsupportedOperationException.
     */
    @Override
    public NpivVirtualPortList getVirtualPorts() {
        return ports;
    }

    /**
     * Sends the device's bus, target and LUN. Target and LUN are cast to int here, and setBus
     * keeps only the low byte of the bus. The two names read back go straight into
     * NpivPortMapping, whose hasVirtualMapping is true only when they differ.
     */
    @Override
    public NpivPortMapping getPort(ScsiDevice dev) throws IOException {
        NpivIoctl ioctl = new NpivIoctl(NpivIoctl.NPIV_FUNC_GET_LUN_MAPPING,
                NpivLunMappingInfo.class);
        NpivLunMappingInfo mapping = ioctl.asLunMapping();
        mapping.setBus(dev.properties.getBusNumber());
        mapping.setTarget((int) dev.properties.getTargetID());
        mapping.setLun((int) dev.properties.getLun());
        provider.execute(ioctl);
        if (ioctl.getNpivStatus() != NpivIoctl.NPIV_STS_SUCCESS) {
            throw new NpivException(ioctl.getNpivStatus());
        }
        return new NpivPortMapping(mapping.getPortName(), mapping.getNodeName());
    }

    /**
     * Makes two driver calls. GET_CAPABILITIES fills the problem set, the raw code and the port
     * limit, then GET_VPORT_INFO replaces the port list. If the second call fails, the results of
     * the first are already stored and the port list is left as it was.
     */
    @Override
    public void probe() throws IOException {
        NpivIoctl ioctl = new NpivIoctl(NpivIoctl.NPIV_FUNC_GET_CAPABILITIES,
                NpivCapabilities.class);
        provider.execute(ioctl);
        byte status = ioctl.getNpivStatus();
        if (status != NpivIoctl.NPIV_STS_SUCCESS) {
            throw new NpivException(status);
        }
        EnumSet<Problem> problems = EnumSet.noneOf(Problem.class);
        NpivCapabilities caps = ioctl.asCapabilities();
        int code = (caps.getStatus() & 0xFF); // clear sign-extended bits
        if (code != 0) {
            int mask = 0;
            // Each Problem except UNKNOWN stands for bit 1 << ordinal, so the enum order REGISTRY,
            // LINK_DOWN, TOPOLOGY, FABRIC must match the NpivCapabilities bits 0x01, 0x02, 0x04
            // and 0x08; mask ends up as 0x0F.
            for (Problem p : Problem.values()) {
                if (p != Problem.UNKNOWN) {
                    int bit = 1 << p.ordinal();
                    if ((bit & code) != 0) {
                        problems.add(p);
                    }
                    mask |= bit;
                }
            }
            // Any bit outside the mask adds UNKNOWN: code 0x12 gives LINK_DOWN from bit 0x02 and
            // UNKNOWN from bit 0x10.
            if ((code & ~mask) != 0) {
                problems.add(Problem.UNKNOWN);
            }
        }
        problemCode = code;
        this.problems = problems;
        maxPorts = caps.getMaxVPorts();
        // Starts with a zero-length payload, so only the 16-byte header is sent; getLength has no
        // fixed size for NpivGetVPortInfo.
        ioctl = new NpivIoctl(NpivIoctl.NPIV_FUNC_GET_VPORT_INFO,
                        NpivGetVPortInfo.class, 0);
        do {
            provider.execute(ioctl);
            status = ioctl.getNpivStatus();
            // INV_LENGTH means the buffer was too small, so the request is rebuilt with the length
            // now in its header and sent again; any other status ends the loop.
            if (status == NpivIoctl.NPIV_STS_INV_LENGTH) {
                ioctl = new NpivIoctl(NpivIoctl.NPIV_FUNC_GET_VPORT_INFO,
                        NpivGetVPortInfo.class, ioctl.getDataLength());
            }
        } while (status == NpivIoctl.NPIV_STS_INV_LENGTH);
        if (status != NpivIoctl.NPIV_STS_SUCCESS) {
            throw new NpivException(status);
        }
        NpivPortList ports = this.ports;
        List<NpivVirtualPort> old = new ArrayList<>(ports.ports);
        List<NpivVirtualPort> cur = new ArrayList<>();
        NpivGetVPortInfo list = ioctl.asGetVPortInfo();
        for (int i = 0; i < list.getPortCount(); ++i) {
            NpivVirtualPort port = new NpivVirtualPort(list.getVirtualPort(i));
            // A port that is already known (by equals) keeps its existing object, so references
            // held by listeners stay valid. Only its attributes are replaced, and pathChanged
            // fires with the old attributes.
            int idx = old.indexOf(port);
            if (idx != -1) {
                NpivVirtualPort oldPort = old.get(idx);
                NpivVirtualPort.Attributes oldAttrs = oldPort.getAttributes();
                if (!oldAttrs.equals(port.getAttributes())) {
                    oldPort.setAttributes(port.getAttributes());
                    firePortChanged(oldPort, oldAttrs);
                }
                port = oldPort;
            }
            cur.add(port);
        }
        // The new list is published before the created and destroyed events, so those listeners
        // see it; the pathChanged events above fired while the old list was still current.
        this.ports = new NpivPortList(new NpivNamePair(list.getPhysNodeName(),
                    list.getPhysPortName()), cur);
        // Membership is compared by equals: ports missing from the driver's answer get
        // portDestroyed first, then new ports get portCreated.
        for (NpivVirtualPort p : old) {
            if (!cur.contains(p)) {
                firePortDestroyed(p);
            }
        }
        for (NpivVirtualPort p : cur) {
            if (!old.contains(p)) {
                firePortCreated(p);
            }
        }
    }

    /**
     * A null listener is ignored here and in removeNpivListener.
     */
    @Override
    public void addNpivListener(NpivListener l) {
        if (l != null) {
            listeners.add(NpivListener.class, l);
        }
    }

    @Override
    public void removeNpivListener(NpivListener l) {
        if (l != null) {
            listeners.remove(NpivListener.class, l);
        }
    }
    
    /**
     * The event is built lazily and shared by all listeners, so nothing is allocated when none are
     * registered; the other two fire methods follow the same pattern.
     */
    private void firePortCreated(NpivVirtualPort port) {
        NpivEvent e = null;
        for (NpivListener l : listeners.getListeners(NpivListener.class)) {
            if (e == null) {
                e = new NpivEvent(source, port);
            }
            l.portCreated(e);
        }
    }
    
    private void firePortDestroyed(NpivVirtualPort port) {
        NpivEvent e = null;
        for (NpivListener l : listeners.getListeners(NpivListener.class)) {
            if (e == null) {
                e = new NpivEvent(source, port);
            }
            l.portDestroyed(e);
        }
    }
    
    /**
     * Carries the attributes from before the change and is dispatched to pathChanged.
     */
    private void firePortChanged(NpivVirtualPort port, NpivVirtualPort.Attributes old) {
        NpivPropertyEvent e = null;
        for (NpivListener l : listeners.getListeners(NpivListener.class)) {
            if (e == null) {
                e = new NpivPropertyEvent(source, port, old);
            }
            l.pathChanged(e);
        }
    }
    
    /**
     * Read-only list view over the physical names and the virtual ports. It keeps the given list
     * without copying, so every caller passes in a fresh list that nothing else changes.
     */
    private static class NpivPortList extends AbstractList<NpivVirtualPort>
            implements NpivVirtualPortList {
        
        private final NpivNamePair physNames;
        private final List<NpivVirtualPort> ports;

        NpivPortList(NpivNamePair physNames, List<NpivVirtualPort> ports) {
            this.physNames = physNames;
            this.ports = ports;
        }

        @Override
        public WWN getNodeName() {
            return physNames.getNodeName();
        }

        @Override
        public WWN getPortName() {
            return physNames.getPortName();
        }

        @Override
        public int size() {
            return ports.size();
        }

        @Override
        public NpivVirtualPort get(int index) {
            return ports.get(index);
        }
        
    }
}
