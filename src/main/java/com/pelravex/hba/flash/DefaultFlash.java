/*
 * Updates one adapter's firmware through a flash channel opened from the host's ioctl service. A
 * write first checks that the channel is accessible. It then opens the local file URL as a flash
 * bundle, picks the image for the operating system and compatible ID, and applies the type and
 * upgrade checks. Only then is the file transferred to the host through the remote file service
 * and handed to the channel's update. Version reads go through the same channel using the chosen
 * FMAPI version. transferFile, write(RemoteFile) and checkExtracted are overridable steps, which
 * DualFlash replaces to drive two chips.
 */
package com.pelravex.hba.flash;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.AttoHBADriver;
import com.pelravex.service.file.RemoteFile;
import com.pelravex.service.file.RemoteFileService;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.service.host.HbaFlashChannel;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.remote.CfgdException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;
import java.util.zip.ZipException;

public class DefaultFlash implements Flash {
	protected static final Logger LOG = Logger.getLogger("com.pelravex.hba.flash");
	
    public static final byte FMAPI_VERSION_0 = 0;
    public static final byte FMAPI_VERSION_1 = 1;
    
    protected final OperatingSystem os;
    protected final String compatibleID;
    private final FlashData.Type type;
    private final HbaFlashChannel channel;
    private final RemoteFileService fileIo;
    private final byte fmapiVersion;
    private final PciDevice device;

    public DefaultFlash(AttoHBADriver driver, FlashData.Type type, String compatibleID) {
    	// default to newer version
        this(driver, type, compatibleID, FMAPI_VERSION_1);
    }

    /**
     * Opens a flash channel on the driver's handle, narrowed to int, and gets the file service
     * from the driver's host. Only FMAPI versions 0 and 1 pass the final check; any other value
     * throws IllegalArgumentException. The controlled device must be a PciDevice or the cast
     * fails.
     */
    public DefaultFlash(AttoHBADriver driver, FlashData.Type type, String compatibleID, byte fmapiVersion) {
        Host host = driver.getHost();
        BasicIoctlService svc = host.getService(BasicIoctlService.class);
        channel = svc.newFlashChannel((int)driver.getHandle());
        fileIo = host.getService(RemoteFileService.class);
        this.type = type;
        this.compatibleID = compatibleID;
        this.os = driver.getOperatingSystem();
        this.fmapiVersion = fmapiVersion;
        this.device = (PciDevice)driver.getControlledDevice();
        if (fmapiVersion != FMAPI_VERSION_0 && fmapiVersion != FMAPI_VERSION_1) {
        	throw new IllegalArgumentException("Invalid FMAPI version: " + fmapiVersion);
        }
    }
    
    /**
     * Leaves channel, fileIo and type null and fmapiVersion at -1, so it depends on the subclass
     * overriding every method that touches them, as DualFlash does.
     */
    DefaultFlash(final AttoHBA hba) {
    	// minimal constructor for DualFlash, which has no channel of its own
    	this.os = ((Device)hba).getOperatingSystem();
        this.compatibleID = hba.getCompatibleID();
        this.channel = null;
        this.fileIo = null;
        this.type = null;
        this.fmapiVersion = -1;
        this.device = (PciDevice)hba;
    }
    
    public boolean isAccessible() {
        return channel.isAccessible();
    }

    /**
     * The steps run in a fixed order: the bundle is validated before any transfer, so an
     * incompatible image never reaches the host or the channel.
     */
    public final void write(final URL url) throws IOException {
        if (!isAccessible()) throw new FlashException("The flash is no longer accessible");
        
        checkAndExtract(url);
        
        RemoteFile file = transferFile(url);
        write(file);
    }

    /**
     * toFile accepts only file: URLs; a CfgdException from the transfer is rewrapped as an
     * IOException with the original as its cause.
     */
    protected RemoteFile transferFile(URL url) throws IOException {
        try {
            return fileIo.transfer(toFile(url));
        } catch (CfgdException e) {
            throw (IOException) new IOException("An error occurred transferring the file").initCause(e);
        }
    }

    protected void write(RemoteFile file) throws FlashException {
        channel.update(file);
    }
    
    public String getVersion() throws FlashException {
    	return channel.getVersion(fmapiVersion);
    }

    public void read(final Object context, final OutputStream out) throws IOException {
        throw new FlashException("Reading flash is not supported");
    }

    /**
     * Propagates any validation failure, unlike getVersion(URL) below, which turns any IOException
     * from checking or extraction into a null result.
     */
    public String check(final URL url) throws IOException {
        return checkAndExtract(url).getVersion();
    }
    
    public String getVersion(final URL url) throws IOException {
    	try {
			return checkAndExtract(url).getVersion();
		} catch (IOException ioe) {
			// swallow it
			return null;
		}
	}

    /**
     * A ZipException while opening the bundle becomes a FlashException. FlashBundleFile.getData
     * chooses the image by operating system and compatible ID, and the result is then checked
     * before being returned.
     */
    FlashData checkAndExtract(final URL url) throws IOException {
        FlashBundleFile bundle;
        try {
            bundle = new FlashBundleFile(toFile(url));
        } catch (ZipException ze) {
            throw new FlashException("This is not a flash file, or it is corrupt", ze);
        }

        FlashData data = bundle.getData(os, compatibleID);
        checkExtracted(data);
        return data;
    }

    void checkExtracted(FlashData data) throws FlashException {
        // The check passes when the types match or the image is UNTYPED, so an UNTYPED image is
        // accepted whatever this flash's type is.
        if (type != data.getType() && data.getType() != FlashData.Type.UNTYPED) throw new FlashException("The flash image is not compatible with this driver or application");
        // adapters with device ID 100 running the 12/13/2017 image may only move to 1/30/2018
        if (device.properties.getDeviceID() == 100) {
        	// The installed version is read through the channel, so this check needs an accessible
        	// channel; a null version skips the restriction.
        	String v = getVersion();
        	// If the installed version string contains the restricted release, any image whose
        	// version is not the single allowed target is rejected; other installed versions pass
        	// unchecked.
        	if (v != null && v.contains("12/13/2017") && !"1/30/2018".equals(data.getVersion())) {
        		throw new FlashException("This adapter can only be upgraded to version 1/30/2018.");
        	}
        }
    }

    private static File toFile(final URL url) throws MalformedURLException {
        // Only the file protocol maps to a local File, built from URL.getFile(); any other
        // protocol, such as http, throws MalformedURLException.
        if ("file".equals(url.getProtocol())) return new File(url.getFile());
        throw new MalformedURLException("Unsupported protocol: \"" + url.getProtocol() + "\"");
    }

}
