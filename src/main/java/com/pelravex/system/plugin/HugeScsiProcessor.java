/*
 * Adds firmware flashing to a SCSI processor device, allowed only when its physical parent is an
 * AttoDevice. A Factory registered in the static initializer has a probe that accepts only devices
 * with device type 3 and vendor id HUGE_CIP. getFlash hands out a FlashImpl whose write loads the
 * whole firmware image into memory and sends a Test Unit Ready to clear any error condition. It
 * then sends one 10-byte command carrying the image and turns the result into either a
 * flashUpdated event or an IOException. Flash listeners are kept in a FlashEventSupport owned by
 * the device.
 */
package com.pelravex.system.plugin;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.AttoDevice;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.Flashable;
import com.pelravex.system.device.scsi.ScsiCommandResult;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiProcessorDevice;
import com.pelravex.system.device.scsi.SenseData;
import com.pelravex.system.event.FlashEventSupport;
import com.pelravex.system.event.FlashListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * A SCSI processor device with vendor-specific extensions for flashing.
 */
public final class HugeScsiProcessor extends ScsiProcessorDevice
implements Flashable {
	static {
		// Runs once, when this class is initialized, so the factory takes part in probing only
		// after the class has been loaded.
		ScsiDevice.Factory.register(new Factory(), 3);
	}
	
	private final FlashEventSupport flashEvents = new FlashEventSupport(this);
	
	HugeScsiProcessor(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties) {
		super(parent, handle, properties);
	}
		
	@Override
	public Flash getFlash() throws FlashException {
		if (!(getPhysicalParent() instanceof AttoDevice)) //Limit flashing to ATTO adapters
			throw new FlashNotSupportedException("Firmware updating requires an ATTO adapter");
		// Each call returns a new FlashImpl, and instances for the same device compare equal.
		return new FlashImpl();
	}

	@Override
	public void addFlashListener(FlashListener l) {
		flashEvents.addFlashListener(l);
	}

	@Override
	public void removeFlashListener(FlashListener l) {
		flashEvents.removeFlashListener(l);
	}
	
	private final class FlashImpl implements Flash {
		@Override
		public boolean isAccessible() {
			return !getDevice().isDead();
		}

		@Override
		public void read(Object annotations, OutputStream out) throws IOException {
			throw new FlashNotSupportedException("Reading is not supported");
		}

		@Override
		public void write(URL url) throws IOException {
			if (!isAccessible())
				throw new FlashException("The flash is no longer accessible");
			// Begin by reading the entire file into memory
			BufferedInputStream bis = new BufferedInputStream(url.openStream());
			// Both the output buffer and the read chunk start at 256 KiB, and the output grows as
			// needed for larger images.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1*256*1024);
			int total = 0;
			byte[] data = new byte[1*256*1024];
			int ret;
			while ((ret = bis.read(data)) != -1)  {
				bos.write(data, 0, ret);
				total += ret;
			}
			try { bis.close(); } catch (IOException ignored) { }
			data = bos.toByteArray();
			//-- File exists in memory -----------------------------------------
			//-- Clear any error condition by performing a Test Unit Ready -----
			ScsiCommandResult result = sendCommand(new byte[6], null, null, 5000);
			// A CHECK CONDITION here is only logged, and the write goes ahead regardless.
			if (result.getServiceResponse() == 2 && result.getStatus() == 2) {
				System.err.println("TEST UNIT READY on \"" + getDevice().getName() + "\" incurred a CHECK CONDITION: " + toHex(result.getSenseData().getData()));
			}
			//-- Create binary update small CDB
			ByteBuffer cdb = ByteBuffer.wrap(new byte[10]);
			cdb.put(0, (byte)0x3b);
			cdb.put(1, (byte)0x05);
			cdb.put(2, (byte)0x01);
			// putInt writes four big-endian bytes at indices 5 to 8, and masking to 24 bits leaves
			// index 5 zero. A 300000-byte image (0x0493E0) therefore yields bytes 6 to 8 of 04 93
			// E0.
			cdb.putInt(5, data.length & 0xffffff);
			//-- Send binary update command ------------------------------------
			result = sendCommand(cdb.array(), data, Boolean.TRUE, 20000);
			int response = result.getServiceResponse();
			byte status = result.getStatus();
			switch (response) {
				case 2:
					if (status == 0) {
						// The update event is enqueued, so listeners may run after write has
						// returned.
						flashEvents.fireFlashUpdated();
						// Every path inside case 2 either breaks here or throws, so control never
						// falls through into case 1.
						break; //Write successful
					} else if (status == 2) {
						//Log the sense data if it can be obtained and report the failure
						SenseData sense = result.getSenseData();
						if (sense != null) {
							StringBuffer buf = new StringBuffer(500);
							buf.append("CDB: ").append(toHex(cdb.array())).append(", sense data: ");
							buf.append(toHex(sense.getData()));
							System.err.println(buf.toString());
							if (sense.isValid()) {
								if (sense.getSenseKey() == 0x0b) { //ABORTED COMMAND
									// Of aborted commands, only an additional sense code of zero
									// is reported as a corrupt file.
									if (sense.getASC() == 0)
										throw new IOException("Command aborted: the firmware file is corrupt");
									else
										throw new IOException("Command aborted");
								} else { //Some other unhandled error
									throw new IOException("A CHECK condition occurred (KEY: 0x"+Integer.toHexString(sense.getSenseKey())+" ASC: 0x"+Integer.toHexString(sense.getASC())+" ASCQ: 0x"+Integer.toHexString(sense.getASCQ()));
								}
							} else {
								throw new IOException("A CHECK condition occurred");
							}
						} else {
							throw new IOException("A CHECK condition occurred (no sense data)");
						}
					} else {
						throw new IOException("Unknown status code: " + Integer.toHexString(status));
					}
				case 1:
					throw new IOException("Service delivery or target failure");
				default:
					throw new IOException("Unknown service response: " + Integer.toHexString(response));
			}
		}

		@Override
		public String check(URL url) throws IOException {
			//Return null for now
			return null;
		}
		
		@Override
		public String getVersion(URL url) {
			//Return null for now
			return null;
		}

		@Override
		public String getVersion() throws FlashException {
			String ver = properties.getRevision();
			return ver == null ? "Unknown" : ver;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof FlashImpl)
				return ((FlashImpl)o).getDevice().equals(getDevice());
			return false;
		}

		@Override
		public int hashCode() {
			// Equal FlashImpls share the same enclosing device, so they also share this hash code.
			return HugeScsiProcessor.this.hashCode() ^ 0x172340;
		}

		private HugeScsiProcessor getDevice() {
			return HugeScsiProcessor.this;
		}

		private StringBuffer toHex(ByteBuffer data) {
			byte[] array = new byte[data.remaining()];
			// Reading through a read-only duplicate copies the remaining bytes without moving the
			// caller's buffer position.
			data.asReadOnlyBuffer().get(array);
			return toHex(array);
		}
		
		private StringBuffer toHex(byte[] data) {
			StringBuffer buf = new StringBuffer(data.length*3);
			int i;
			for (i = 0; i < data.length; ++i) {
				// A byte with a zero high nibble gives only one hex digit, so a leading zero is
				// added. For example, {0x0A, 0xFF} becomes "0a ff" once the trailing space is
				// removed.
				if ((data[i] & 0xF0) == 0) buf.append('0');
				buf.append(Integer.toHexString(0xFF & data[i])).append(' ');
			}
			return data.length == 0 ? buf : buf.deleteCharAt(buf.length()-1);
		}
	}
	
	private static final class Factory extends ScsiDevice.Factory {
		@Override
		protected Probe probe(Device parent, SystemObject.Handle handle, ScsiDevice.Properties scsiProps) {
			//PERIPHERAL DEVICE TYPE
			if (scsiProps.getDeviceType() != 3) return null;
			//Return ATTO adapter processors
			final int score = 2400;
			// The literal is compared first, so a null vendor id simply fails the check.
			if (!"HUGE_CIP".equals(scsiProps.getVendorId())) return null;
			// A matching device is always offered with a score of 3600, the local 2400 plus 1200.
			return new Probe(new HugeScsiProcessor(parent, handle, scsiProps), score + 1200);
		}
	}
}
