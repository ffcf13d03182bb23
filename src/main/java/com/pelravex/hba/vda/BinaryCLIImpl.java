/*
 * Translates device, RAID group, partition, hot-spare, schedule and adapter requests into firmware
 * management commands sent through a VdaProvider, and uses a text command channel for operations
 * that have no binary command. Most binary requests follow one path: build an IoctlMgtCmd with a
 * function code and the current scan generation, fill a typed view of its buffer, execute it, and
 * turn a nonzero status into an exception. The scanGen field is the state these methods share. It
 * is cleared to -1 when a device is lost or a group reports new members, refreshed from the reply
 * on a generation mismatch, and a -1 value makes device enumeration run a scan first. Enumerations
 * hold the provider lock for the whole loop and walk indexes until the firmware returns a status
 * that ends the list, while Capabilities gate optional features and choose between the original
 * and "2" command variants.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.Partition;
import com.pelravex.vda.PassthruDevice;
import com.pelravex.vda.RaidGeometry;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.ScheduledTime;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The constructor registers an event dispatcher with the provider, so events for this adapter
 * reach the dispatcher from the moment the object is built.
 */
public class BinaryCLIImpl implements CLI {

    // various known firmware version constants
    // version values from firmware appear to be big end based so we hold them in
    // that order here
    static final int VERSION_2_00 = 0x322E3030;
    static final int VERSION_2_10 = 0x322E3130;
    static final int VERSION_3_00 = 0x332E3030;
    static final int VERSION_3_20 = 0x332E3230;
    static final int VERSION_2_65 = 0x322E3635;

    // commands
    private static final byte VDAMGT_DEV_SCAN           =  0;
    private static final byte VDAMGT_DEV_INFO           =  1;
    private static final byte VDAMGT_DEV_CLEAN          =  2;
    private static final byte VDAMGT_DEV_IDENTIFY       =  3;
    private static final byte VDAMGT_DEV_IDENTSTOP      =  4;
    private static final byte VDAMGT_DEV_PT_INFO        =  5;
    private static final byte VDAMGT_DEV_FEATURES       =  6;
    private static final byte VDAMGT_DEV_PT_FEATURES    =  7;
    private static final byte VDAMGT_DEV_HEALTH_REQ     =  8;
    private static final byte VDAMGT_DEV_METRICS        =  9;
    private static final byte VDAMGT_DEV_INFO2          = 10;
    private static final byte VDAMGT_DEV_OPERATION      = 11;
    private static final byte VDAMGT_DEV_INFO2_BY_ADDR  = 12;

    /**
     * Group-level commands. Each read or update goes through a VdaGrpInfo view of the command
     * buffer.
     */
    private static final byte VDAMGT_GRP_INFO                 = 16;
    private static final byte VDAMGT_GRP_CREATE               = 17;
    private static final byte VDAMGT_GRP_DELETE               = 18;
    private static final byte VDAMGT_ADD_STORAGE              = 19;
    private static final byte VDAMGT_MEMBER_ADD               = 20;
    private static final byte VDAMGT_GRP_COMMIT               = 21;
    private static final byte VDAMGT_GRP_REBUILD              = 22;
    private static final byte VDAMGT_GRP_COMMIT_INIT          = 23;
    private static final byte VDAMGT_QUICK_RAID               = 24;
    private static final byte VDAMGT_GRP_FEATURES             = 25;
    private static final byte VDAMGT_GRP_COMMIT_INIT_AUTOMAP  = 26;
    private static final byte VDAMGT_QUICK_RAID_INIT_AUTOMAP  = 27;
    private static final byte VDAMGT_GRP_OPERATION            = 28;

    private static final byte VDAMGT_CFG_SAVE           = 32;
    private static final byte VDAMGT_LAST_ERR           = 33;
    private static final byte VDAMGT_ADAP_INFO          = 34;
    private static final byte VDAMGT_ADAP_FEATURES      = 35;
    private static final byte VDAMGT_TEMP_INFO          = 36;
    private static final byte VDAMGT_FAN_INFO           = 37;

    private static final byte VDAMGT_PART_INFO             = 48;
    private static final byte VDAMGT_PART_MAP              = 49;
    private static final byte VDAMGT_PART_UNMAP            = 50;
    private static final byte VDAMGT_PART_AUTOMAP          = 51;
    private static final byte VDAMGT_PART_SPLIT            = 52;
    private static final byte VDAMGT_PART_MERGE            = 53;

    private static final byte VDAMGT_SPARE_LIST            = 64;
    private static final byte VDAMGT_SPARE_ADD             = 65;
    private static final byte VDAMGT_SPARE_REMOVE          = 66;
    private static final byte VDAMGT_LOCAL_SPARE_ADD       = 67;

    private static final byte VDAMGT_SCHEDULE_EVENT        = 80;
    private static final byte VDAMGT_SCHEDULE_INFO         = 81;

    private static final byte VDAMGT_NVCACHE_INFO          = 96;
    private static final byte VDAMGT_NVCACHE_SET           = 97;

    private static final byte VDAMGT_BUZZER_INFO          = 112;
    private static final byte VDAMGT_BUZZER_SET           = 113;

    /**
     * These function codes are above Byte.MAX_VALUE, so they are written as negative bytes; -128
     * carries the same bits as an unsigned 128.
     */
    private static final byte VDAMGT_GRP_INFO2            = -128;
    private static final byte VDAMGT_GRP_CREATE2          = -127;
    private static final byte VDAMGT_GRP_DELETE2          = -126;
    private static final byte VDAMGT_GRP_EXPAND           = -125;
    private static final byte VDAMGT_GRP_REBUILD2         = -124;
    private static final byte VDAMGT_GRP_FEATURES2        = -123;
    private static final byte VDAMGT_GRP_OPERATION2       = -122;
    private static final byte VDAMGT_GRP_AUTOMAP          = -121;

    /**
     * Upper bound on read attempts in getNvRamDefaults when the file's reported length keeps
     * growing between the size query and the read.
     */
    private static final int NVRAM_FILE_FETCH_RETRY_LIMIT = 5;

    private final VdaProvider spi;
    /**
     * Scan generation sent with each management command. A value of -1 means there is no valid
     * generation, which makes enumDevInfo call deviceScan first. It is set by deviceScan and by
     * replies with status -123, and cleared by -124 and by checkNewMembers.
     */
    private int scanGen = -1;
    /**
     * Device count from the last getAllDevInfo. getMetricsData uses it to size the reply buffer
     * when more than 32 devices are requested.
     */
    private int devCount = 0;
    private final Capabilities caps;
    private final VdaEventDispatcher eventDispatcher;


    /**
     * The dispatcher is named after the last dot-separated segment of the provider logger's parent
     * name. For example, a parent named a.b.c gives c, and a name with no dot is used whole.
     */
    public BinaryCLIImpl(VdaProvider spi, RaidSupport raid) {
        this.spi = spi;
        caps = raid.newCapabilities(spi);
        String l = spi.logger.getParent().getName();
        eventDispatcher = new VdaEventDispatcher(this, l.substring(l.lastIndexOf('.')+1));
        this.spi.addVdaEventListener(eventDispatcher);
    }

    VdaEventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }


    @Override
    public String execute(String command) throws IOException {
        // Returns the firmware's raw text reply. Unlike sendCheckedAsciiCommand, an ERROR reply is
        // returned as text and not raised.
        return sendAsciiCommand(spi, command);
    }


    /**
     * Obtains the current time of the adapter.
     * @return the current time of the adapter.
     */
    protected Calendar getCurrentTime() throws IOException {
        // The config request built with function 1 is read through asVdaCfgInit, and its date
        // supplies the adapter time. Any nonzero status ends in the VdaException below.
        IoctlCfgCmd request = new IoctlCfgCmd((byte)1);
        byte status = spi.execute(request);
        if(status == 0) {
            PCVdaCfgInit cfg = request.asVdaCfgInit();
            Calendar time = cfg.getDate();

            // A negative epoch value means the binary date could not be used, so the time is read
            // again through the text get time and get date commands. If parsing fails, a warning
            // is logged and the negative time is still returned.
            if(time.getTimeInMillis() < 0) {
                String gtime = execute("get time");
                String gdate = execute("get date");
                // Each reply has its leading label removed and is cut at the first carriage
                // return, so only the bare value is kept for parsing.
                if(gtime.startsWith("Time = "))
                    gtime = gtime.substring(gtime.indexOf("= ")+2);
                if(gtime.indexOf('\r') != -1)
                    gtime = gtime.substring(0, gtime.indexOf('\r'));

                if(gdate.startsWith("Date = "))
                    gdate = gdate.substring(gdate.indexOf("= ")+2);
                if(gdate.indexOf('\r') != -1)
                    gdate = gdate.substring(0, gdate.indexOf('\r'));

                // The date must come before the time, with the month first and a 24-hour clock, to
                // match this pattern.
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                try {
                  time.setTime(df.parse(gdate + ' ' + gtime));
                } catch(ParseException e) {
                  Logger.global.log(Level.WARNING, "The firmware time could not be obtained.", e);
                }
            }

            // Skew beyond 300 seconds only logs a warning; the adapter time is returned in every
            // case. A positive difference means the adapter clock is behind the host. For example,
            // a difference of 420000 ms is logged as 420 seconds.
            long now = System.currentTimeMillis();
            long diff = now - time.getTimeInMillis();
            if(Math.abs(diff) > TimeUnit.SECONDS.toMillis(300)) {
                Logger.global.warning("Firmware time skewed by: " + TimeUnit.MILLISECONDS.toSeconds(diff) + " seconds");
            }
            return time;
        }
        throw new VdaException("Unable to obtain current time", status);
    }


    protected final Capabilities getCapabilities() {
        return caps;
    }


    protected void deviceScan() throws IOException {
        // A scan has no payload and is sent with generation -1. The generation in the reply
        // becomes scanGen for every later command. Failures go through raisedException2, so -123
        // and -124 are not reported as external modifications here.
        IoctlMgtCmd request = new IoctlMgtCmd(VDAMGT_DEV_SCAN, (VdaStruct)null, -1);
        byte status = spi.execute(request);
        if(status != 0)
            throw raisedException2(status);

        scanGen = request.getScanGen();
    }


    protected VdaDevInfo[] getAllDevInfo() throws IOException, ExternalModificationException {
        // Device-info version 0 selects the original info function, and any later version selects
        // the INFO2 layout. The result's length is kept for getMetricsData.
        int diVersion = getLatestDevInfoVersion();
        byte func = (diVersion == 0) ? VDAMGT_DEV_INFO : VDAMGT_DEV_INFO2;

        VdaDevInfo[] devs = enumDevInfo(func, diVersion);
        devCount = devs.length;
        return devs;
    }


    protected RaidNvRamDefaults getNvRamDefaults() throws IOException {
        // The first flash request, with function 8, is used here only for its output length. The
        // second, with function 6, reads nvram.xml into a buffer of that length.
        IoctlFlashCmd cmd = new IoctlFlashCmd((byte)8, "nvram.xml");
        byte status = spi.execute(cmd);
        if(status != 0)
            throw new VdaException(status);

        int fileSize = cmd.getOutputLength();

        IoctlFlashCmd cmd2 = null;
        // If the read reports more data than the buffer held, it is repeated with the larger
        // length. For example, a size of 4096 followed by a reply length of 4200 retries with
        // 4200. After five attempts without a fit, an IOException is raised.
        for(int i=0; i<NVRAM_FILE_FETCH_RETRY_LIMIT; i++) {
          cmd2 = new IoctlFlashCmd((byte)6, "nvram.xml", fileSize);
          status = spi.execute(cmd2);
          if(status != 0)
              throw new VdaException(status);

          int returnedFileSize = cmd2.getOutputLength();

          if(fileSize >= returnedFileSize)
              return cmd2.getDefaults();
          fileSize = returnedFileSize;
        }
        throw new IOException("The NVRAM file size could not be resolved.");
    }

    protected VdaAdapterInfo getAdapterInfo() throws IOException {
        // Adapter info is sent with generation -1 through sendStatelessCommand, which executes it
        // up to six times while the status stays -123.
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_ADAP_INFO, VdaAdapterInfo.class, -1);
        return sendStatelessCommand(cmd, 5).asAdapterInfo();
    }


    protected VdaDevInfo getDeviceInfo(Device.Address addr) throws IOException, ExternalModificationException {
        // A lookup by address always uses the INFO2 layout, at version 1 or later, even when
        // capabilities report version 0.
        IoctlMgtCmd cmd = createVdaDevInfo2Cmd(VDAMGT_DEV_INFO2_BY_ADDR);
        cmd.asDevInfo().setAddress(addr);

        byte status = spi.execute(cmd);
        // -127 means the address did not resolve and is raised directly. -124 clears the scan
        // generation and -123 adopts the generation from the reply. Both then reach
        // raisedException, which reports them as ExternalModificationException so the caller can
        // rescan and retry.
        switch(status) {
        case 0:
            return cmd.asDevInfo();

        case -127:
            throw new ExternalModificationException("Invalid address: " + addr);

        case -124:
            scanGen = -1;
            break;

        case -123:
            scanGen = cmd.getScanGen();
            break;
        }

        throw raisedException(status);
    }


    protected VdaDevInfo getDeviceInfo(Device device) throws IOException, ExternalModificationException {
        // The device ID is truncated to 16 bits. Passthru devices use their own info function, and
        // other devices use the current device-info version.
        short devIndex = (short)device.getDeviceID();
        boolean pt = device instanceof PassthruDevice;
        IoctlMgtCmd cmd = pt ? new IoctlMgtCmd(VDAMGT_DEV_PT_INFO, VdaDevInfo.class, scanGen)
                             : createDevInfoCmd(getLatestDevInfoVersion());
        cmd.setDevIndex(devIndex);

        byte status = spi.execute(cmd);
        switch(status) {
        case 0:
            // The reply must carry the requested index, compared as an unsigned 16-bit value; an
            // index stored as -25536 is compared as 40000. A different index is raised as status
            // -127.
            if(cmd.getDevIndex() != (devIndex & 0xFFFF))
                throw new VdaException((byte)-127);

            return cmd.asDevInfo();

        case -127:
            throw new ExternalModificationException("Invalid device index: " + devIndex);

        case -124:
            scanGen = -1;
            break;

        case -123:
            scanGen = cmd.getScanGen();
            break;
        }

        throw raisedException(status);
    }


    protected VdaDevInfo[] getAllPassthruDevInfo() throws IOException, ExternalModificationException {
        // Passthru enumeration always uses the version 0 device-info layout.
        return enumDevInfo(VDAMGT_DEV_PT_INFO);
    }


    protected VdaAdapterInfo identify(boolean identify) throws IOException {
        // The requested identify state is written into the outgoing buffer and the reply
        // overwrites it. If the returned flag differs, the firmware did not apply the request and
        // the call fails.
        caps.checkSupported(Capability.IDENT_ADAPTER);
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_ADAP_FEATURES, VdaAdapterInfo.class, -1);
        VdaAdapterInfo ai = cmd.asAdapterInfo();
        ai.setIdentifying(identify);
        ai = sendStatelessCommand(cmd, 5).asAdapterInfo();
        if(identify != ai.isIdentifying())
            throw new VdaException("The command could not be performed");
        return ai;
    }


    protected VdaDevInfo identify(Device device, boolean identify) throws IOException, ExternalModificationException {
        caps.checkSupported(Capability.IDENT_DEVICE);
        // Passthru and regular devices use different feature functions. As with the adapter,
        // success is judged by whether the reply's identify flag matches the request.
        byte func = (device instanceof PassthruDevice) ? VDAMGT_DEV_PT_FEATURES : VDAMGT_DEV_FEATURES;
        IoctlMgtCmd cmd = new IoctlMgtCmd(func, VdaDevInfo.class, scanGen);
        cmd.setDevIndex((short)device.getDeviceID());
        VdaDevInfo di = cmd.asDevInfo();
        di.setIdentifying(identify);
        di = sendCommand(cmd).asDevInfo();
        if(identify != di.isIdentifying())
            throw new VdaException("The command could not be performed on " + di.getProduct());
        return di;
    }


    protected VdaDevInfo passthru(Device device, boolean passthru) throws IOException, ExternalModificationException {
        caps.checkSupported(Capability.PASSTHRU_MODE);
        // Passthru mode is switched through the regular device feature function whatever the
        // device's current kind. The reply's passthru flag must match the request.
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_DEV_FEATURES, VdaDevInfo.class, scanGen);
        cmd.setDevIndex((short)device.getDeviceID());
        VdaDevInfo di = cmd.asDevInfo();
        di.setPassthru(passthru);
        di = sendCommand(cmd).asDevInfo();
        if(passthru != di.isPassthru())
            throw new VdaException("The command could not be performed on " + di.getProduct());
        return di;
    }


    protected boolean getDeviceHealthEnabled() throws IOException {
        caps.checkSupported(Capability.DEVICE_HEALTH);
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_DEV_HEALTH_REQ, VdaDhInfo.class, scanGen);
        // The enable query and the enable update differ only in request type. dhInfo is read after
        // the send, so the code relies on it reflecting the reply written into the command buffer.
        byte request = 4;
        VdaDhInfo dhInfo = cmd.asDhInfo().setRequestType(request);
        sendStatelessCommand(cmd, 5);
        return dhInfo.getHealthEnabled();
    }


    protected void setDeviceHealthEnabled(boolean enabled) throws IOException {
        caps.checkSupported(Capability.DEVICE_HEALTH);
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_DEV_HEALTH_REQ, VdaDhInfo.class, scanGen);
        byte request = 3;
        cmd.asDhInfo().setRequestType(request).setHealthEnabled(enabled);
        sendStatelessCommand(cmd, 5);
    }

    protected VdaDhInfo getDeviceHealth(Device device, boolean cached) throws IOException, ExternalModificationException {
        caps.checkSupported(Capability.DEVICE_HEALTH);

        if(device instanceof PassthruDevice)
            throw new IOException("Health is not reported on passthru devices");

        // Cached and fresh health reads use different request types. Unlike the enable calls, this
        // one passes an explicit buffer size of 480 and uses sendCommand, so a stale generation
        // surfaces as ExternalModificationException.
        byte request = cached ? (byte)1 : (byte)2;
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_DEV_HEALTH_REQ, VdaDhInfo.class, 480, scanGen);
        cmd.setDevIndex((short)device.getDeviceID());
        VdaDhInfo dhInfo = cmd.asDhInfo().setRequestType(request);
        sendCommand(cmd);
        return dhInfo;
    }


    protected VdaMetricsData[] getMetricsData(Set<MetricsDevice> devs) throws IOException, ExternalModificationException {
        // Each device's metrics take 144 bytes of reply. Up to 32 devices are named explicitly, so
        // 3 devices ask for 432 bytes. Above 32, no index list is sent and the buffer is sized
        // from devCount, which relies on a prior getAllDevInfo.
        int size = 144;
        short[] indices = null;
        if(devs.size() <= 32) {
            size *= devs.size();
            indices = getDeviceList(devs);
        }
        else
            size *= devCount;  // request data for all devices and filter it below

        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_DEV_METRICS, VdaMetricsInfo.class, size, scanGen);
        VdaMetricsInfo mi = cmd.asMetricsInfo().setMetricsDataVersion((byte)0);
        mi.setMetricsAction((byte)3);
        mi.setDriveTestAction((byte)0);
        mi.setDeviceIndexes(indices);
        sendCommand(cmd);

        VdaMetricsData[] data = mi.getMetricsData();
        // When all devices were requested, the reply is filtered down to the requested block
        // device IDs and keeps the firmware's order. If its length already equals the set size, it
        // is returned unchanged.
        if(devs.size() > 32 && data.length != devs.size()) {
          List<VdaMetricsData> limited = new ArrayList<VdaMetricsData>(devs.size());
          for(VdaMetricsData vmd : data) {
            for(BlockDevice dev : devs) {
              if(dev.getBlockDevID() == vmd.getDeviceIndex()) {
                limited.add(vmd);
                break;
              }
            }
          }
          return limited.toArray(new VdaMetricsData[limited.size()]);
        }
        return data;
    }


    protected void sendMetricsCommand(Set<MetricsDevice> devs, byte metricsAction, byte testAction) throws IOException, ExternalModificationException {
        // Uses the same rule as getMetricsData: more than 32 devices sends a null index list
        // instead of naming each one.
        short[] indices = (devs.size() <= 32) ? getDeviceList(devs) : null;

        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_DEV_METRICS, VdaMetricsInfo.class, scanGen);
        VdaMetricsInfo mi = cmd.asMetricsInfo().setMetricsDataVersion((byte)0);
        mi.setMetricsAction(metricsAction).setDriveTestAction(testAction);
        mi.setDeviceIndexes(indices);
        sendCommand(cmd);
    }


    /**
     * Control code 1 starts an operation and 4 cancels it, the same codes the group operations
     * use.
     */
    protected VdaDevInfo start(Device device, DeviceManager.Operation type) throws IOException, ExternalModificationException {
        return operation(device, type, (byte)1);
    }

    protected VdaDevInfo cancel(Device device, DeviceManager.Operation type) throws IOException, ExternalModificationException {
        return operation(device, type, (byte)4);
    }

    /**
     * Passthru devices are rejected before anything is sent. The returned object is the view
     * filled before sending, so it shows whatever the reply wrote back into the buffer.
     */
    private VdaDevInfo operation(Device device, DeviceManager.Operation type, byte ctrl) throws IOException, ExternalModificationException {
        caps.checkSupported(Capability.OP_CTRL);

        if(device instanceof PassthruDevice)
            throw new VdaException("No operations are supported on passthru devices");

        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_DEV_OPERATION, VdaDevInfo.class, scanGen);
        cmd.setDevIndex((short)device.getDeviceID());
        VdaDevInfo di = cmd.asDevInfo().setOperation(type).setOpCtrl(ctrl);
        sendCommand(cmd);
        return di;
    }

    /**
     * Each listed ID is queried separately under one provider lock, with a buffer sized like
     * enumDevInfo's. An ID outside 16 bits, such as 65536, raises IllegalArgumentException,
     * possibly after earlier IDs were already queried. Any failing status stops the loop through
     * sendCommand.
     */
    protected VdaDevInfo[] getDevInfo(int[] devs) throws IOException, ExternalModificationException {
        int diVersion = getLatestDevInfoVersion();
        final VdaDevInfo[] devices = (diVersion >= 1) ? new VdaDevInfo2[devs.length]
                                                      : new VdaDevInfo[devs.length];

        spi.lock(272 + VdaDevInfo2.getSize(diVersion));
        try {
            for(int i=0; i<devs.length; i++) {
                if((devs[i] & ~0xFFFF) != 0)
                    throw new IllegalArgumentException("Invalid device id: " + devs[i]);

                short blkdev = (short)devs[i];
                IoctlMgtCmd cmd = createDevInfoCmd(diVersion);
                cmd.setDevIndex(blkdev);
                sendCommand(cmd);
                devices[i] = cmd.asDevInfo();
            }
        }
        finally {
            spi.unlock();
        }
        return devices;
    }


    protected VdaGrpInfo[] getAllGroupInfo() throws IOException, ExternalModificationException {
        // Groups are read by index from 0 until a nonzero status. -120 is the normal end of the
        // list; any other status is raised, and -123 first updates scanGen.
        List<VdaGrpInfo> gis = new ArrayList<VdaGrpInfo>();
        int ver = caps.getLatestGrpInfoVersion();
        byte func = (ver != 0) ? VDAMGT_GRP_INFO2 : VDAMGT_GRP_INFO;
        IoctlMgtCmd request = IoctlMgtCmd.newGrpInfoCmd(func, ver, scanGen);

        spi.lock(request.getCapacity());
        try {
            byte status = 0;
            for(byte grpIdx=0; status==0; grpIdx++) {
                VdaGrpInfo grpInfo = request.asGrpInfo();
                grpInfo.setIndex(grpIdx); // index of the group to query

                status = spi.execute(request);
                if(status == 0) {
                    // checkNewMembers can end the whole enumeration with
                    // ExternalModificationException and clear scanGen.
                    checkNewMembers(grpInfo);
                    gis.add(grpInfo);
                    // A fresh command is built after each success, so each stored VdaGrpInfo keeps
                    // the buffer of the command that filled it.
                    request = IoctlMgtCmd.newGrpInfoCmd(func, ver, scanGen);
                }
            }

            if(status != -120) {
                if(status == -123)
                    scanGen = request.getScanGen();
                throw raisedException(status);
            }
            return gis.toArray(new VdaGrpInfo[gis.size()]);
        }
        finally {
            spi.unlock();
        }
    }


    protected VdaGrpInfo getGroupInfo(String group) throws IOException, ExternalModificationException {
        // Looks the group up by name instead of by index, and applies the same new-member check as
        // the full enumeration.
        int ver = caps.getLatestGrpInfoVersion();
        byte func = (ver != 0) ? VDAMGT_GRP_INFO2 : VDAMGT_GRP_INFO;
        IoctlMgtCmd cmd = IoctlMgtCmd.newGrpInfoCmd(func, ver, scanGen);
        VdaGrpInfo grp = cmd.asGrpInfo();
        grp.setName(group);
        sendCommand(cmd);
        checkNewMembers(grp);
        return grp;
    }


    protected VdaGrpInfo rgCreate(VdaGrpInfo group) throws IOException, ExternalModificationException {
        // Sends the caller's group structure unchanged with the original create function and
        // returns the reply view.
        IoctlMgtCmd cmd = sendCommand(new IoctlMgtCmd(VDAMGT_GRP_CREATE, group, scanGen));
        return cmd.asGrpInfo();
    }


    protected VdaGrpInfo create(VdaGrpInfo2 group, Set<BlockDevice> devs, Map<RaidManager.Argument, ?> args) throws IOException, ExternalModificationException {
        // Requires the INFO2 group layout. Member IDs of -1 are dropped by packMembers, and an
        // INITIALIZATION argument, when present, becomes the rebuild type.
        caps.checkSupported(Capability.VDA_GRP_INFO2);
        RaidGroup.Initialization init = (RaidGroup.Initialization)args.get(RaidManager.Argument.INITIALIZATION);

        IoctlMgtCmd cmd = IoctlMgtCmd.newGrpInfoCmd(VDAMGT_GRP_CREATE2, group, scanGen);
        VdaGrpInfo grpInfo = cmd.asGrpInfo();
        packMembers(grpInfo, devs);
        if(init != null)
            grpInfo.setRebuildType(toOpType(init));

        return sendCommand(cmd).asGrpInfo();
    }


    protected void rgDelete(RaidGroup group) throws IOException {
        // With INFO2 support the delete is a binary command. Otherwise a text RGDelete with FORCE
        // is sent and the configuration is then saved explicitly; the binary path issues no save
        // here.
        if(caps.isSupported(Capability.VDA_GRP_INFO2)) {
            IoctlMgtCmd cmd = IoctlMgtCmd.newGrpInfoCmd(VDAMGT_GRP_DELETE2, caps.getLatestGrpInfoVersion(), scanGen);
            cmd.asGrpInfo().setName(group.getName());
            sendStatelessCommand(cmd, 5);
        }
        else {
            String cmd = String.format("RGDelete \"%s\" FORCE", group.getName());
            sendCheckedAsciiCommand(cmd);
            saveConfiguration();
        }
    }


    protected void rgAddStorage(RaidGroup group, RaidGroup.Type expansion) throws IOException {
        // The expansion type is sent in the group's type field. The command is retried up to three
        // extra times on a generation mismatch.
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_ADD_STORAGE, VdaGrpInfo.class, scanGen);
        VdaGrpInfo grp = cmd.asGrpInfo();
        grp.setName(group.getName());
        grp.setType(expansion);
        sendStatelessCommand(cmd, 3);
    }


    protected VdaGrpInfo rgAddMembers(RaidGroup group, Set<BlockDevice> devs) throws IOException, ExternalModificationException {
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_MEMBER_ADD, VdaGrpInfo.class, scanGen);
        VdaGrpInfo grp = cmd.asGrpInfo();
        grp.setName(group.getName());
        packMembers(grp, devs);
        return sendCommand(cmd).asGrpInfo();
    }


    protected VdaGrpInfo rgCommit(RaidGroup group, RaidGroup.Initialization init) throws IOException, ExternalModificationException {
        // An initialization selects the commit-init-automap function. Without one, plain commit is
        // used and toOpType(null) leaves the rebuild type null.
        byte func = (init != null) ? VDAMGT_GRP_COMMIT_INIT_AUTOMAP : VDAMGT_GRP_COMMIT;
        IoctlMgtCmd cmd = new IoctlMgtCmd(func, VdaGrpInfo.class, scanGen);
        VdaGrpInfo grp = cmd.asGrpInfo();
        grp.setName(group.getName());
        grp.setRebuildType(toOpType(init));
        return sendCommand(cmd).asGrpInfo();
    }


    protected VdaGrpInfo expand(RaidGroup group, RaidGeometry geometry, Map<RaidManager.Argument, ?> args) throws IOException, ExternalModificationException {
        // Requires INFO2. The geometry supplies the expansion mode and only the new members, and
        // the optional initialization becomes the rebuild type, as in create.
        caps.checkSupported(Capability.VDA_GRP_INFO2);
        RaidGroup.Initialization init = (RaidGroup.Initialization)args.get(RaidManager.Argument.INITIALIZATION);

        IoctlMgtCmd cmd = IoctlMgtCmd.newGrpInfoCmd(VDAMGT_GRP_EXPAND, caps.getLatestGrpInfoVersion(), scanGen);
        VdaGrpInfo grp = cmd.asGrpInfo();
        grp.setName(group.getName());
        grp.setType(geometry.getExpansionMode());
        packMembers(grp, geometry.getNewMembers());
        if(init != null)
            grp.setRebuildType(toOpType(init));

        return sendCommand(cmd).asGrpInfo();
    }


    protected VdaGrpInfo rebuild(RaidGroup group) throws IOException, ExternalModificationException {
        int ver = caps.getLatestGrpInfoVersion();
        byte func = (ver != 0) ? VDAMGT_GRP_REBUILD2 : VDAMGT_GRP_REBUILD;
        IoctlMgtCmd cmd = IoctlMgtCmd.newGrpInfoCmd(func, ver, scanGen);
        VdaGrpInfo grp = cmd.asGrpInfo();
        grp.setName(group.getName());
        // The group rebuild sends device index -1, while the member rebuild below sends the
        // member's index; that index is the only field separating the two requests.
        cmd.setDevIndex((short)-1);
        return sendCommand(cmd).asGrpInfo();
    }


    protected VdaGrpInfo rebuild(RaidMember member, BlockDevice replacement) throws IOException, ExternalModificationException {
        int ver = caps.getLatestGrpInfoVersion();
        byte func = (ver != 0) ? VDAMGT_GRP_REBUILD2 : VDAMGT_GRP_REBUILD;
        IoctlMgtCmd cmd = IoctlMgtCmd.newGrpInfoCmd(func, ver, scanGen);
        VdaGrpInfo grp = cmd.asGrpInfo();
        grp.setName(member.getGroup().getName());
        // Without a replacement, no member list is set and only the member index goes to the
        // firmware.
        if(replacement != null)
            grp.setMembers(new short[] { (short)replacement.getBlockDevID() });
        cmd.setDevIndex((short)member.getIndex());
        return sendCommand(cmd).asGrpInfo();
    }


    protected void createQuickRaid(RaidGroup.Type type) throws IOException {
        // Only the RAID type is filled in; no group name or members are sent.
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_QUICK_RAID, VdaGrpInfo.class, scanGen);
        VdaGrpInfo grpInfo = cmd.asGrpInfo();
        grpInfo.setType(type);
        sendStatelessCommand(cmd, 3);
    }


    protected VdaGrpInfo setFeatures(RaidGroup group, Set<RaidGroup.Feature> features, Map<RaidManager.Argument, ?> args) throws IOException, ExternalModificationException {
        // Passes null for identifying so the identify flag in the buffer is left unset.
        return setFeatures(group, features, null, args);
    }

    protected VdaGrpInfo identify(RaidGroup group, boolean identify) throws IOException, ExternalModificationException {
        caps.checkSupported(Capability.IDENT_GROUP);
        // Null features make setFeatures resend the group's currently enabled features unmasked,
        // so in effect only the identify flag changes.
        VdaGrpInfo grpInfo = setFeatures(group, null, identify, null);
        if(identify != grpInfo.isIdentifying())
            throw new VdaException("The command could not be performed on " + group.getName());
        return grpInfo;
    }


    private VdaGrpInfo setFeatures(RaidGroup group, Set<RaidGroup.Feature> features, Boolean identifying, Map<RaidManager.Argument,?> args) throws IOException, ExternalModificationException {
        int ver = caps.getLatestGrpInfoVersion();
        byte func = (ver != 0) ? VDAMGT_GRP_FEATURES2 : VDAMGT_GRP_FEATURES;
        IoctlMgtCmd cmd = IoctlMgtCmd.newGrpInfoCmd(func, ver, scanGen);
        VdaGrpInfo grpInfo = cmd.asGrpInfo();
        grpInfo.setName(group.getName());

        // Explicit features go through setFeatures. Otherwise the current enabled set is copied
        // with setFeaturesWithoutMask.
        if(features != null)
            grpInfo.setFeatures(features);
        else
            grpInfo.setFeaturesWithoutMask(group.getAttributes().getEnabledFeatures());

        if(identifying != null)
            grpInfo.setIdentifying(identifying);

        if(args != null) {
            // Only a Number prefetch argument is used, and it is truncated to a byte, so 300
            // becomes 44.
            Object val = args.get(RaidManager.Argument.PREFETCH);
            if(val instanceof Number)
                grpInfo.setPrefetch(((Number)val).byteValue());
        }

        return sendCommand(cmd).asGrpInfo();
    }


    /**
     * Control codes: 1 start, 2 pause, 3 resume, 4 cancel. All four share the private operation
     * method.
     */
    protected VdaGrpInfo start(RaidGroup group, RaidOperation.Type operation) throws IOException, ExternalModificationException {
        return operation(group, operation, (byte)1);
    }

    protected VdaGrpInfo pause(RaidGroup group, RaidOperation.Type operation) throws IOException, ExternalModificationException {
        return operation(group, operation, (byte)2);
    }

    protected VdaGrpInfo resume(RaidGroup group, RaidOperation.Type operation) throws IOException, ExternalModificationException {
        return operation(group, operation, (byte)3);
    }

    protected VdaGrpInfo cancel(RaidGroup group, RaidOperation.Type operation) throws IOException, ExternalModificationException {
        return operation(group, operation, (byte)4);
    }

    private VdaGrpInfo operation(RaidGroup group, RaidOperation.Type operation, byte ctrl) throws IOException, ExternalModificationException {
        caps.checkSupported(Capability.OP_CTRL);

        int ver = caps.getLatestGrpInfoVersion();
        // The operation type travels in the rebuild-type field, together with the control code.
        byte func = (ver != 0) ? VDAMGT_GRP_OPERATION2 : VDAMGT_GRP_OPERATION;

        IoctlMgtCmd cmd = IoctlMgtCmd.newGrpInfoCmd(func, ver, scanGen);
        VdaGrpInfo grpInfo = cmd.asGrpInfo();
        grpInfo.setName(group.getName());
        grpInfo.setRebuildType(operation);
        grpInfo.setOpCtrl(ctrl);
        return sendCommand(cmd).asGrpInfo();
    }


    protected void rgHaltRebuild(RaidGroup group) throws IOException {
        // The text-only group commands below quote the group name. An ERROR reply becomes an
        // IOException carrying the firmware message.
        sendCheckedAsciiCommand("RGHaltRebuild \"" + group.getName() + '"');
    }


    protected void rgResumeRebuild(RaidGroup group) throws IOException {
        sendCheckedAsciiCommand("RGResumeRebuild \"" + group.getName() + '"');
    }


    protected void rgHaltConversion(RaidGroup group) throws IOException {
        sendCheckedAsciiCommand("RGHaltConversion \"" + group.getName() + '"');
    }


    protected void rgResumeConversion(RaidGroup group) throws IOException {
        sendCheckedAsciiCommand("RGResumeConversion \"" + group.getName() + '"');
    }


    protected void rgErase(RaidGroup group) throws IOException {
        sendCheckedAsciiCommand("RGErase \"" + group.getName() + '"');
    }


    protected void rgHaltErase(RaidGroup group) throws IOException {
        sendCheckedAsciiCommand("RGHaltErase \"" + group.getName() + '"');
    }


    protected void rgResumeErase(RaidGroup group) throws IOException {
        sendCheckedAsciiCommand("RGResumeErase \"" + group.getName() + '"');
    }


    protected void rgHaltWritePattern(RaidGroup group) throws IOException {
        sendCheckedAsciiCommand("RGHaltWritePattern \"" + group.getName() + '"');
    }


    protected void rgResumeWritePattern(RaidGroup group) throws IOException {
      sendCheckedAsciiCommand("RGResumeWritePattern \"" + group.getName() + '"');
    }


    protected void rgHaltInitialization(RaidGroup group) throws IOException {
        sendCheckedAsciiCommand("RGHaltInitialization \"" + group.getName() + '"');
    }


    protected void rgResumeIntialization(RaidGroup group) throws IOException {
        sendCheckedAsciiCommand("RGResumeInitialization \"" + group.getName() + '"');
    }


    private VdaGrpInfo packMembers(VdaGrpInfo grp, Collection<BlockDevice> devs) {
        // Members are set from getDeviceList, so devices whose ID is -1 are left out of the group
        // buffer.
        grp.setMembers(getDeviceList(devs));
        return grp;
    }


    private static short[] getDeviceList(Collection<? extends Device> devs) {
        // IDs of -1 are dropped and the rest are truncated to 16 bits, so devices with IDs 3, -1,
        // 7 give {3, 7}. An empty collection gives an empty array.
        List<Short> devlist = new ArrayList<Short>(devs.size());
        for(Device dev : devs) {
            int id = dev.getDeviceID();
            if(id != -1)
                devlist.add((short)id);
        }

        short[] devices = new short[devlist.size()];
        int i = 0;
        for(int id : devlist)
            devices[i++] = (short)id;
        return devices;
    }


    private void checkNewMembers(VdaGrpInfo grpInfo) throws ExternalModificationException {
        //Force groups to be rescanned if new devices are detected.
        if(grpInfo.hasNewMembers()) {
            // Clearing scanGen makes the next device enumeration rescan before it reports
            // anything.
            scanGen = -1;
            final String msg = "New disks have been detected that belong to \"" + grpInfo.getName() + '"';
            throw new ExternalModificationException(msg);
        }
    }


    protected void saveConfiguration() throws IOException {
        // Has no payload. It is retried up to three extra times while the status is -123.
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_CFG_SAVE, (Class)null, scanGen);
        sendStatelessCommand(cmd, 3);
    }


    protected VdaPartInfo[] getAllPartitionInfo(RaidGroup group) throws IOException {
        List<VdaPartInfo> pis = new ArrayList<VdaPartInfo>();
        // The same command is executed again with its part number raised in place.
        // getPartitionInfo(cmd) copies out each entry, and the loop stops when it returns null at
        // status -104.
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_PART_INFO, new VdaPartInfo(group.getName()), scanGen);

        spi.lock(cmd.getCapacity());
        try {
            VdaPartInfo partInfo = cmd.asPartInfo();
            for(VdaPartInfo pi=getPartitionInfo(cmd); pi != null; pi=getPartitionInfo(cmd)) {
                pis.add(pi);
                partInfo.setPartNo(partInfo.getPartNo()+1);
            }

            return pis.toArray(new VdaPartInfo[pis.size()]);
        }
        finally {
            spi.unlock();
        }
    }


    protected VdaPartInfo getPartitionInfo(Partition partition) throws IOException {
        // Holds the provider lock because the shared helper requires it. A missing partition
        // returns null instead of throwing.
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_PART_INFO, VdaPartInfo.class, scanGen);
        VdaPartInfo pi = cmd.asPartInfo();
        pi.setGroupName(partition.getGroup().getName());
        pi.setPartNo(partition.getIndex());

        spi.lock(cmd.getCapacity());
        try {
            return getPartitionInfo(cmd);
        }
        finally {
            spi.unlock();
        }
    }


    protected void map(Partition partition, int target, int lun) throws IOException {
        // Target ID and LUN are written as given, with no range check here.
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_PART_MAP, VdaPartInfo.class, scanGen);
        VdaPartInfo pi = cmd.asPartInfo();
        pi.setGroupName(partition.getGroup().getName());
        pi.setPartNo(partition.getIndex());
        pi.setTargetId(target);
        pi.setLun(lun);
        sendStatelessCommand(cmd, 3);
    }


    protected void unmap(Partition partition) throws IOException {
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_PART_UNMAP, VdaPartInfo.class, scanGen);
        VdaPartInfo pi = cmd.asPartInfo();
        pi.setGroupName(partition.getGroup().getName());
        pi.setPartNo(partition.getIndex());
        sendStatelessCommand(cmd, 3);
    }


    protected void autoMap(String group) throws IOException {
        int ver = caps.getLatestGrpInfoVersion();
        boolean grpMap = (group != null && ver >= 1);
        IoctlMgtCmd cmd;

        if(grpMap) {
            cmd = IoctlMgtCmd.newGrpInfoCmd(VDAMGT_GRP_AUTOMAP, ver, scanGen);
            cmd.asGrpInfo().setName(group);
        }
        else
            cmd = new IoctlMgtCmd(VDAMGT_PART_AUTOMAP, (Class)null, scanGen);

        sendStatelessCommand(cmd, 3);

        if(!grpMap)
            saveConfiguration();
    }


    protected void splitPartition(Partition partition, long size) throws IOException {
        // The size is converted from bytes to blocks by integer division, so 1,000,000 bytes with
        // 512-byte blocks sends 1953 blocks and drops the remainder.
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_PART_SPLIT, VdaPartInfo.class, scanGen);
        VdaPartInfo pi = cmd.asPartInfo();
        pi.setGroupName(partition.getGroup().getName());
        pi.setPartNo(partition.getIndex());
        pi.setPartSize(size / partition.getBlockSize().longValue());
        sendStatelessCommand(cmd, 3);
    }


    protected void splitPartition(Partition partition, int count) throws IOException
    {
        // The count must be from 2 to 128. The text command takes the quoted group, the partition
        // index and the count, for example PartitionSplit "g" 0 4.
        if((count < 2) || (count > 128))
            throw new IllegalArgumentException("Unsupported partition count: " + count);

        String group = partition.getGroup().getName();
        int partIdx = partition.getIndex();
        StringBuilder str = new StringBuilder(100);
        str.append("PartitionSplit \"").append(group).append("\" ").append(partIdx);
        str.append(" ").append(count);
        sendCheckedAsciiCommand(str.toString());
    }


    protected VdaPartInfo mergePartition(Partition partition) throws IOException {
        // Returns the view of the sent buffer, which holds whatever the reply wrote into it.
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_PART_MERGE, VdaPartInfo.class, scanGen);
        VdaPartInfo pi = cmd.asPartInfo();
        pi.setGroupName(partition.getGroup().getName());
        pi.setPartNo(partition.getIndex());
        sendStatelessCommand(cmd, 3);
        return pi;
    }


    protected void removeAllHotSpares() throws IOException {
        // Removes every hot spare through the text channel. An ERROR reply becomes an IOException.
        sendCheckedAsciiCommand("HSRemove All");
    }


    protected void addHotSpares(String group, Set<BlockDevice> devs) throws IOException, ExternalModificationException {
        // A null group adds global spares. A named group needs LOCAL_HOTSPARE and uses the local
        // add function, with the name written into the buffer.
        if(group != null)
            caps.checkSupported(Capability.LOCAL_HOTSPARE);

        byte func = (group == null) ? VDAMGT_SPARE_ADD : VDAMGT_LOCAL_SPARE_ADD;
        IoctlMgtCmd cmd = new IoctlMgtCmd(func, VdaGrpInfo.class, scanGen);
        VdaGrpInfo grp = cmd.asGrpInfo();
        packMembers(grp, devs);

        if(group != null)
            grp.setName(group);

        sendCommand(cmd);
    }


    protected void removeHotSpares(Set<BlockDevice> devs) throws IOException, ExternalModificationException {
        // Devices are packed like group members, so IDs of -1 are skipped.
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_SPARE_REMOVE, VdaGrpInfo.class, scanGen);
        packMembers(cmd.asGrpInfo(), devs);
        sendCommand(cmd);
    }


    protected VdaScheduleInfo[] getScheduledTasks() throws IOException, ExternalModificationException {
        // The first request is sent without setting an ID. Each later request asks for the last
        // reply's ID plus one, and a reply with ID 0 ends the list. Every task keeps its own
        // command buffer.
        List<VdaScheduleInfo> sis = new ArrayList<VdaScheduleInfo>();
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_SCHEDULE_INFO, VdaScheduleInfo.class, scanGen);

        spi.lock(cmd.getCapacity());
        try {
            VdaScheduleInfo schedInfo = sendCommand(cmd).asScheduleInfo();
            while(schedInfo.getID() != 0) {
                sis.add(schedInfo);
                cmd = new IoctlMgtCmd(VDAMGT_SCHEDULE_INFO, VdaScheduleInfo.class, scanGen);
                schedInfo = cmd.asScheduleInfo().setID(schedInfo.getID()+1);
                sendCommand(cmd);
            }

            return sis.toArray(new VdaScheduleInfo[sis.size()]);
        }
        finally {
            spi.unlock();
        }
    }


    protected void verifyScheduleDate(ScheduledTime time) throws VdaException {
        // localCal starts at the current moment in the task's time zone. Daily tasks may be at
        // most one day ahead and every other frequency at most seven days, so a weekly task eight
        // days out is rejected.
        Calendar cal = time.getTime();
        Calendar localCal = new GregorianCalendar(cal.getTimeZone());
        ScheduledTime.Frequency freq = time.getFrequency();

        // Any nonzero recurrence count is rejected, so createScheduleTaskCmd only ever sends 0 for
        // it.
        if(time.getRecurrences() != 0)
            throw new VdaException("Specifying the recurrence count is not supported by this version of firmware");

        if(freq == ScheduledTime.Frequency.DAILY) {
            localCal.add(Calendar.DATE, 1);
            if(cal.after(localCal))
                throw new VdaException("Daily tasks cannot be scheduled more than a day in advance");
        }
        else {
            localCal.add(Calendar.DATE, 7);
            if(cal.after(localCal)) {
              String msg;
              if(freq == ScheduledTime.Frequency.ONCE)
                msg = "One time tasks cannot be scheduled more than a week in advance";
              else if(freq == ScheduledTime.Frequency.WEEKLY)
                msg = "Weekly tasks cannot be scheduled more than a week in advance";
              else msg = "This task cannot be scheduled more than a week in advance";
              throw new VdaException(msg);
            }
        }
    }


    protected VdaScheduleInfo schedule(ScheduledTime time, MediaScanTask task) throws IOException, ExternalModificationException {
        // Validates the date, builds the event and sends it. The returned view carries the ID the
        // firmware assigned.
        IoctlMgtCmd cmd = createScheduleTaskCmd(time);
        scheduleMediaScan(cmd, task);
        return cmd.asScheduleInfo();
    }


    protected void cancelScheduledTask(int id) throws IOException, ExternalModificationException {
        // Operation 2 removes the task with this ID, while createScheduleTaskCmd uses operation 1
        // to add one.
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_SCHEDULE_EVENT, VdaScheduleInfo.class, scanGen);
        VdaScheduleInfo si = cmd.asScheduleInfo();
        si.setOperation((byte)2).setID(id);
        sendCommand(cmd);
    }


    private IoctlMgtCmd createScheduleTaskCmd(ScheduledTime time) throws VdaException {
        // Hour and minute come from the calendar in its own time zone. Daily tasks send day 0;
        // others send Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday 7. ID 0 is sent, and
        // schedule(cmd) treats a reply still carrying 0 as an error.
        verifyScheduleDate(time);

        Calendar cal = time.getTime();
        ScheduledTime.Frequency freq = time.getFrequency();
        IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_SCHEDULE_EVENT, VdaScheduleInfo.class, scanGen);
        VdaScheduleInfo si = cmd.asScheduleInfo();
        si.setScheduleType(freq);
        si.setOperation((byte)1);
        si.setHour((byte)cal.get(Calendar.HOUR_OF_DAY));
        si.setMinute((byte)cal.get(Calendar.MINUTE));
        if(freq == ScheduledTime.Frequency.DAILY)
            si.setDay((byte)0);
        else
            si.setDay((byte)cal.get(Calendar.DAY_OF_WEEK));
        si.setRecurrences((byte)time.getRecurrences());
        si.setID(0);
        return cmd;
    }

    private VdaScheduleInfo schedule(IoctlMgtCmd cmd) throws IOException, ExternalModificationException {
        try {
            sendCommand(cmd);
        }
        catch(VdaException e) {
            // Status -118 is given a clearer message but keeps its code. Other failures are
            // rethrown unchanged.
            if(e.getCode() == -118)
                throw new VdaException("The scheduling limit for this group has been exceeded", e.getCode());
            throw e;
        }

        VdaScheduleInfo si = cmd.asScheduleInfo();
        if(si.getID() == 0)
            throw new VdaException("Internal scheduling error");
        return si;
    }

    private void scheduleMediaScan(IoctlMgtCmd cmd, MediaScanTask task) throws IOException, ExternalModificationException {
        // The three scan types map to event types 1, 2 and 3. Any other type is rejected before a
        // command is sent.
        VdaScheduleInfo si = cmd.asScheduleInfo();
        MediaScanTask.Type type = task.getScanType();
        if(type == MediaScanTask.Type.NO_PARITY)
          si.setEventType((byte)1);
        else if(type == MediaScanTask.Type.PARITY_SCAN)
          si.setEventType((byte)2);
        else if(type == MediaScanTask.Type.PARITY_FIX)
          si.setEventType((byte)3);
        else
          throw new VdaException("Unrecognized scan type: " + type);

        si.setGroupName(task.getGroupName());
        schedule(cmd);
    }


    protected VdaNvCacheInfo getNvCacheInfo() throws IOException {
        // Retried up to five extra times on a generation mismatch, like the other read-only
        // adapter queries.
        IoctlMgtCmd request = new IoctlMgtCmd(VDAMGT_NVCACHE_INFO, VdaNvCacheInfo.class, scanGen);
        return sendStatelessCommand(request, 5).asNvCacheInfo();
    }


    protected void activateBuzzer(int duration) throws IOException {
        // Turns the buzzer on for the given duration. No call here turns it off.
        IoctlMgtCmd request = new IoctlMgtCmd(VDAMGT_BUZZER_SET, VdaBuzzerInfo.class, scanGen);
        VdaBuzzerInfo buzzer = request.asBuzzerInfo();
        buzzer.setActivated(true).setDuration(duration);
        sendStatelessCommand(request, 5);
    }


    private VdaPartInfo getPartitionInfo(IoctlMgtCmd cmd) throws IOException {
        // Must be called with the provider lock held. Generation errors are retried with the same
        // command, five executions in total, and scanGen is not updated. -104 yields null and
        // success yields a copy so cmd can be reused. Any other status, or five generation errors,
        // throws with that status.
        assert spi.isLocked();
        byte status = 0;

        for(int err=0; err<5; err++) {
            status = spi.execute(cmd);
            if(isExternalModError(status)) continue;
            if(status == -104) return null;
            if(status == 0) return cmd.copyPartInfo();
            break;
        }

        throw new VdaException(status);
    }

    private IoctlMgtCmd sendCommand(IoctlMgtCmd request) throws IOException, ExternalModificationException {
        // -123 updates scanGen from the reply before raising. Both -123 and -124 then reach the
        // caller as ExternalModificationException.
        byte status = spi.execute(request);
        if(status != 0) {
            if(status == -123)
                scanGen = request.getScanGen();
            throw raisedException(status);
        }

        return request;
    }


    private IoctlMgtCmd sendStatelessCommand(IoctlMgtCmd request, int retries) throws IOException {
        // Starting at -123 makes the loop run at least once, and it repeats only while the
        // firmware keeps answering -123, up to retries plus one executions; retries of 3 gives at
        // most four. scanGen is never updated, and any final failure is a plain VdaException.
        byte status = -123;
        for(int errCount=0; status==-123 && errCount<=retries; errCount++) {
            status = spi.execute(request);
        }

        if(status != 0)
            throw raisedException2(status);

        return request;
    }


    private static String sendAsciiCommand(VdaProvider spi, String cmd) throws IOException {
        IoctlCliCmd ioctl = new IoctlCliCmd(cmd);

        byte status = spi.execute(ioctl);
        // Status 6 still carries partial output. A truncation notice and the Ready. prompt are
        // appended so the text ends like a complete reply.
        if(status == 6) {
            String result = ioctl.getResult();
            StringBuilder sb = new StringBuilder(result.length() + 100);
            sb.append(result).append("\r\n\r\n  *** Output truncated ***\r\n\r\nReady.");
            return sb.toString();
        }

        if(status != 0)
            throw new VdaException(status);

        return ioctl.getResult();
    }

    String sendCheckedAsciiCommand(String cmd) throws IOException {
        String response = sendAsciiCommand(spi, cmd);
        // The message is the text after the five-letter ERROR prefix, up to the last Ready.
        // prompt, then trimmed; "ERROR: bad name\r\nReady." gives ": bad name".
        if(response.startsWith("ERROR")) {
            String str;
            int end = response.lastIndexOf("Ready.");
            if(end != -1)
                str = response.substring(5, end).trim();
            else
                str = response.substring(5).trim();
            throw new IOException(str);
        }
        return response;
    }

    private VdaDevInfo[] enumDevInfo(byte func) throws IOException, ExternalModificationException {
        // Uses the version 0 layout, which the passthru enumeration needs.
        return enumDevInfo(func, 0);
    }

    private VdaDevInfo[] enumDevInfo(byte func, int diVersion) throws IOException, ExternalModificationException {
        // An invalid generation triggers a scan first. The loop stops at the first nonzero status;
        // -124 clears scanGen and -123 adopts the reply's generation before it exits, and -127 is
        // the normal end.
        if(scanGen == -1)
            deviceScan();

        byte status = 0;
        List<VdaDevInfo> devices = new ArrayList<VdaDevInfo>(32);

        spi.lock(272 + VdaDevInfo2.getSize(diVersion));
        try {
            for(short devIdx=0; status == 0; ){
                IoctlMgtCmd request = IoctlMgtCmd.newDevInfoCmd(func, diVersion, scanGen);
                request.setDevIndex(devIdx);
                status = spi.execute(request);
                if(status == 0) {
                    devices.add(request.asDevInfo());
                    // The next index follows the index the firmware echoed back, so gaps in device
                    // numbering are skipped.
                    devIdx = (short)(request.getDevIndex() + 1);
                }
                else if(status == -124) {
                    System.err.println("-->> device lost during scan..");
                    scanGen = -1;
                }
                else if(status == -123) {
                    System.err.println("**** scan generation difference..");
                    scanGen = request.getScanGen();
                    System.err.printf("-->> Setting scan gen to %d%n", scanGen);
                }
            }
        }
        finally {
            spi.unlock();
        }

        // the enumeration ends when the firmware reports an invalid device index
        if(status != -127)
            throw raisedException(status);

        // The array's runtime type follows the version, VdaDevInfo2[] for version 1 and up, so
        // every stored element must be of that type.
        final VdaDevInfo[] dis = (diVersion >= 1) ? new VdaDevInfo2[devices.size()]
                                                  : new VdaDevInfo[devices.size()];
        return devices.toArray(dis);
    }


    private VdaException raisedException(byte status) throws ExternalModificationException {
        // -124 and -123 are thrown here as ExternalModificationException. Other statuses are
        // returned for the caller to throw.
        if(isExternalModError(status))
            throw new ExternalModificationException(VdaException.getMessage(status));
        return raisedException2(status);
    }


    private static boolean isExternalModError(byte status) {
        return (status == -124) || (status == -123);
    }


    private VdaException raisedException2(byte status) {
        // Status -4 triggers a last-error query. A non-empty message replaces the numeric status,
        // with its leading ERROR and the following character dropped. If the query fails or
        // returns nothing, the numeric status is used.
        if(status == -4) {
            IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_LAST_ERR, VdaErrInfo.class, scanGen);
            try {
                byte tmp = spi.execute(cmd);
                if(tmp != 0)
                    new VdaException(tmp).printStackTrace();
                else {
                    String msg = cmd.asErrInfo().getString();
                    if(msg.length() != 0) {
                        if(msg.startsWith("ERROR"))
                            msg = msg.substring(6).trim();
                        return new VdaException(msg);
                    }
                }
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return new VdaException(status);
    }


    private IoctlMgtCmd createDevInfoCmd(int diVersion) {
        // Version 0 needs the original info function; any later version uses INFO2 at that
        // version.
        if(diVersion >= 1)
            return IoctlMgtCmd.newDevInfoCmd(VDAMGT_DEV_INFO2, diVersion, scanGen);
        return IoctlMgtCmd.newDevInfoCmd(VDAMGT_DEV_INFO, 0, scanGen);
    }

    private IoctlMgtCmd createVdaDevInfo2Cmd(byte func) {
        // The version is raised to at least 1 because the by-address lookup only exists in the
        // INFO2 layout.
        int diVersion = Math.max(1, getLatestDevInfoVersion());
        return IoctlMgtCmd.newDevInfoCmd(func, diVersion, scanGen);
    }

    private int getLatestDevInfoVersion() {
        return caps.getLatestDevInfoVersion();
    }


    private static RaidOperation.Type toOpType(RaidGroup.Initialization init) {
        // Null passes through as null. Any initialization other than ADVANCED or EXPRESS raises
        // IllegalArgumentException.
        if(init == null)
            return null;
        if(init == RaidGroup.Initialization.ADVANCED)
            return RaidOperation.Type.INIT_ADVANCED;
        if(init == RaidGroup.Initialization.EXPRESS)
            return RaidOperation.Type.INIT_EXPRESS;
        throw new IllegalArgumentException();
    }

}
