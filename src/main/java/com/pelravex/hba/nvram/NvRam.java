package com.pelravex.hba.nvram;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.service.host.HbaNvramChannel;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.pci.PciDevice;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * <b>This class is not threadsafe.</b>
 */
public abstract class NvRam {

	/** The current data, NOT the modifiable buffer. */
	private final byte[] nvramData; //The nvram data buffer directly read from the device.
	/**
	 * Three copies of equal size. nvramData mirrors the device as last read or written,
	 * defaultData holds the defaults, and modifiableData holds pending edits. Only write copies
	 * the edits into nvramData.
	 */
	private final byte[] defaultData; //The buffer used for the default nvram settings.
	private final byte[] modifiableData; //The buffer for the current settings.

	/**
	 * All typed field access goes through this view of modifiableData. Changing its byte order
	 * changes how multi-byte fields decode.
	 */
	protected final ByteBuffer nvram; // Wraps the data buffer and uses the current byte order.

	protected final HbaNvramChannel spi;
	protected final OperatingSystem os;

	private boolean usingDefault = true;

	private transient String identifier;

	private final String adapterName;

	protected NvRam(final AttoHBADriver drv, final int nvramSize) throws NvRamException {
		if(drv == null) throw new NullPointerException();

		os = drv.getOperatingSystem();
		adapterName = drv.getControlledDevice().getName();

		final BasicIoctlService is = drv.getHost().getService(BasicIoctlService.class);
		final long handle = drv.getControlledDevice().getHandle();
		// The handle is narrowed to int, so only its low 32 bits reach the channel.
		spi = is.newNvramChannel((int)handle, drv.getFamily().getNvramType());

		nvramData = new byte[nvramSize];
		defaultData = new byte[nvramSize];
		modifiableData = new byte[nvramSize];

		nvram = ByteBuffer.wrap(modifiableData).order(os.getByteOrder());

		try {
			EnumSet<HbaNvramChannel.Flags> flags = spi.readNvram(ByteBuffer.wrap(nvramData));
			// When the device reports it already holds defaults, the data just read is the default
			// image. Otherwise the defaults are fetched, and if that fails the current data is
			// used as the defaults.
			if(!flags.contains(HbaNvramChannel.Flags.DEFAULT)) {
				usingDefault = false;
				try {
					spi.defaultNvram(ByteBuffer.wrap(defaultData));
				} catch(final IOException ioe) {
					System.arraycopy(nvramData, 0, defaultData, 0, nvramData.length);
				}
			} else {
				System.arraycopy(nvramData, 0, defaultData, 0, nvramData.length);
			}
		} catch (Exception ioe) {
			throw new NvRamException(ioe.getMessage(), ioe);
		}
		System.arraycopy(nvramData, 0, modifiableData, 0, nvramData.length);

		final PciDevice pci = (PciDevice)drv.getControlledDevice();
		final PciDevice.Properties props = pci.properties;
		final int ssid = props.getSubSystemID();
		final int ssvid = props.getSubSystemVendorID();
		// Lower-case hex without padding, e.g. subsystem vendor 0x1a2b and subsystem 0x5 give
		// "pci1a2b,5". load compares this against the Identifier entry.
		identifier = "pci" + Integer.toHexString(ssvid) + "," + Integer.toHexString(ssid);
	}

	/**
	 * Resets the modifiable settings to their current values.
	 * @see #usingDefaultData()
	 */
	public final boolean read() throws IOException {
		final boolean state = !usingDefault;
		System.arraycopy(nvramData, 0, modifiableData, 0, modifiableData.length);
		processData();
		return state;
	}

	/**
	 * Updates the underlying settings with the current changes.
	 * @throws IOException If unable to perform the write operation. The underlying settings will not be changed.
	 * @see #usingDefaultData()
	 */
	public final void write() throws IOException {
		validate();
		// Fields are encoded into the buffer before it is sent. If sending fails, nvramData keeps
		// its old contents.
		updateBuffer();

		try {
			spi.writeNvram(ByteBuffer.wrap(modifiableData));
		} catch(Exception e) {
			final IOException ioe =  new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
		System.arraycopy(modifiableData, 0, nvramData, 0, modifiableData.length);
		usingDefault = false;
	}

	/**Changes the current setting, but does not alter the default setting. */
	public final void getDefault() {
		// Only the pending buffer changes; the device keeps its settings until write.
		System.arraycopy(defaultData, 0, modifiableData, 0, defaultData.length);
		processData();
	}

	/**Returns the setting to the state it was last read or write. It does not affect the defaults. */
	public final void restore() {
		System.arraycopy(nvramData, 0, modifiableData, 0, nvramData.length);
		processData();
	}

	/**
	 * @return True if and only if the underlying nvram is in the default state.
	 * @see #read()
	 */
	public final boolean usingDefaultData() {
		return usingDefault;
	}

	/**
	 * Writes the nvram settings to the target location.
	 */
	public void store(final URL dest) throws IOException {
		validate();
		updateBuffer();

		OutputStream os;
		if("file".equals(dest.getProtocol())) {
			os = new FileOutputStream(new File(dest.getFile()));
		} else {
			os = dest.openConnection().getOutputStream();
		}

		// ByteOrder.toString gives "BIG_ENDIAN" or "LITTLE_ENDIAN". These match the ByteOrder
		// field names that load looks up by reflection.
		final String order = nvram.order().toString();

		ZipOutputStream zos = null;

		try {
			zos = new ZipOutputStream(os);

			zos.setMethod(ZipOutputStream.DEFLATED);
			zos.setLevel(Deflater.BEST_COMPRESSION);

			zos.setComment(adapterName + ", " + order);

			ZipEntry zip;

			// The archive layout that load reads back. An "Identifier" entry holds the PCI
			// identifier, with the adapter name as extra data. An "NvRam" entry holds the full
			// buffer, with the byte order name as extra data.
			zip = new ZipEntry("Identifier");
			zip.setExtra(adapterName.getBytes());
			zos.putNextEntry(zip);
			zos.write(identifier.getBytes());
			zos.closeEntry();

			zip = new ZipEntry("NvRam");
			zip.setExtra(order.getBytes());
			zos.putNextEntry(zip);
			zos.write(nvram.array());
			zos.closeEntry();
		} finally {
			// If the zip stream was never created, the raw stream is closed directly. Otherwise
			// closing the zip stream closes it.
			if(zos != null) {
				zos.finish();
				zos.close();
			} else os.close();
		}
	}

	/**
	 * Loads the nvram settings from the target location and updates the modifiable settings.
	 * @param src
	 * @throws IOException If it fails to read the contents of the target location.
	 */
	public void load(final URL src) throws IOException {
		final ZipInputStream zis = new ZipInputStream(src.openStream());

		ZipEntry zip = null;
		final ByteOrder original = nvram.order();
		ByteOrder order = null;
		byte[] data = null;

		try {
			while((zip = zis.getNextEntry()) != null) {
				if("Identifier".equals(zip.getName())) {
					byte[] id = readEntry(zis, zip);
					// On a mismatch, the message names the expected adapter from the entry's extra
					// data, or falls back to this adapter's identifier.
					if(!identifier.equals(new String(id).trim())) {
						id = zip.getExtra();
						String adapter = id != null? new String(id).trim() : identifier;
						throw new NvRamException("This NVRAM is only supported by " + adapter);
					}
				} else if("NvRam".equals(zip.getName())) {
					byte[] bo = zip.getExtra();

					try {
						// The extra data must name a public static field of ByteOrder; any other
						// name fails with NvRamException.
						if(bo != null) order = (ByteOrder)ByteOrder.class.getField(new String(bo).trim()).get(null);
					} catch(final NoSuchFieldException nsfe) {
						throw new NvRamException("Unable to handle byte order: " + new String(bo));
					} catch(final IllegalAccessException iae) {
						throw (Error)new IllegalAccessError(iae.getMessage()).initCause(iae);
					}

					data = readEntry(zis, zip);
				}
			}
		} catch(final ZipException ze) {
			throw new NvRamException("The file appears to be corrupted", ze);
		} finally {
			zis.close();
		}

		if(data == null) throw new NvRamException("The file does not contain NVRAM data");
		if(order == null) throw new NvRamException("Unable to determine the byte order of the data");
		// The size must equal the buffer capacity exactly, so an image with a different NVRAM size
		// is rejected.
		if(data.length != nvram.capacity()) throw new NvRamException("The NVRAM is not compatible with this adapter");

		boolean ok = false;

		try {
			System.arraycopy(data, 0, modifiableData, 0, data.length);

			// Fields are decoded in the file's byte order, then the finally block re-encodes them
			// in native order.
			nvram.order(order);

			processData();

			ok = true; //So the finally block will update the underlying data
		} finally {
			nvram.order(original); //We use native order for updateBuffer now

			if(ok) {
				// Only the fields that processData parsed carry over. The rest of the buffer is
				// reset to the device copy before updateBuffer re-encodes those fields. On
				// failure, restore resets everything.
				System.arraycopy(nvramData, 0, modifiableData, 0, nvramData.length); //Keeps the modifiable data in synch
				updateBuffer();
			} else restore();
		}
	}

	private byte[] readEntry(final ZipInputStream zis, final ZipEntry zip) throws IOException {
		// The capacity is only the chunk size. The whole entry is returned whatever its length,
		// and load checks the length.
		final byte[] data = new byte[nvram.capacity()];
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		final BufferedInputStream bis = new BufferedInputStream(zis, data.length);
		int ret = -1;

		while((ret = bis.read(data)) != -1) {
			bos.write(data, 0, ret);
		}

		return bos.toByteArray();
	}

	/** Updates the type-dependent settings. */
	protected abstract void processData();

	/** Updates the buffer nvram from the type-dependent settings. */
	protected abstract void updateBuffer();

	/**
	 * May be overriden by the implementating class.
	 * @throws InvalidDataException If data validation fails.
	 */
	protected void validate() throws InvalidDataException {}

	protected static abstract class Setting {

		private final String desc;
		
		protected Setting(String desc) {
			this.desc = desc;
		}
		
		public String toString() {
			return desc;
		}

		/**
		 * Compares by identity, so only the very instances in the group match.
		 */
		protected boolean isOneOf(Setting[] group) {
			for(int i = 0; i < group.length; i++) if(group[i] == this) return true;
			return false;
		}
		
	}

}
