/*
 * Starts a standin.agent.Agent inside the test JVM on a free port with a fresh temporary folder,
 * then joins it through HostManager: connect, null login, probe. Listeners are registered before
 * the connection and push every loaded driver and connected device into two queues. driver() and
 * device() drain those queues to find the next object of a wanted type. Call the constructor, then
 * connect, then the lookups, and call stop last, after the host is disconnected.
 */
package com.pelravex.system.remote;

import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.service.auth.NullAuthenticationService;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.Host;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.agent.Agent;

/**
 * Runs the stand-in agent in this JVM on a free port with a temporary state folder, and joins it
 * the way the program does.
 */
public final class AgentFixture
{
    public final File dir;
    public final Agent agent;
    /**
     * Listener callbacks add to these queues while tests wait in poll. Each object is taken only
     * once, so two lookups of the same type return different objects.
     */
    private final LinkedBlockingQueue<Object> drivers = new LinkedBlockingQueue<Object>(), devices = new LinkedBlockingQueue<Object>();

    public AgentFixture() throws Exception
    {
        // As HBAConfigApp does before it looks for hosts: the adapter factories register on loading.
        Class.forName("com.pelravex.hba.AttoMassStorageController");
        Class.forName("com.pelravex.hba.AttoSerialBusController");
        dir = Files.createTempDirectory("standin").toFile();
        // Port 0 lets the agent take any free port; address() reads the real one back from
        // getPort.
        agent = new Agent(0, dir);
        agent.start();
    }

    public InetSocketAddress address()
    {
        return new InetSocketAddress("127.0.0.1", agent.getPort());
    }

    /** Finds the host, connects, logs in with the null login and reads the device tree. */
    public Host connect() throws Exception
    {
        Host host = HostManager.getInstance().findHost(address());
        // The listeners are added before connect and probe so that the events fired during the
        // probe are queued.
        host.addDeviceDriverListener(new DeviceDriverListener()
        {
            public void driverLoaded(DeviceDriverEvent e)
            {
                drivers.add(e.getDriver());
            }

            public void driverUnloaded(DeviceDriverEvent e)
            {
            }
        });
        host.addDeviceListener(new DeviceListener()
        {
            public void deviceConnected(DeviceEvent e)
            {
                devices.add(e.getDevice());
            }

            public void deviceDisconnected(DeviceEvent e)
            {
            }
        });
        host.connect();
        // The agent refuses a probe with CFGD_ERROR_NOT_CONNECTED until a login succeeds, so the
        // login comes first.
        host.getService(NullAuthenticationService.class).login();
        host.probe();
        return host;
    }

    /** The next driver loaded on a connected host for the RAID adapter. */
    public DeviceDriver driver() throws InterruptedException
    {
        return driver(ExpressSasRaid.class);
    }

    /** The next driver loaded of this type (the ones loaded before it are passed over). */
    public <T> T driver(Class<T> type) throws InterruptedException
    {
        return next(drivers, type);
    }

    /** The next device added of this type. */
    public <T> T device(Class<T> type) throws InterruptedException
    {
        return next(devices, type);
    }

    /**
     * Waits up to 20 seconds for each queued object and throws away those of other types. It
     * returns null once the queue stays empty for 20 seconds, so a lookup that finds nothing takes
     * at least that long.
     */
    private static <T> T next(LinkedBlockingQueue<Object> queue, Class<T> type) throws InterruptedException
    {
        for (Object o = queue.poll(20, TimeUnit.SECONDS); o != null; o = queue.poll(20, TimeUnit.SECONDS))
            if (type.isInstance(o))
                return type.cast(o);
        return null;
    }

    public void stop() throws Exception
    {
        agent.stop();
        delete(dir);
    }

    /**
     * Deletes children before their folder so the folder is empty when it is removed. listFiles
     * gives null for plain files, which ends the recursion, and failed deletes are ignored.
     */
    private static void delete(File f)
    {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        f.delete();
    }
}
