/*
 * Runs the GUI's host jobs against a local agent, which AgentFixture starts once per class,
 * through one shared Host connection. Each test gets a service with host.getService and checks a
 * full round trip: login, shutdown scheduling, driver install, notification and SNMP settings, the
 * system log, diagnostics archives and driver parameters. The tests share the connection and the
 * agent's stored settings, so a change one test commits stays in place for the tests that follow.
 * The login test drops the connection and logs in again, which leaves the shared host logged in.
 */
package com.pelravex.system.remote;

import static org.junit.Assert.*;

import com.pelravex.service.AlertPacket;
import com.pelravex.service.AlertService;
import com.pelravex.service.ServiceException;
import com.pelravex.service.auth.OsAuthenticationService;
import com.pelravex.service.file.RemoteFile;
import com.pelravex.service.file.RemoteFileService;
import com.pelravex.service.host.DiagnosticService;
import com.pelravex.service.host.DriverInstallService;
import com.pelravex.service.host.InstallationStatus;
import com.pelravex.service.host.NotifyConfig;
import com.pelravex.service.host.NotifyService;
import com.pelravex.service.host.ShutdownService;
import com.pelravex.service.host.ShutdownStatus;
import com.pelravex.service.host.ShutdownType;
import com.pelravex.service.snmp.Community;
import com.pelravex.service.snmp.ServiceState;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpException;
import com.pelravex.service.snmp.SnmpGenerationException;
import com.pelravex.service.snmp.SnmpService;
import com.pelravex.service.snmp.TrapDestination;
import com.pelravex.service.syscfg.SysCfgSection;
import com.pelravex.service.syscfg.SysCfgService;
import com.pelravex.service.syscfg.SysCfgSetting;
import com.pelravex.service.syscfg.SysCfgStatus;
import com.pelravex.service.syscfg.SystemConfiguration;
import com.pelravex.system.Host;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.security.auth.login.CredentialException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The host jobs of the GUI against the stand-in agent, through the client the program uses. */
public class AgentHostJobsTest
{
    /**
     * Static so that every test uses the one fixture and host created in start; tests must leave
     * the host usable for the others.
     */
    private static AgentFixture fixture;
    private static Host host;

    @BeforeClass
    public static void start() throws Exception
    {
        fixture = new AgentFixture();
        host = fixture.connect();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The client disconnects before the agent stops, so the connection is closed by the client
        // rather than cut by the agent.
        host.disconnect();
        fixture.stop();
    }

    @Test
    public void probeFindsTheWindowsHostAndTheAdapterDriver() throws Exception
    {
        // The host's primary address must use the port the fixture is listening on.
        assertEquals(fixture.address().getPort(), host.getPrimaryAddress().getPort());
        assertTrue(host.getOperatingSystem().getName().contains("2008"));
        assertEquals("ExpressSasR6xx", fixture.driver().getControlledDevice().getClass().getSimpleName());
    }

    @Test
    public void loginIsRequiredAndAWrongPasswordRefused() throws Exception
    {
        // Reconnecting opens TCP without logging in, which sets up the not-logged-in case checked
        // below.
        host.disconnect();
        host.connect();
        try
        {
            // Any request before login must be refused with CFGD_ERROR_NOT_CONNECTED; fail() runs
            // only if probe returns normally.
            host.probe();
            fail();
        }
        catch (CfgdException e)
        {
            assertEquals(CfgdException.CFGD_ERROR_NOT_CONNECTED, e.getProtocolError());
        }
        OsAuthenticationService auth = host.getService(OsAuthenticationService.class);
        try
        {
            // A wrong password must throw CredentialException and leave the connection at
            // TCP_CONNECTED, not closed.
            auth.login("admin", "wrong".toCharArray());
            fail();
        }
        catch (CredentialException e)
        {
            assertEquals(Host.State.TCP_CONNECTED, host.getState());
        }
        // The correct login also restores the LOGGED_IN state that later tests rely on.
        auth.login("admin", "password".toCharArray());
        assertEquals(Host.State.LOGGED_IN, host.getState());
    }

    @Test
    public void restartIsScheduledShownPendingAndCancelled() throws Exception
    {
        ShutdownService s = host.getService(ShutdownService.class);
        // 3600000 ms puts the restart one hour ahead, so it stays pending while the test reads it
        // back.
        s.scheduleShutdown("maintenance", new Date(System.currentTimeMillis() + 3600000), ShutdownType.RESTART);
        assertEquals("maintenance", s.getPendingShutdownStatus().getMessage());
        // Cancelling with a null argument must clear the pending shutdown completely.
        s.cancelShutdown(null);
        assertNull(s.getPendingShutdownStatus());
        // A delay of -1 gives no time
        assertEquals(-1, new ShutdownStatus("maintenance", 1000L, 1000L, -1L, ShutdownType.RESTART).getShutdownTime());
    }

    @Test
    public void driverUpdateWaitsForARestart() throws Exception
    {
        // Builds the smallest driver package: a zip with one entry, "version", that holds "3.30".
        File pkg = File.createTempFile("driver", ".zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg));
        zip.putNextEntry(new ZipEntry("version"));
        zip.write("3.30".getBytes());
        zip.close();
        // The status must ask for a reboot and name the version written into the package.
        InstallationStatus status = host.getService(DriverInstallService.class).installDriver(pkg);
        pkg.delete();
        assertTrue(status.getFlags().contains(InstallationStatus.Flags.NEEDS_REBOOT));
        assertTrue(status.getMessage().contains("3.30"));
    }

    @Test
    public void notificationsAreCommittedReadBackAndTestedWithAnAlert() throws Exception
    {
        NotifyService n = host.getService(NotifyService.class);
        // Expects WARNING as the visual level, commits SEVERE, then reads the settings again to
        // prove the commit was stored.
        NotifyConfig config = n.getConfiguration();
        assertEquals(Level.WARNING, config.getVisualLevel());
        config.setVisualLevel(Level.SEVERE);
        n.setConfiguration(config);
        assertEquals(Level.SEVERE, n.getConfiguration().getVisualLevel());

        // Port 0 binds any free port. The property is set to that port before testConfiguration so
        // that the test alert can arrive at this socket.
        MulticastSocket notifier = new MulticastSocket(0);
        System.setProperty("com.pelravex.service.alertservice.port", Integer.toString(notifier.getLocalPort()));
        // Joins the alert multicast group on the loopback interface.
        notifier.joinGroup(new InetSocketAddress(InetAddress.getByName(AlertService.MULTICAST_ADDRESS), 0),
                           NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
        // With a 5000 ms timeout, receive throws instead of blocking forever when no alert comes.
        notifier.setSoTimeout(5000);
        try
        {
            n.testConfiguration(config);
            DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
            notifier.receive(p);
            // Only the p.getLength() bytes actually received are parsed, as little-endian.
            AlertPacket alert = new AlertPacket(ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN));
            assertEquals(2, alert.asAlertPacketHeader().getOpCode());
        }
        finally
        {
            // Closing the socket and clearing the property keeps later tests from sending alerts
            // to this port.
            notifier.close();
            System.clearProperty("com.pelravex.service.alertservice.port");
        }
    }

    @Test
    public void systemLogAndDiagnosticsArchiveAreSaved() throws Exception
    {
        // Reads the whole log: the buffer is sized to log.getSize(), and the loop stops when the
        // buffer is full or a read returns no bytes.
        RemoteFile log = host.getService(RemoteFileService.class).getSystemLog();
        ByteBuffer data = ByteBuffer.allocate((int) log.getSize());
        while (data.hasRemaining() && log.read(data) > 0)
        {
        }
        log.close();
        // The log must hold the "Logged in" entry from the earlier login.
        assertTrue(new String(data.array(), "UTF-8").contains("Logged in"));

        // The same temporary file receives the zip first and the Linux archive second.
        File archive = File.createTempFile("diag", ".zip");
        host.getService(DiagnosticService.class).runDiagnostics(archive);
        ZipFile zip = new ZipFile(archive);
        assertNotNull(zip.getEntry("host.txt"));
        zip.close();

        // a host that is not Windows sends a gzipped tar, which the program saves as .tgz
        System.setProperty("standin.os", "linux");
        // The property is set only while this second fixture is built and is cleared before
        // anything else runs.
        AgentFixture linux = new AgentFixture();
        System.clearProperty("standin.os");
        Host other = linux.connect();
        // Writing to the same file replaces the zip written above.
        other.getService(DiagnosticService.class).runDiagnostics(archive);
        other.disconnect();
        linux.stop();
        // A tar header is 512 bytes: the entry name starts at offset 0 ("host.txt" is 8 bytes),
        // and the magic "ustar" is at offset 257.
        byte[] header = new byte[512];
        new DataInputStream(new GZIPInputStream(new FileInputStream(archive))).readFully(header);
        assertEquals("host.txt", new String(header, 0, 8, "US-ASCII"));
        assertEquals("ustar", new String(header, 257, 5, "US-ASCII"));
        archive.delete();
    }

    @Test
    public void snmpIsCommittedReadBackTestedAndAStaleCommitRefused() throws Exception
    {
        SnmpService s = host.getService(SnmpService.class);
        SnmpConfiguration config = s.getSnmpConfiguration();
        // set(0, …) needs at least one community already present, otherwise it throws
        // IndexOutOfBoundsException.
        config.getCommunities().set(0, new Community("monitoring"));
        config.getTrapDestinations().add(new TrapDestination(InetSocketAddress.createUnresolved("127.0.0.1", 162), "public"));
        config.setTrapsEnabled(true);
        // The settings are tested before the commit; a rejected configuration makes this call
        // throw.
        s.testSnmpConfiguration(config);
        int generation = s.setSnmpConfiguration(config, false);
        SnmpConfiguration back = s.getSnmpConfiguration();
        // The generation read back must equal the one the commit returned.
        assertEquals(generation, back.getGeneration());
        assertEquals("monitoring", back.getCommunities().get(0).getName());
        assertEquals(ServiceState.RUNNING, s.getSnmpServiceStates().getTrapServiceState());
        try
        {
            // config still carries the generation from before the first commit, so sending it
            // again is stale and refused.
            s.setSnmpConfiguration(config, false);
            fail();
        }
        catch (SnmpGenerationException e)
        {
        }
        // Traps stay enabled with no destination, so the test must fail with a validation error,
        // not a generation error.
        back.getTrapDestinations().clear();
        try
        {
            s.testSnmpConfiguration(back);
            fail();
        }
        catch (SnmpException e)
        {
            assertFalse(e instanceof SnmpGenerationException);
        }
        byte[] mibs = s.getCustomMibs();
        // 'P' is the first byte of the zip signature "PK".
        assertEquals('P', mibs[0]);
    }

    @Test
    public void driverParametersAreCommittedReadBackAndDefaulted() throws Exception
    {
        SysCfgService s = host.getService(SysCfgService.class);
        // 1048576 is 1024 × 1024. The commit must report OK for the section.
        SystemConfiguration config = new SystemConfiguration(0);
        SysCfgSection section = new SysCfgSection("EsasRaid2");
        config.addSection(section);
        section.addSetting(new SysCfgSetting("MaxXferSize", "1048576", SysCfgStatus.OK));
        assertEquals(SysCfgStatus.OK, s.setSystemConfiguration(config, true).getSection("EsasRaid2").getStatus());
        // A new configuration with an empty EsasRaid2 section works as a template that reads back
        // only that section.
        config = new SystemConfiguration(0);
        config.addSection(new SysCfgSection("EsasRaid2"));
        assertEquals("1048576", s.getSystemConfiguration(config).getSection("EsasRaid2").getSetting("MaxXferSize").getValue());

        section.addSetting(new SysCfgSetting("MaxXferSize", "1000", SysCfgStatus.OK));
        config.addSection(section);
        // The value 1000 must be refused, with ERROR on the setting itself.
        assertEquals(SysCfgStatus.ERROR,
                     s.setSystemConfiguration(config, true).getSection("EsasRaid2").getSetting("MaxXferSize").getStatus());
        // The default configuration reports every setting with DEFAULT status.
        assertEquals(SysCfgStatus.DEFAULT,
                     s.getDefaultSystemConfiguration().getSection("EsasRaid2").getSetting("MaxXferSize").getStatus());

        // without override the generation read is sent, so a configuration read before the last change is refused
        SystemConfiguration read = s.getSystemConfiguration();
        // This first commit of a fresh read succeeds and changes the generation, so the same read
        // sent again below is stale.
        s.setSystemConfiguration(read, false);
        try
        {
            s.setSystemConfiguration(read, false);
            fail();
        }
        catch (ServiceException expected) {}
    }
}
