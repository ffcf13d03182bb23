/*
 * Lets an enclosure services device accept firmware images. A factory registered for SCSI device
 * type 13 accepts only enclosures whose vendor and product strings match, and getFlash hands out
 * an inner FlashImpl bound to the enclosure. A write loads the whole image into memory and sends
 * an all-zero TEST UNIT READY probe, then a WRITE BUFFER download-and-save, then a RECEIVE
 * DIAGNOSTIC RESULTS for page 4, whose fifth byte reports the download state; only state 7 counts
 * as success and notifies the listeners held in flashEvents. getVersion(URL) checks the image's
 * header checksum with PmcChecksum before it reads a four-byte revision.
 */
package com.pelravex.hba.ExpressSAS_IOC340;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.Flashable;
import com.pelravex.system.device.scsi.ScsiCommandResult;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiEnclosureServicesDevice;
import com.pelravex.system.device.scsi.SenseData;
import com.pelravex.system.event.FlashEventSupport;
import com.pelravex.system.event.FlashListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public final class SashaEnclosure extends ScsiEnclosureServicesDevice implements Flashable
{
    /**
     * This belongs to the enclosure rather than to FlashImpl, so listeners added once are notified
     * by any FlashImpl from getFlash that completes a write.
     */
    private final FlashEventSupport flashEvents = new FlashEventSupport(this);

    private static final byte SCSI_RCV_DIAG_CMD = (byte) 0x1c;
    /**
     * When this bit is set, byte 2 of the CDB names the diagnostic page to return.
     */
    @SuppressWarnings({"PointlessBitwiseExpression"})
    private static final byte RCV_DIAG_FLAG_PCV = (byte) (0x01 << 0);

    private static final byte SCSI_WRITE_BUF_CMD = (byte) 0x3b;
    private static final byte WRITE_BUF_MODE_DWLD_SAVE = 0x05;

    private static final byte DIAG_PAGE_STRING_IO = 0x04;

    static
    {
        // 13: enclosure services device type
        ScsiDevice.Factory.register(new SashaEnclosure.Factory(), 13);
    }

    private SashaEnclosure(Device parent, SystemObject.Handle handle, ScsiDevice.Properties scsiProps)
    {
        super(parent, handle, scsiProps);
    }

    public Flash getFlash() throws FlashException
    {
        // A new FlashImpl is created on each call. Because equals compares the owning enclosure,
        // two instances from the same enclosure are equal.
        return new FlashImpl();
    }

    public void addFlashListener(FlashListener l)
    {
        flashEvents.addFlashListener(l);
    }

    public synchronized void removeFlashListener(FlashListener l)
    {
        flashEvents.removeFlashListener(l);
    }
    
    private class FlashImpl implements Flash
    {
        private FlashImpl()
        {
        }

        public boolean isAccessible()
        {
            // write checks this first and refuses to start on a dead device.
            return !getDevice().isDead();
        }

        /** 
         * @throws FlashNotSupportedException always, reading is not supported.
         * @see Flash#read
         */
        public void read(Object annotations, OutputStream out) throws IOException
        {
            throw new FlashNotSupportedException("Reading is not supported");
        }

        /**
         * @throws FlashException if this flash instance can no longer be accessed for flash commands.
         */
        public void write(URL url) throws IOException
        {
            if(!isAccessible())
                throw new FlashException("The flash is no longer accessible");

            final BufferedInputStream bis = new BufferedInputStream(url.openStream());

            // load the image data since we need to know how much to allocate for writing
            ByteBuffer data = ByteBuffer.allocate(0x4000);
            ReadableByteChannel source = Channels.newChannel(bis);
            // The buffer starts at 0x4000 bytes and doubles whenever it fills; for example, a
            // 40000-byte image grows it from 16384 to 32768 to 65536. The whole image is needed in
            // memory because its length goes into the WRITE BUFFER CDB.
            while(source.read(data) != -1)
            {
                if(!data.hasRemaining())
                {
                    // Flipping before put copies exactly the bytes read so far into the larger
                    // buffer and leaves it positioned to keep reading.
                    data.flip();
                    data = ByteBuffer.allocate(data.capacity() * 2).put(data);
                }
            }
            source.close();

            // prepare the input buffer for transmission to the adapter
            data.flip();

            // After the flip above, the limit equals the image length, which serves both as the
            // CDB length field and as the number of bytes sent. One 10-byte buffer serves all
            // three commands; the probe uses its first 6 bytes, all zero, so its opcode is 0.
            ByteBuffer cdb = ByteBuffer.allocate(10);
            // XXX make sure the enclosure is not disabled and is in a functional state
            cdb.limit(6);
            ScsiCommandResult result = sendCommand(cdb, null, null, 5000);

            // service response 2: command completed; status 2: check condition
            if(result.getServiceResponse() == 2 &&
               result.getStatus() == 2)
            {
                // The probe result is only logged, and the download goes ahead even after a CHECK
                // CONDITION.
                System.err.println("TEST UNIT READY on \"" + getDevice().getName() + "\" incurred a CHECK CONDITION: " + toHex(result.getSenseData().getData()));
            }

            // send the firmware image to the adapter
            cdb.clear().limit(10);
            // The relative puts fill bytes 0 to 5. The absolute big-endian putInt at index 5 then
            // spans bytes 5 to 8, so an image of 0x012345 bytes leaves byte 5 at 0 and sets bytes
            // 6 to 8 to 01 23 45.
            cdb.put(SCSI_WRITE_BUF_CMD);
            cdb.put(WRITE_BUF_MODE_DWLD_SAVE);

            // buffer ID, buffer offset
            cdb.putInt(0x00);
            // parameter list length
            cdb.putInt(5, data.limit());

            // reserved bits and control requirement
            cdb.put(9, (byte) 0x00);

            // Absolute puts never move the position, which stays at 6, so it is set to 10 before
            // the flip to give a 10-byte CDB starting at position 0.
            cdb.position(10).flip();
            result = sendCommand(cdb, data, Boolean.TRUE, 20000);

            int response = result.getServiceResponse();
            byte status = result.getStatus();

            // service response 1: delivery or target failure
            if(response == 1)
                throw new IOException("Service delivery or target failure");

            // Only service response 2 lets the status be examined; any other value ends the write
            // with an exception.
            if(response != 2)
                throw new IOException("Unknown service response: " + Integer.toHexString(response));

            // verify the image was accepted (status 0: good)
            if(status == 0)
            {
                // The image is no longer needed once it is accepted, so its buffer is reused to
                // receive the first 5 bytes of page 4.
                data.clear().limit(5);
                
                // make sure the firmware load was successful
                cdb.clear();
                cdb.put(SCSI_RCV_DIAG_CMD);
                cdb.put(RCV_DIAG_FLAG_PCV);
                cdb.put(DIAG_PAGE_STRING_IO);
                
                // enclosure allocation length, MSB, 2 bytes
                cdb.putShort((short) data.limit());
                
                // reserved bits and control requirement
                cdb.put((byte) 0x00);
                // After the opcode, flag, page code, 2-byte length and control byte, the position
                // is 6, so the flip yields a 6-byte CDB.
                cdb.flip();

                result = sendCommand(cdb, data, Boolean.FALSE, 10000);
                
                response = result.getServiceResponse();
                if(response == 1)
                    throw new IOException("Service delivery or target failure");

                if(response != 2)
                    throw new IOException("Unknown service response: " + Integer.toHexString(response));

                status = result.getStatus();
                if(status == 0)
                {
                    // Byte 4 of the returned page holds the download state. Every value except 7,
                    // including ready and in progress, becomes an IOException.
                    switch(data.get(4))
                    {
                        case 0: throw new IOException("The firmware is in the ready state");
                        case 1: throw new IOException("The firmware update is in progress");
                        case 2: throw new IOException("The firmware header is invalid");
                        case 3: throw new IOException("The firmware offset is invalid");
                        case 4: throw new IOException("The firmware CRC check failed");
                        case 5: throw new IOException("The firmware length is invalid");
                        case 6: throw new IOException("A hardware error occurred");
                        case 7:
                        {
                            flashEvents.fireFlashUpdated();
                            return;
                        }
                        default: throw new IOException("The firmware reported an unknown status: " + data.get(4));
                    }
                }
            }
            // status was overwritten by the diagnostic read, so this block handles a CHECK
            // CONDITION from whichever command ran last. A status of 0 from both commands never
            // gets here, because the switch always returns or throws.
            if(status == 2)
            {
                final SenseData sense = result.getSenseData();
                if(sense != null)
                {
                    final StringBuffer buf = new StringBuffer(500);
                    // cdb.array() logs all 10 backing bytes regardless of the current limit.
                    buf.append("CDB: ").append(toHex(cdb.array())).append(", sense data: ");
                    buf.append(toHex(sense.getData()));
                    System.err.println(buf.toString());

                    if(sense.isValid())
                    {
                        // sense key 11: aborted command
                        if(sense.getSenseKey() == 11)
                        {
                            if(sense.getASC() == 0x44)
                                throw new IOException("Command aborted: internal firmware error");                            
                            else
                                throw new IOException("Command aborted (ASC: 0x" + Integer.toHexString(sense.getASC()) + ")");
                        }
                        // sense key 5: illegal request
                        else if(sense.getSenseKey() == 5 && sense.getASC() == 0x26)
                            throw new IOException("The firmware file is corrupt");
                        else
                        {
                            throw new IOException("A CHECK condition occurred (KEY: 0x" + Integer.toHexString(sense.getSenseKey()) + " ASC: 0x" + Integer.toHexString(sense.getASC()) + " ASCQ: 0x" + Integer.toHexString(sense.getASCQ()) + ")");
                        }
                    }
                    throw new IOException("A CHECK condition occurred");
                }
                throw new IOException("A CHECK condition occurred (no sense data)");
            }
            // This is reached for any status other than 0 or 2.
            throw new IOException("Unknown status code: " + Integer.toHexString(status));
        }

        public String getVersion() throws FlashException
        {
            final String ver = properties.getRevision();
            // Reports the enclosure's own revision property, turning null or empty into "Unknown".
            return ver != null && !"".equals(ver) ? ver : "Unknown";
        }

        public String check(URL url) throws IOException
        {
            // Delegates to getVersion(URL), so a non-null result means the header was read and its
            // checksum matched.
            return getVersion(url);
        }

        public String getVersion(URL url) throws IOException
        {
            final BufferedInputStream bis = new BufferedInputStream(url.openStream());
            // At most 0x2200 bytes are read, so the checksum covers the range from 0x1c to the end
            // of what was read, not 0x1c plus length; length only requires that enough bytes are
            // present.
            final ByteBuffer data = ByteBuffer.allocate(0x2200);
            final ReadableByteChannel source = Channels.newChannel(bis);
            while(source.read(data) != -1)
            {
                if(!data.hasRemaining())
                {
                    // No need to stuff the downloaded data into a growable buffer since all we care about is the
                    // firmware version which is stored at a known offset near the start of the image.
                    break;
                }
            }
            source.close();
            // The header fields at 16 and 20 and the revision bytes at 0x3b to 0x3e all lie within
            // the first 64 bytes, which the next check requires.
            data.flip();

            if(data.limit() < 64)
                return null;

            final int length = data.getInt(16);
            // Masking into a long reads the stored CRC as an unsigned 32-bit value.
            final long crc = data.getInt(20) & 0xffffffffL;

            // set the position to the start of the data
            data.position(0x1c);

            // For example, a length of 0x100 needs at least 0x11c bytes read; otherwise the result
            // is null.
            if(data.limit() < length + data.position())
                return null;

            final PmcChecksum checksum = new PmcChecksum();
            while(data.hasRemaining())
                checksum.update(data.get());

            if(checksum.getValue() != crc)
            {
                System.err.println("Invalid checksum.  Expected " + Long.toHexString(checksum.getValue() & 0xffffffffL) + ", got " + Long.toHexString(crc));
                return null;
            }

            byte[] rev = new byte[4];
            for(int i = 0; i < rev.length; i++)
                rev[i] = data.get(0x3b + i);

            // new String(byte[]) decodes with the platform default charset.
            return new String(rev);
        }

        public boolean equals(Object o)
        {
            if(o instanceof FlashImpl)
                return ((FlashImpl) o).getDevice().equals(getDevice());
            return false;
        }

        public int hashCode()
        {
            // The value is derived from the enclosure's hash, so FlashImpls that are equal share a
            // hash code.
            return SashaEnclosure.this.hashCode() ^ 0x172340;
        }

        private SashaEnclosure getDevice()
        {
            return SashaEnclosure.this;
        }

        private StringBuffer toHex(ByteBuffer data)
        {
            byte[] array = new byte[data.remaining()];
            data.asReadOnlyBuffer().get(array);
            return toHex(array);
        }

        private StringBuffer toHex(byte[] data)
        {
            StringBuffer buf = new StringBuffer(data.length * 3);
            for(int i = 0; i < data.length; i++)
            {
                // Values below 0x10 get a leading 0, so 0x05 prints as "05", and the trailing
                // space is dropped unless the array is empty.
                if((data[i] & 0xf0) == 0)
                    buf.append('0');
                buf.append(Integer.toHexString(0xFF & data[i])).append(' ');
            }
            return data.length == 0 ? buf : buf.deleteCharAt(buf.length() - 1);
        }
    }

    private static final class Factory extends ScsiDevice.Factory
    {
        protected Probe probe(Device parent, SystemObject.Handle handle, ScsiDevice.Properties scsiProps)
        {
            // The score starts at 2400, plus 1200 for the vendor match and 600 for the product
            // match, so every accepted enclosure scores 4200. Any failed check returns null
            // instead of a lower score.
            int score = 2400;
            if(scsiProps.getDeviceType() != 13)
                return null;
            if(!"ATTO".equals(scsiProps.getVendorId()))
                return null;
            score += 1200;

            // Underscores become spaces and case is ignored, so "esas_3gb_x24_sep" matches the
            // first name.
            String product = scsiProps.getProductId().replace('_', ' ');
            if(!"ESAS 3Gb x24 SEP".equalsIgnoreCase(product) && !"ESAS 6GB X24 SEP".equalsIgnoreCase(product))
                return null;
            score += 600;

            return new Probe(new SashaEnclosure(parent, handle, scsiProps), score);
        }
    }
}
