/*
 * Presents two flash chips that share one image as a single Flash, so an update is checked against
 * and written to both. ChannelLinkers, registered by vendor, device and subsystem ID, give each
 * PCI device a shared token and an ordinal (0 primary, 1 secondary). Devices with the same token
 * on the same host share one DualFlash held in INSTANCES. A static listener fills and clears each
 * instance's device slots as devices connect and disconnect, while initDelegate installs the
 * per-chip DefaultFlash delegates f1 and f2. Checks and writes first confirm that the needed
 * device slots are filled.
 */
package com.pelravex.hba.flash;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.ChannelLinker;
import com.pelravex.service.file.RemoteFile;
import com.pelravex.system.Host;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;
import com.pelravex.system.remote.HostManager;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;

public class DualFlash extends DefaultFlash {
	/**
	 * Keyed by getLinkerToken of vendor, device and subsystem ID; the first registration for a key
	 * wins.
	 */
	private static final ConcurrentMap<Long, ChannelLinker> LINKERS;
	/**
	 * One composite per host and shared-token pair; an entry is dropped when both of its device
	 * slots empty or its host disconnects.
	 */
	private static final ConcurrentMap<TokenDecorator, DualFlash> INSTANCES;
	
	static {
		// Registers one listener with the HostManager when the class is first loaded, so device
		// tracking starts from then on.
		HostManager.getInstance().addHostListener(new UpdateListener());
		LINKERS = new ConcurrentHashMap<Long, ChannelLinker>();
		INSTANCES = new ConcurrentHashMap<TokenDecorator, DualFlash>();
	}
	
	public static void registerLinker(int vid, int did, int ssid, ChannelLinker c) {
		// putIfAbsent keeps the existing linker. A duplicate is only logged at SEVERE, with a new
		// FlashException supplying the stack trace; nothing is thrown.
		if (LINKERS.putIfAbsent(getLinkerToken(vid, did, ssid), c) != null) {
			LOG.log(Level.SEVERE, "Linker already registered for dual flash", new FlashException());
		}
	}
	
	/**
	 * Scopes a linker's shared token to a host, so equal tokens on different hosts map to separate
	 * composites. Hashing uses only the token, which stays consistent with equals because equal
	 * decorators have equal tokens.
	 */
	private static final class TokenDecorator {
		final Object token;
		final Host host;
		
		TokenDecorator(final Host host, final Object token) {
			this.host = host;
			this.token = token;
		}
		
		@Override
		public int hashCode() {
			return token.hashCode();
		}
		
		@Override
		public boolean equals(final Object o) {
			if (o instanceof TokenDecorator) {
				final TokenDecorator td = (TokenDecorator)o;
				return host.equals(td.host) && token.equals(td.token);
			}
			return false;
		}
	}

	/**
	 * Subscribes itself to each connected host's device events and forwards only AttoHBA devices
	 * to the static handlers.
	 */
	private static final class UpdateListener implements HostListener, DeviceListener {
		
		public void hostConnected(HostEvent e) {
			e.getHost().addDeviceListener(this);
		}

		public void hostDisconnected(HostEvent e) {
			final Host host = e.getHost();
			host.removeDeviceListener(this);
			// remove any composite flash instances
			Iterator<TokenDecorator> iter = INSTANCES.keySet().iterator();
			while (iter.hasNext()) {
				if (host.equals(iter.next().host)) iter.remove();
			}
		}

		public void deviceConnected(DeviceEvent de) {
			if (de.getDevice() instanceof AttoHBA) DualFlash.deviceConnected(de);
		}

		public void deviceDisconnected(DeviceEvent de) {
			if (de.getDevice() instanceof AttoHBA) DualFlash.deviceDisconnected(de);
		}
	}

	/**
	 * Slot 0 holds the primary device and slot 1 the secondary. Compare-and-set fills a slot only
	 * when it is empty and clears it only when it still holds the same device.
	 */
	private final AtomicReferenceArray<AttoHBA> devices;
	/**
	 * Volatile so they can be read without locking; callers copy them into locals so the null
	 * check and the call see the same delegate.
	 */
	private volatile DefaultFlash f1, f2;
	
	private DualFlash(final AttoHBA device) {
		super(device);
		this.devices = new AtomicReferenceArray<AttoHBA>(2);
	}
	
	/**
	 * Finds the device's linker, gets or creates the shared composite, and stores the delegate in
	 * f1 or f2 by ordinal. It throws if no linker is registered, if there is no shared token
	 * (flash is null), or if the ordinal is neither 0 nor 1. Example: the secondary of a linked
	 * pair, ordinal 1, sets f2 on the same instance that the primary's call returned.
	 */
	public static DualFlash initDelegate(final AttoHBA device, final DefaultFlash delegate) throws FlashException {
		final PciDevice pci = (PciDevice)device;
		// first check that this is ok
        final ChannelLinker cl = getLinker(pci);
        if (cl != null) {
        	final DualFlash flash = createIfAbsent(cl, pci);
        	switch (cl.getDeviceOrdinal(pci)) {
        	case 0: 
        		if (flash != null) flash.f1 = delegate;
        		else throw new FlashException("Unable to create composite flash for primary chip");
        		break;
        	case 1: 
        		if (flash != null) flash.f2 = delegate;
        		else throw new FlashException("Unable to create composite flash for secondary chip");
        		break;
        	default: throw new FlashException("Unexpected device structure for " + device.getName());
        	}
        	return flash;
        } else {
        	throw new FlashException(device.getName() + " is not registered for composite flash access");
        }
	}
	
	/**
	 * Throws when the ordinal's slot has no connected device; otherwise calls getFlash on that
	 * device, and the result is not used.
	 */
	private void queryFlash(final int ordinal) throws FlashException {
		final AttoHBA device = devices.get(ordinal);
		if (device == null) throw new FlashException("The " + (ordinal == 0 ? "primary" : "secondary") + " flash chip is inaccessible");
		device.getFlash();
	}
	
	/**
	 * True only when both slots are filled and both delegates are set and accessible; a
	 * FlashException is logged and reported as false, not thrown.
	 */
	public boolean isAccessible() {
		try {
			// query each device's flash before checking the delegates
			queryFlash(0);
			queryFlash(1);
			final Flash f1 = this.f1, f2 = this.f2;
			return f1 != null && f1.isAccessible() && f2 != null && f2.isAccessible();
		} catch (FlashException fe) {
			LOG.log(Level.WARNING, "The flash is not accessible for one of the channels", fe);
		}
		return false;
	}

    /**
     * Returns the primary delegate's version, falling back to the secondary, or null when neither
     * delegate is set; device slots are not checked here.
     */
    public String getVersion() throws FlashException {
        Flash flash = this.f1;
        if (flash != null) return flash.getVersion();
        flash = this.f2;
        if (flash != null) return flash.getVersion();
        return null;
    }

    /**
     * Both chips must accept the image: each delegate runs its own type and upgrade checks,
     * primary first, and the first rejection ends the check.
     */
    protected void checkExtracted(FlashData data) throws FlashException {
    	queryFlash(0);
		queryFlash(1);
		
		DefaultFlash chip = this.f1;
    	if (chip != null) {
    		chip.checkExtracted(data);
    		chip = this.f2;
    		if (chip != null) {
    			chip.checkExtracted(data);
    		} else {
    			throw new FlashException("The secondary flash chip is inaccessible");
    		}
    	} else {
    		throw new FlashException("The primary flash chip is inaccessible");
    	}
    }
    
    protected RemoteFile transferFile(URL url) throws IOException {
        // the file is transferred once, through the primary chip, and then written to both chips
    	queryFlash(0);
    	DefaultFlash primary = this.f1;
    	if (primary == null) throw new FlashException("The primary flash chip is inaccessible");
    	return primary.transferFile(url);
    }
    
    /**
     * Both slots and both delegates are checked before anything is written, so a missing secondary
     * is found before the primary is updated. If the primary update throws, the secondary is not
     * written.
     */
    protected void write(RemoteFile file) throws FlashException {
    	queryFlash(0);
		queryFlash(1);
		DefaultFlash primary = this.f1, secondary = this.f2;
		// check for connectivity
		if (primary == null) {
			throw new FlashException("The primary flash chip is inaccessible");
		} else if (secondary == null) {
			throw new FlashException("The secondary flash chip is inaccessible");
		}
        primary.write(file);
        secondary.write(file);
    }

    /**
     * Builds a candidate eagerly and publishes it with putIfAbsent, so concurrent callers for the
     * same host and token all get the one stored instance, and a losing candidate is discarded.
     * Returns null with no linker or no shared token.
     */
    private static DualFlash createIfAbsent(final ChannelLinker cl, final PciDevice pci) {
    	Object token;
    	if (cl == null || (token = cl.getSharedToken(pci)) == null) return null;
    	final TokenDecorator decoratedToken = new TokenDecorator(pci.getHost(), token);
    	final DualFlash flash = new DualFlash((AttoHBA)pci);
    	final DualFlash original = INSTANCES.putIfAbsent(decoratedToken, flash);
    	return (original != null ? original : flash);
    }
    
	private static void deviceConnected(DeviceEvent de) {
		final PciDevice pci = (PciDevice)de.getDevice();
        final ChannelLinker cl = getLinker(pci);
        if (cl != null) {
        	final DualFlash flash = createIfAbsent(cl, pci);
        	final int ordinal = cl.getDeviceOrdinal(pci);
        	// A slot already held by a device is left alone and logged with its
        	// bus:device.function address; for example, ordinal 1 at bus 3, device 0, function 1
        	// prints "3:00.1".
        	if (flash != null && !flash.devices.compareAndSet(ordinal, null, (AttoHBA)pci)) {
        		final PciDevice.Properties p = pci.properties;
        		LOG.severe(String.format("Unable to attach device %d to flash at %d:%02x.%d", ordinal, p.getBusNumber(), p.getDeviceNumber(), p.getFunctionNumber()));
        	}
        }
        
	}
	
	private static void deviceDisconnected(DeviceEvent de) {
		final PciDevice pci = (PciDevice)de.getDevice();
        final ChannelLinker cl = getLinker(pci);
        Object token;
        if (cl != null && (token = cl.getSharedToken(pci)) != null) {
        	// token is reused to hold the host-scoped key for both the lookup and the removal.
        	token = new TokenDecorator(pci.getHost(), token);
        	final DualFlash flash = INSTANCES.get(token);
        	final int ordinal = cl.getDeviceOrdinal(pci);
        	if (!flash.devices.compareAndSet(ordinal, (AttoHBA)pci, null)) {
        		final PciDevice.Properties p = pci.properties;
        		LOG.severe(String.format("Unable to detach device %d from flash at %d:%02x.%d", ordinal, p.getBusNumber(), p.getDeviceNumber(), p.getFunctionNumber()));
        	} 
        	// see if we're done
        	if (flash.devices.get(0) == null && flash.devices.get(1) == null) INSTANCES.remove(token);
        }
	}
    
    private static ChannelLinker getLinker(final PciDevice pci) {
    	final PciDevice.Properties pd = pci.properties;
		int vid = pd.getVendorID(), did = pd.getDeviceID(), ssid = pd.getSubSystemID();
        return LINKERS.get(getLinkerToken(vid, did, ssid));
    }

    private static Long getLinkerToken(int vid, int did, int ssid) {
        // Packs three 16-bit fields into one long, with vendor in bits 32–47, device in bits 16–31
        // and subsystem in bits 0–15. Example: vid 0x1234, did 0x0005, ssid 0x0002 gives
        // 0x123400050002. Higher bits of each input are masked off.
        long val = (0xffffL & vid) << 32;
        val |= (0xffffL & did) << 16;
        val |= (0xffffL & ssid);
        return Long.valueOf(val);
    }

    /**
     * Any attempt to write an instance through ObjectOutputStream fails with
     * NotSerializableException.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
    	throw new NotSerializableException();
    }
}
