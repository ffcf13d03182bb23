/*
 * Drives one adapter through its AttoHBADriver against the agent an AgentFixture runs; start
 * connects once, and every test shares that host and driver. Values written here stay on the agent
 * for later tests: the NVRAM test leaves a spin-up delay of 5. The flash test restarts the host,
 * reconnects and replaces the static driver with the one found after the new probe. The NVRAM
 * checks run at two levels, first through the SasNvRam model and then as a raw block sent down an
 * HbaNvramChannel, so the agent's own range check is seen too.
 */
package com.pelravex.hba;

import static org.junit.Assert.*;

import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.service.auth.NullAuthenticationService;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.service.host.HbaNvramChannel;
import com.pelravex.service.host.ShutdownService;
import com.pelravex.service.host.ShutdownType;
import com.pelravex.system.Host;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.Flashable;
import com.pelravex.system.device.pci.PciTransferRate;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.remote.AgentFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The adapter and channel jobs of the GUI against the stand-in agent, through the adapter's driver. */
public class AgentAdapterJobsTest
{
    private static AgentFixture fixture;
    private static Host host;
    private static AttoHBADriver driver;

    @BeforeClass
    public static void start() throws Exception
    {
        fixture = new AgentFixture();
        host = fixture.connect();
        driver = (AttoHBADriver) fixture.driver();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        host.disconnect();
        fixture.stop();
    }

    @Test
    public void channelInfoShowsThePcieLinkAndTheSasAddress() throws Exception
    {
        AttoHBA hba = (AttoHBA) driver.getControlledDevice();
        PcieProperties link = driver.getPcieProperties();
        assertEquals(8, link.getCurLinkWidth());
        assertEquals(PciTransferRate._5_0_GTS, link.getCurTransferRate());
        assertEquals("50:00:00:00:0a:00:01:00", hba.getDomainAddresses().getAddress(AddressType.SAS_ADDRESS).toString());
    }

    @Test
    public void nvramIsCommittedReadBackDefaultedAndKeptInAProfile() throws Exception
    {
        SasNvRam nvram = (SasNvRam) driver.getNvRam();
        // 5 is accepted by the setter and 21 is refused, so the model rejects a bad value before
        // anything reaches the agent.
        nvram.setSpinupDelay(5);
        try
        {
            nvram.setSpinupDelay(21);
            fail();
        }
        catch (InvalidDataException e)
        {
        }
        nvram.write();
        // createNvRam builds a fresh model from the adapter, so reading 5 back shows that write
        // committed the value rather than leaving it only in nvram.
        SasNvRam back = (SasNvRam) driver.createNvRam();
        assertEquals(5, back.getSpinupDelay().intValue());
        assertFalse(back.usingDefaultData());

        File profile = File.createTempFile("nvram", ".zip");
        back.store(profile.toURI().toURL());
        // getDefault resets the model to 0, so the 5 seen after load can only have come from the
        // profile file.
        back.getDefault();
        assertEquals(0, back.getSpinupDelay().intValue());
        back.load(profile.toURI().toURL());
        profile.delete();
        assertEquals(5, back.getSpinupDelay().intValue());

        // the agent refuses a block whose spin-up delay is out of range
        HbaNvramChannel channel = host.getService(BasicIoctlService.class)
                .newNvramChannel((int) driver.getControlledDevice().getHandle(), HbaNvramChannel.Type.SAS);
        // Byte 14 is where HbaAdapterTest finds the SAS spin-up delay written, so 99 is far past
        // the setter's limit of 20 and reaches the agent without the model's check.
        byte[] block = new byte[0x100];
        block[14] = 99;
        try
        {
            channel.writeNvram(ByteBuffer.wrap(block));
            fail();
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage().contains("out of range"));
        }
    }

    @Test
    public void flashedFirmwareIsActiveAfterTheSimulatedRestart() throws Exception
    {
        Flash flash = ((Flashable) driver.getControlledDevice()).getFlash();
        assertEquals("4.10", flash.getVersion());
        File bundle = File.createTempFile("firmware", ".zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle));
        String[][] entries = {{"BundleVersion", "2"}, {"Compatibility List/pci117c,49", "R6"},
                              {"R6/Windows/Version.lnk", "R6/version"}, {"R6/version", "4.20"}};
        for (String[] e : entries)
        {
            zip.putNextEntry(new ZipEntry(e[0]));
            zip.write(e[1].getBytes());
        }
        zip.close();
        // The bundle names R6 under its Compatibility List entry, points R6/Windows/Version.lnk at
        // R6/version and stores 4.20 there; the version still reads 4.10 afterwards because the
        // new firmware is active only after a restart.
        flash.write(bundle.toURI().toURL());
        bundle.delete();
        assertEquals("4.10", flash.getVersion());

        // as when the host node is collapsed: the tree is read anew on the next login
        host.setPurgeOnDisconnect(true);
        host.getService(ShutdownService.class).scheduleShutdown("firmware", new Date(), ShutdownType.RESTART);
        // Polls every 100 ms, for up to about ten seconds, until the restart drops the connection,
        // and carries on either way.
        for (int i = 0; i < 100 && host.getState() != Host.State.DISCONNECTED; i++)
            Thread.sleep(100);
        // Connects, logs in and probes as a fresh login would; with the tree purged, the driver
        // object held before is replaced by the one the fixture finds now.
        host.connect();
        host.getService(NullAuthenticationService.class).login();
        host.probe();
        driver = (AttoHBADriver) fixture.driver();
        assertEquals("4.20", ((Flashable) driver.getControlledDevice()).getFlash().getVersion());
    }
}
