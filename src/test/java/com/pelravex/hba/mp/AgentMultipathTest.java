/*
 * Runs two AgentFixture agents with a Linux host. fixture has every link up, and failing is built
 * while standin.linkdown is 2. The path test edits, saves, deletes and resets the configuration of
 * one DataPathSet and ends with the set back on its defaults. The failure test checks how a set
 * with a down link is listed before and after it is saved. Both fixtures stay up for the whole
 * class.
 */
package com.pelravex.hba.mp;

import static org.junit.Assert.*;

import com.pelravex.system.Host;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.remote.AgentFixture;

import java.math.BigInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The multipath jobs of the GUI against the stand-in's Linux host: the MultiPath Director and the Paths tab. */
public class AgentMultipathTest
{
    private static AgentFixture fixture, failing;
    private static Host host, other;

    @BeforeClass
    public static void start() throws Exception
    {
        System.setProperty("standin.os", "linux");
        try
        {
            fixture = new AgentFixture();
            // standin.os is set before either fixture is built and standin.linkdown only after the
            // first, so only failing is built with the down link. finally clears both even if a
            // constructor throws, so fixtures built later in the same JVM don't inherit them.
            System.setProperty("standin.linkdown", "2");
            failing = new AgentFixture();
        }
        finally
        {
            System.clearProperty("standin.os");
            System.clearProperty("standin.linkdown");
        }
        host = fixture.connect();
        other = failing.connect();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        host.disconnect();
        other.disconnect();
        fixture.stop();
        failing.stop();
    }

    @Test
    public void directorIsEnabledAndRescans() throws Exception
    {
        assertTrue(host.getOperatingSystem().isLinux());
        MpIoctlSupport driver = fixture.driver(MpIoctlSupport.class);
        assertTrue(MpDirector.isEnabled(driver));
        MpDirector.rescan(driver);
    }

    @Test
    public void pathsAreNamedBalancedSavedDeletedLocatedResetAndRescanned() throws Exception
    {
        MultipathedTarget target = fixture.device(MultipathedTarget.class);
        DataPathSet set = target.getPathSet(fixture.device(ScsiDevice.class));
        assertEquals(2, set.getPaths().size());
        DataPath path = set.getPaths().iterator().next();

        set.getUserAliasable().setAlias("database");
        path.getUserAliasable().setAlias("array port");
        path.getControllerInfo().getUserAliasable().setAlias("host port");
        // The first argument is the read mode and the second the write mode, as the asserts after
        // save show: the write balance reads PRESSURE, and an ALTERNATE read mode gives the path a
        // STANDBY read state.
        set.setLoadBalance(DataPathSet.LoadBalanceMode.QUEUE_DEPTH, DataPathSet.LoadBalanceMode.PRESSURE);
        path.setModes(DataPath.Mode.ALTERNATE, DataPath.Mode.PREFERRED);
        set.save();
        assertEquals("database", set.getUserAliasable().getAlias());
        assertEquals("array port", path.getUserAliasable().getAlias());
        assertEquals("host port", path.getControllerInfo().getUserAliasable().getAlias());
        assertEquals(DataPathSet.LoadBalanceMode.PRESSURE, set.getAttributes().getWriteLoadBalanceMode());
        assertEquals(DataPath.State.STANDBY, path.getAttributes().getReadState());
        // delete removes the saved configuration, and after refresh the set is back on its
        // defaults: no alias, ROUND_ROBIN reads and an ACTIVE path.
        set.delete();
        set.refresh();
        assertEquals("", set.getUserAliasable().getAlias());
        assertEquals(DataPathSet.LoadBalanceMode.ROUND_ROBIN, set.getAttributes().getReadLoadBalanceMode());
        assertEquals(DataPath.State.ACTIVE, path.getAttributes().getReadState());

        path.identify(true);
        assertTrue(path.isIdentifying());
        path.identify(false);
        assertFalse(path.isIdentifying());

        // Sleeps a little over a second so traffic adds to the counters; reset must then leave
        // bytes read below the value seen before it.
        Thread.sleep(1100);
        set.refresh();
        BigInteger read = path.getAttributes().getBytesRead();
        assertTrue(read.signum() > 0);
        set.reset();
        assertTrue(path.getAttributes().getBytesRead().compareTo(read) < 0);
        set.rescan();
        assertEquals(DataPathSet.Status.ONLINE, set.getAttributes().getStatus());
    }

    @Test
    public void aFailedPathDegradesItsSetIsListedOnceSavedAndLeavesTheLastPathEnabled() throws Exception
    {
        DataPathSet set = failing.device(MultipathedTarget.class).getPathSet();
        // Before save, the set is DEGRADED and lists only its working path; saving records both
        // paths, and the failed one shows a FAILED write state.
        assertEquals(DataPathSet.Status.DEGRADED, set.getAttributes().getStatus());
        assertEquals(1, set.getPaths().size());
        DataPath working = set.getPaths().iterator().next();
        set.save();
        assertEquals(2, set.getPaths().size());
        for (DataPath path : set.getPaths())
            assertEquals(path == working ? DataPath.State.ACTIVE : DataPath.State.FAILED, path.getAttributes().getWriteState());
        // Disabling the last working path is refused with MultipathException code 4.
        try
        {
            working.setModes(DataPath.Mode.DISABLED, DataPath.Mode.PREFERRED);
            fail();
        }
        catch (MultipathException e)
        {
            assertEquals(4, e.getCode());
        }
    }
}
