/*
 * Drives the RAID manager of an ExpressSasRaid adapter on the agent an AgentFixture runs; all
 * tests share one connection, one driver and one RaidManager. A test may take drives, build
 * groups, add spares or pull disks with agent control commands. clean runs after each test to
 * insert all eight disks again, probe, delete every group and remove every spare, so the next test
 * starts with eight unallocated drives. free picks the lowest-numbered unallocated drives, create
 * repeats the create wizard's steps, and op reads a group's running operation after a fresh probe.
 * Many checks read a group or drive object again after a call without probing, so they rely on the
 * manager updating the objects it handed out.
 */
package com.pelravex.hba.vda;

import static org.junit.Assert.*;

import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.CapacityPartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.CountPartitionCommand;
import com.pelravex.service.health.DeviceHealthCallback;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.health.HealthProfile;
import com.pelravex.service.health.MonitoringDisabledException;
import com.pelravex.system.EventDispatcher;
import com.pelravex.system.Host;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;
import com.pelravex.system.remote.AgentFixture;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.EnclosableDevice;
import com.pelravex.vda.EnclosureDevice;
import com.pelravex.vda.LocalHotSpare;
import com.pelravex.vda.ModifiedGeometryBuilder;
import com.pelravex.vda.NewGeometryBuilder;
import com.pelravex.vda.Partition;
import com.pelravex.vda.PassthruUsage;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.vda.Unallocated;
import com.pelravex.vda.sensor.CacheAssureSupport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The RAID tab, RAID CLI and Tasks jobs of the GUI against the stand-in agent, through the adapter's RAID manager. */
public class AgentRaidJobsTest {

    private static AgentFixture fixture;
    private static Host host;
    private static ExpressSasRaid driver;
    private static RaidManager raid;

    @BeforeClass
    public static void start() throws Exception {
        fixture = new AgentFixture();
        host = fixture.connect();
        // Asks the fixture for drivers until one is an ExpressSasRaid; there is no limit, so start
        // keeps waiting for as long as the fixture returns other drivers.
        while (driver == null) {
            Object d = fixture.driver();
            driver = d instanceof ExpressSasRaid ? (ExpressSasRaid) d : null;
        }
        raid = driver.getRaidManager();
        raid.probe();
    }

    @AfterClass
    public static void stop() throws Exception {
        host.disconnect();
        fixture.stop();
    }

    /** Every disk back, no groups, no spares. */
    @After
    public void clean() throws Exception {
        // Disks 0 to 7 are inserted whether or not a test pulled them, and the probe that follows
        // lets the manager see them before groups are deleted.
        for (int i = 0; i < 8; i++)
            fixture.agent.control("insert " + i);
        raid.probe();
        // Iterates over a copy, so deleteGroup can change the manager's list without disturbing
        // the loop.
        for (RaidGroup g : new ArrayList<RaidGroup>(raid.getRaidGroups()))
            raid.deleteGroup(g);
        raid.removeAllHotSpares();
    }

    /** The first n unallocated drives. */
    private static List<BlockDevice> free(int n) {
        // Only drives whose usage is Unallocated count, sorted by device ID so the same drives are
        // picked each time; subList throws IndexOutOfBoundsException when fewer than n are free.
        List<BlockDevice> all = new ArrayList<BlockDevice>();
        for (Object d : raid.getDeviceManager().getDevices())
            if (((BlockDevice) d).getUsage() instanceof Unallocated)
                all.add((BlockDevice) d);
        Collections.sort(all, new Comparator<BlockDevice>() {
            public int compare(BlockDevice a, BlockDevice b) { return a.getDeviceID() - b.getDeviceID(); }
        });
        return all.subList(0, n);
    }

    /** As the create wizard does it: a geometry from the builder, then the group with features and initialization. */
    private static RaidGroup create(String name, RaidGroup.Type type, int drives, RaidGroup.Initialization init) throws Exception {
        // The mirror count is the minimum the builder allows for the type, the members are the
        // lowest-numbered free drives, and the arguments carry the type's default feature set and
        // init, which the tests often pass as null.
        NewGeometryBuilder gb = raid.newGeometryBuilder(false);
        gb.setType(type);
        gb.setMirrorCount(gb.getMinMirrorCount());
        for (BlockDevice d : free(drives))
            gb.addMemberDevice(d);
        Map<RaidManager.Argument, Object> args = new EnumMap<RaidManager.Argument, Object>(RaidManager.Argument.class);
        args.put(RaidManager.Argument.FEATURE_SET, raid.getParameters().getDefaults().getDefaultFeatures(type));
        args.put(RaidManager.Argument.INITIALIZATION, init);
        return raid.createGroup(name, gb.toGeometry(), args);
    }

    private static RaidOperation op(RaidGroup g) throws Exception {
        // Probes first and looks the group up again by name, so the operation reflects the
        // adapter's current state rather than g as it was.
        raid.probe();
        return raid.getRaidGroup(g.getName()).getAttributes().getOperation();
    }

    @Test
    public void groupIsCreatedWithItsPropertiesAndFeatures() throws Exception {
        // All eight drives start free and each reports the HEALTH feature before any group exists.
        assertEquals(8, free(8).size());
        assertTrue(free(1).get(0).getAttributes().getEnabledFeatures().contains(com.pelravex.vda.Device.Feature.HEALTH));
        RaidGroup g = create("g5", RaidGroup.Type.RAID5, 3, null);
        RaidGroup.Attributes a = g.getAttributes();
        assertEquals(RaidGroup.Status.ONLINE, a.getStatus());
        assertEquals(3, g.getMembers().size());
        // Each member gives 2000398934016 less 0x3000000 bytes, rounded down to a multiple of
        // 131072: 2000398934016 - 50331648 = 2000348602368, which rounds to 2000348512256. Three
        // RAID5 members hold two of those, 4000697024512 bytes.
        assertEquals(2 * ((2000398934016L - 0x3000000) / 131072 * 131072), a.getCapacity().longValue());
        assertTrue(g.getMembers().get(0).getDevice().getUsage() instanceof RaidMember);
        raid.setFeatures(g, Collections.singleton(RaidGroup.Feature.SPEED_READ), Collections.<RaidManager.Argument, Object>emptyMap());
        assertTrue(g.getAttributes().getEnabledFeatures().contains(RaidGroup.Feature.SPEED_READ));
    }

    @Test
    public void wizardAndAdapterRefuseTooFewDrives() throws Exception {
        try {
            // The builder refuses two drives for RAID5 before anything is sent. The second case
            // skips the builder and calls the adapter's CLI directly with three drives for RAID6,
            // so the refusal message comes from the adapter.
            create("few", RaidGroup.Type.RAID5, 2, null);
            fail();
        } catch (RaidGeometryException e) {
        }
        // the adapter checks it as well
        VdaGrpInfo2 g = new VdaGrpInfo2("few");
        g.setType(RaidGroup.Type.RAID6);
        try {
            ((BinaryCLIImpl) driver.getCli()).create(g, new java.util.HashSet<BlockDevice>(free(3)),
                                                     Collections.<RaidManager.Argument, Object>emptyMap());
            fail();
        } catch (VdaException e) {
            assertEquals("RAID6 needs at least 4 drives, 3 were given", e.getMessage());
        }
    }

    @Test
    public void groupIsSplitByCapacityAndByCountAndMapped() throws Exception {
        RaidGroup g = create("parts", RaidGroup.Type.RAID0, 2, null);
        long size = g.getAttributes().getCapacity().longValue();
        // Partition 0 is cut at half the group, then partition 1 is split by count into three,
        // giving 1 + 3 = 4 partitions; autoMap then gives each one the target equal to its index.
        new CapacityPartitionCommand(0, size / 2).execute(g);
        new CountPartitionCommand(1, 3).execute(g);
        raid.autoMap("parts");
        List<? extends Partition> parts = raid.getRaidGroup("parts").getPartitions();
        assertEquals(4, parts.size());
        assertEquals(size / 2, parts.get(0).getCapacity().longValue());
        for (int i = 0; i < 4; i++)
            assertEquals(i, parts.get(i).getLun().getTarget());
    }

    @Test
    public void expressSetupBuildsAMappedDvraidWithAHotSpare() throws Exception {
        // DVRAID_HS yields a group named DVRAID of type DVRAID with seven members, plus one hot
        // spare. After the group is deleted, at least seven drives are free again.
        raid.expressSetup(RaidGroup.Type.DVRAID_HS);
        RaidGroup g = raid.getRaidGroup("DVRAID");
        assertEquals(RaidGroup.Type.DVRAID, g.getAttributes().getType());
        assertEquals(7, g.getMembers().size());
        assertEquals(1, raid.getHotSpares().size());
        assertNotNull(g.getPartitions().get(0).getLun());
        raid.deleteGroup(g);
        assertNull(raid.getRaidGroup("DVRAID"));
        assertEquals(7, free(7).size());
    }

    @Test
    public void groupsAreExpandedAndMigrated() throws Exception {
        RaidGroup g = create("grow", RaidGroup.Type.RAID0, 2, null);
        long size = g.getAttributes().getCapacity().longValue();
        ModifiedGeometryBuilder gb = raid.newGeometryBuilder(g);
        gb.addMemberDevice(free(1).get(0));
        // Adding one drive to a two-drive RAID0 gives 3/2 of the old capacity while a CONVERT
        // operation runs, and g shows the new member count without a fresh lookup.
        raid.addCapacity(g, gb.toGeometry(), Collections.<RaidManager.Argument, Object>emptyMap());
        raid.autoMap("grow");
        assertEquals(3, g.getMembers().size());
        assertEquals(size * 3 / 2, g.getAttributes().getCapacity().longValue());
        assertEquals(RaidOperation.Type.CONVERT, g.getAttributes().getOperation().getType());
        assertEquals(2, g.getPartitions().size());

        RaidGroup m = create("mirror", RaidGroup.Type.RAID1, 2, null);
        // RAID1 may only migrate to RAID10. free(2) takes two of the three drives left after
        // grow's three and mirror's two, which gives four members.
        assertEquals(Collections.singleton(RaidGroup.Type.RAID10), raid.getParameters().getMigrationPaths(m));
        gb = raid.newGeometryBuilder(m);
        gb.setType(RaidGroup.Type.RAID10);
        gb.setMirrorCount(gb.getMinMirrorCount());
        for (BlockDevice d : free(2))
            gb.addMemberDevice(d);
        raid.migrate(m, gb.toGeometry(), Collections.<RaidManager.Argument, Object>emptyMap());
        assertEquals(RaidGroup.Type.RAID10, m.getAttributes().getType());
        assertEquals(4, m.getMembers().size());
    }

    @Test
    public void hotSparesAreAddedAndRemoved() throws Exception {
        RaidGroup g = create("spared", RaidGroup.Type.RAID1, 2, null);
        List<BlockDevice> d = free(2);
        // A null group adds a spare tied to no group, and the second spare is local to spared.
        // Removing the first returns it to Unallocated at once, but probe is needed before the
        // manager's spares are counted.
        raid.addHotSpares(null, Collections.singleton(d.get(0)));
        raid.addHotSpares(g, Collections.singleton(d.get(1)));
        raid.probe();
        assertEquals(2, raid.getHotSpares().size());
        assertEquals("spared", ((LocalHotSpare) d.get(1).getUsage()).getGroupName());
        raid.removeHotSpares(Collections.singleton(d.get(0)));
        assertTrue(d.get(0).getUsage() instanceof Unallocated);
        raid.removeAllHotSpares();
        raid.probe();
        assertTrue(raid.getHotSpares().isEmpty());
    }

    @Test
    public void mediaScanOfAGroupAndOfADriveIsReportedAndCancelled() throws Exception {
        RaidGroup g = create("scan", RaidGroup.Type.RAID5, 3, null);
        raid.startOp(g, RaidOperation.Type.SECTOR_SCAN);
        // The 1.5-second wait lets the progress pass 0; the scan also shows on each member drive,
        // and cancelOp clears the group's operation.
        Thread.sleep(1500);
        RaidOperation op = op(g);
        assertEquals(RaidOperation.Type.SECTOR_SCAN, op.getType());
        assertTrue(op.getProgress() > 0);
        assertTrue(op.getActions().contains(RaidOperation.Action.CANCEL));
        assertNotNull(g.getMembers().get(0).getDevice().getAttributes().getSectorScanData().getOperation());
        raid.cancelOp(g, RaidOperation.Type.SECTOR_SCAN);
        assertNull(g.getAttributes().getOperation());

        // The same scan on a single unallocated drive goes through the DeviceManager and shows in
        // that drive's sector-scan data.
        BlockDevice d = free(1).get(0);
        raid.getDeviceManager().startOp(d, DeviceManager.Operation.SECTOR_SCAN);
        assertEquals(RaidOperation.Type.SECTOR_SCAN, d.getAttributes().getSectorScanData().getOperation().getType());
        raid.getDeviceManager().cancelOp(d, DeviceManager.Operation.SECTOR_SCAN);
        assertNull(d.getAttributes().getSectorScanData().getOperation());
    }

    @Test
    public void busyGroupRefusesAnotherOperation() throws Exception {
        // ADVANCED initialization leaves an INIT_ADVANCED operation running, so a second operation
        // is refused; only the low byte of the error code is compared, 0xA1.
        RaidGroup g = create("busy", RaidGroup.Type.RAID5, 3, RaidGroup.Initialization.ADVANCED);
        assertEquals(RaidOperation.Type.INIT_ADVANCED, g.getAttributes().getOperation().getType());
        try {
            raid.startOp(g, RaidOperation.Type.SECTOR_SCAN);
            fail();
        } catch (VdaException e) {
            assertEquals(0xA1, e.getCode() & 0xff);
        }
    }

    @Test
    public void degradedGroupIsRebuiltPausedResumedAndAMemberReplaced() throws Exception {
        RaidGroup g = create("rebuild", RaidGroup.Type.RAID1, 2, null);
        // The second member's disk is pulled through an agent control command; after probe the
        // group is DEGRADED and that member is UNAVAILABLE.
        int disk = g.getMembers().get(1).getDevice().getDeviceID();
        fixture.agent.control("pull " + disk);
        raid.probe();
        assertEquals(RaidGroup.Status.DEGRADED, g.getAttributes().getStatus());
        assertEquals(RaidMember.Status.UNAVAILABLE, g.getMembers().get(1).getStatus());
        // as dragging an unallocated drive onto the member
        raid.rebuild(g.getMembers().get(1), free(1).get(0));
        assertEquals(RaidOperation.Type.REBUILD, g.getAttributes().getOperation().getType());
        raid.haltOp(g, RaidOperation.Type.REBUILD);
        assertEquals(RaidOperation.State.HALTED, g.getAttributes().getOperation().getState());
        raid.resumeOp(g, RaidOperation.Type.REBUILD);
        assertEquals(RaidOperation.State.OK, g.getAttributes().getOperation().getState());
    }

    @Test
    public void staleMemberIsRebuiltAndAnOfflineGroupRecovered() throws Exception {
        RaidGroup g = create("stale", RaidGroup.Type.RAID1, 2, null);
        RaidGroup o = create("offline", RaidGroup.Type.RAID0, 2, null);
        int a = g.getMembers().get(0).getDevice().getDeviceID(), b = o.getMembers().get(0).getDevice().getDeviceID();
        // Pulling one member of each group leaves the RAID0 OFFLINE, and basic recovery is refused
        // while a member is missing. Once both disks are back, the RAID1 member returns DEGRADED,
        // rebuild(g) without a target starts a REBUILD, and recovery brings the RAID0 ONLINE.
        fixture.agent.control("pull " + a);
        fixture.agent.control("pull " + b);
        raid.probe();
        assertEquals(RaidGroup.Status.OFFLINE, o.getAttributes().getStatus());
        try {
            raid.startOp(o, RaidOperation.Type.RECOVERY_BASIC);
            fail();
        } catch (VdaException e) {
            assertEquals("Every member drive must be present for a basic recovery", e.getMessage());
        }
        fixture.agent.control("insert " + a);
        fixture.agent.control("insert " + b);
        raid.probe();
        assertEquals(RaidMember.Status.DEGRADED, g.getMembers().get(0).getStatus());
        raid.rebuild(g);
        assertEquals(RaidOperation.Type.REBUILD, g.getAttributes().getOperation().getType());
        raid.startOp(o, RaidOperation.Type.RECOVERY_BASIC);
        assertEquals(RaidGroup.Status.ONLINE, o.getAttributes().getStatus());
    }

    @Test
    public void scanGenerationMismatchIsReadAgain() throws Exception {
        // on the thread the manager runs on, so the disk event is handled only afterwards
        assertEquals(7, EventDispatcher.enqueue(new Callable<Integer>() {
            public Integer call() throws Exception {
                BinaryCLIImpl cli = (BinaryCLIImpl) driver.getCli();
                cli.getAllDevInfo();
                fixture.agent.control("pull 7");
                try {
                    cli.getAllDevInfo();
                    fail();
                } catch (ExternalModificationException e) {
                }
                return cli.getAllDevInfo().length;
            }
        }).get().intValue());
    }

    @Test
    public void autoMapPresentsEveryGroup() throws Exception {
        create("one", RaidGroup.Type.JBOD, 1, null);
        create("two", RaidGroup.Type.RAID0, 2, null);
        // autoMap with null maps every group, here a one-drive JBOD and a two-drive RAID0.
        raid.autoMap(null);
        for (RaidGroup g : raid.getRaidGroups())
            assertNotNull(g.getPartitions().get(0).getLun());
    }

    @Test
    public void driveGroupAndMirrorSetAreLocated() throws Exception {
        // no Locate Controller: the R6xx capabilities have no IDENT_ADAPTER
        assertFalse(raid.getDeviceManager() instanceof Identifiable);
        BlockDevice d = free(1).get(0);
        // The drive, the whole group and one index are identified separately; identify(g, 1, true)
        // marks index 1 only, and after probe index 0 stays off.
        raid.getDeviceManager().identify(d, true);
        assertTrue(d.getAttributes().isIdentifying());
        raid.getDeviceManager().identify(d, false);
        RaidGroup g = create("locate", RaidGroup.Type.RAID10, 4, null);
        raid.identify(g, true);
        assertTrue(g.getAttributes().isIdentifying());
        raid.identify(g, false);
        raid.identify(g, 1, true);
        raid.probe();
        assertTrue(g.getAttributes().isIdentifying(1));
        assertFalse(g.getAttributes().isIdentifying(0));
    }

    @Test
    public void drivesSitInTheirEnclosureSlotsAndTheEnclosureIsLocated() throws Exception {
        DeviceManager dm = raid.getDeviceManager();
        BlockDevice d = free(1).get(0);
        // A drive's slot value equals its device ID, and one enclosure holds all eight drives.
        // Identifying the enclosure also marks its drives, and after a pull and a probe the drive
        // is gone from the enclosure's list.
        EnclosureDevice.Slot slot = ((EnclosableDevice) d).getEnclosureSlot();
        assertEquals(d.getDeviceID(), slot.getValue());
        EnclosureDevice enc = slot.getEnclosure();
        assertEquals(8, enc.getEnclosedDevices().size());
        dm.identify(enc, true);
        raid.probe();
        assertTrue(enc.getAttributes().isIdentifying() && d.getAttributes().isIdentifying());
        dm.identify(enc, false);
        fixture.agent.control("pull " + d.getDeviceID());
        raid.probe();
        assertEquals(7, enc.getEnclosedDevices().size());
        assertFalse(enc.getEnclosedDevices().contains(d));
    }

    @Test
    public void passThroughPresentsADriveToTheHost() throws Exception {
        BlockDevice d = free(1).get(0);
        final LinkedBlockingQueue<Object> added = new LinkedBlockingQueue<Object>();
        host.addDeviceListener(new DeviceListener() {
            public void deviceConnected(DeviceEvent e) { added.add(e.getDevice()); }

            public void deviceDisconnected(DeviceEvent e) { }
        });
        // Passing a drive through makes the host report a new device, which the listener queues;
        // poll waits up to ten seconds for it. Turning passthrough off returns the drive to
        // Unallocated.
        raid.getDeviceManager().passthru(d, true);
        assertTrue(d.getUsage() instanceof PassthruUsage);
        assertTrue(added.poll(10, TimeUnit.SECONDS).toString().contains("SATA DISK"));
        raid.getDeviceManager().passthru(d, false);
        assertTrue(d.getUsage() instanceof Unallocated);
    }

    @Test
    public void performanceMetricsCountWhileStarted() throws Exception {
        // The drive and the device manager are cast to the metrics interfaces, and the 1.5-second
        // wait lets reads accumulate before updateMetrics. ALL is active while metrics are started
        // and null after stopMetrics.
        MetricsDevice d = (MetricsDevice) free(1).get(0);
        VdaMetricsManager m = (VdaMetricsManager) raid.getDeviceManager();
        m.startMetrics(Collections.singleton(d));
        Thread.sleep(1500);
        m.updateMetrics(Collections.singleton(d));
        assertTrue(d.getCurrentMetrics().getTotalDataTransferred(VdaMetrics.OpType.READ) > 0);
        assertEquals(VdaMetrics.OpType.ALL, d.getCurrentMetrics().getActiveMetrics());
        m.stopMetrics(Collections.singleton(d));
        assertNull(d.getCurrentMetrics().getActiveMetrics());
    }

    @Test
    public void smartStatusHasAHistoryAndMonitoringTurnsOff() throws Exception {
        BlockDevice d = free(1).get(0);
        // The health profile is opened by the drive's serial number. update returns 3, and records
        // up to index 3 can be read: record 1 has sequence number 1 and record 3 carries changes.
        // Seven SMART attributes are reported both through the profile and by the monitor
        // directly.
        HealthProfile p = host.getService(DeviceHealthService.class).open(d.getSerialNumber(), new DeviceHealthCallback() {
            public void recordAdded(HealthProfile src, String name, int index) { }
        });
        assertEquals(3, p.update());
        SmartData data = (SmartData) p.getRecord(0).getData();
        assertTrue(data.getSmartStatus());
        assertEquals(7, data.getSmartAttrs().size());
        assertEquals(1, p.getRecord(1).getSequenceNumber());
        assertNotNull(p.getRecord(3).getChanges());
        VdaDeviceHealthMonitor monitor = (VdaDeviceHealthMonitor) raid.getDeviceManager();
        assertEquals(7, ((SmartData) monitor.getHealthData(d, false)).getSmartAttrs().size());
        // With monitoring off, update throws MonitoringDisabledException; monitoring is turned
        // back on before close so later tests find it enabled.
        monitor.setHealthEnabled(false);
        assertFalse(monitor.getHealthEnabled());
        try {
            p.update();
            fail();
        } catch (MonitoringDisabledException e) {
        }
        monitor.setHealthEnabled(true);
        p.close();
    }

    @Test
    public void mediaScanIsScheduledRescheduledAndDeleted() throws Exception {
        create("sched", RaidGroup.Type.RAID1, 2, null);
        TaskScheduler s = raid.getScheduler();
        // The task starts weekly, two hours ahead, and is moved by its handle to three hours
        // ahead, daily. refreshSchedule is called after each change to read the list again, and
        // the hour is compared against the same shifted Calendar.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, 2);
        ScheduledTask t = s.scheduleTask(new ScheduledTime(c, ScheduledTime.Frequency.WEEKLY),
                                         new MediaScanTask("sched", MediaScanTask.Type.NO_PARITY));
        assertEquals(1, s.refreshSchedule().size());
        c.add(Calendar.HOUR_OF_DAY, 1);
        s.editTask(new ScheduledTime(c, ScheduledTime.Frequency.DAILY), t.getHandle());
        ScheduledTask back = s.refreshSchedule().get(0);
        assertEquals(c.get(Calendar.HOUR_OF_DAY), back.getTime().getTime().get(Calendar.HOUR_OF_DAY));
        assertEquals(ScheduledTime.Frequency.DAILY, back.getTime().getFrequency());
        s.cancelTask(back.getHandle());
        assertTrue(s.refreshSchedule().isEmpty());
    }

    @Test
    public void cliAnswersTheProgramsCommandsAndRefusesUnknownOnes() throws Exception {
        CLI cli = driver.getCli();
        // execute returns the adapter's text: info brief includes firmware version 4.10, and an
        // unknown command starts with ERROR.
        assertTrue(cli.execute("info brief").contains("Firmware Version : 4.10"));
        assertTrue(cli.execute("frobnicate").startsWith("ERROR"));
        create("cli", RaidGroup.Type.RAID1, 2, null);
        ((BinaryCLIImpl) cli).sendCheckedAsciiCommand("RGDelete \"cli\" FORCE");
        raid.probe();
        assertNull(raid.getRaidGroup("cli"));
        assertTrue(cli.execute("RGDisplay").endsWith("Ready. *"));
    }

    @Test
    public void cacheAssureStatusIsShown() throws Exception {
        // The driver itself implements CacheAssureSupport, and the test needs only that
        // getSuperCap returns a value.
        assertNotNull(((CacheAssureSupport) driver).getCacheAssureSensor().getCacheAssureData().getSuperCap());
    }
}
