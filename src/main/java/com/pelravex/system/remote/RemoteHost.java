/*
 * Represents a host reached over the network through a ProtocolProvider, and exposes its devices
 * and management services through the Host interface. connect stores a provider via HostManager,
 * connects it, copies the negotiated agent and protocol versions, and routes provider events into
 * the Host device tree; it then sets the state to TCP_CONNECTED. getService hands out service
 * objects bound to the current provider, gated by those versions and by optional command bits. The
 * authentication proxy logs in and moves the state to LOGGED_IN. probe reads host info and
 * pipelines device discovery. disconnect clears the provider so later getService calls fail fast.
 */
package com.pelravex.system.remote;

import com.pelravex.service.auth.AuthenticationService;
import com.pelravex.service.auth.AuthorizationException;
import com.pelravex.service.auth.NullAuthenticationService;
import com.pelravex.service.auth.OsAuthenticationService;
import com.pelravex.service.auth.SspiAuthenticationService;
import com.pelravex.service.file.RemoteFile;
import com.pelravex.service.file.RemoteFileService;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.service.host.DiagnosticService;
import com.pelravex.service.host.DriverInstallService;
import com.pelravex.service.host.HbaFlashChannel;
import com.pelravex.service.host.HbaNvramChannel;
import com.pelravex.service.host.NotifyService;
import com.pelravex.service.host.ScsiPassthruService;
import com.pelravex.service.host.ShutdownService;
import com.pelravex.service.snmp.SnmpService;
import com.pelravex.service.syscfg.SysCfgService;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.scsi.ScsiCommandResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * Beyond what Host provides, a remote host keeps the provider it talks through, a connection
 * phase, and the agent version, protocol version and optional command mask that decide which
 * services getService returns.
 */
class RemoteHost
    extends Host
{
///// instance data

    volatile ProtocolProvider provider;

    /**
     * Connection phase, set to TCP_CONNECTED by connect and to LOGGED_IN by the authentication
     * proxy; getState reports it only while the provider is still connected, and disconnect resets
     * it to DISCONNECTED.
     */
    private volatile State state = State.DISCONNECTED;

    /**
     * Set to true once a provider connects; disconnect in this class does not clear it.
     */
    volatile boolean available = false;

    /**
     * Taken from the login init command or from the provider on connect; agent version 1 together
     * with protocol version 0 makes newNvramChannel refuse.
     */
    private int agentVersion;

    /**
     * Gates optional services: 4 or above enables diagnostics and SNMP, 5 or above (with the
     * matching optionalCmds bit) enables NPIV channels and system configuration.
     */
    private short protVersion;

    /**
     * Bit mask of optional agent commands: bit 0 enables NPIV channels and bit 1 (value 2) enables
     * the system configuration service. The four-argument constructor leaves it 0, so those
     * services stay unavailable until connect copies the provider's mask.
     */
    private int optionalCmds;

    /**
     * Takes the host UUID and all three version values from an already received login init
     * command.
     */
    protected RemoteHost(InetSocketAddress addr, CfgdLoginInitCmd init)
    {
        super(addr, init.getUuid());
        agentVersion = init.getAgentVersion();
        protVersion = init.getProtVersion();
        optionalCmds = init.getOptionalCmds();
    }

    /**
     * Builds a host from explicit identity and versions; optionalCmds stays 0 here.
     */
    protected RemoteHost(
            InetSocketAddress addr,
            UUID uuid,
            int agentVersion,
            short protVersion)
    {
        super(addr, uuid);
        this.agentVersion = agentVersion;
        this.protVersion = protVersion;
    }

///// service accessors

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    /**
     * Cached health service, reused across calls as long as healthProvider still matches the
     * current provider.
     */
    private Object healthService;

    /**
     * The provider healthService was built for; a reconnect installs a new provider, which makes
     * the cache stale.
     */
    private ProtocolProvider healthProvider;

    private final Object healthServiceLock = new Object();

    /**
     * Cached authentication proxy; null until a login init succeeds for the current provider.
     */
    private AuthenticationService authService;

    /**
     * Provider the cached authService was built for, compared on every request so a reconnect
     * forces a fresh login init.
     */
    private ProtocolProvider authProvider;

    private final Object authServiceLock = new Object();

    /**
     * Reads the provider field once so that every object built in one call is bound to the same
     * provider even if connect or disconnect replaces the field meanwhile. Throws
     * NullPointerException when not connected and returns null for interfaces it does not know or
     * whose version or option checks fail. Except for the cached health and authentication
     * services, each call builds a new service object.
     */
    @Override
    public <S> S getService(Class<S> iface)
    {
        ProtocolProvider provider = this.provider;
        if (provider == null)
            throw new NullPointerException("provider");

        if (iface == NotifyService.class)
        {
            return iface.cast(new RemoteNotifyServiceImpl(provider));
        }

        else if (iface == RemoteFileService.class)
        {
            return iface.cast(new RemoteFileServiceImpl(provider));
        }

        else if (iface == DeviceHealthService.class)
        {
            // Unlike the notify and file services, which are new on every call, the health service
            // is created once per provider and reused.
            synchronized (healthServiceLock)
            {
                // Example: after disconnect and connect the field holds a new provider, so
                // healthProvider differs and a new health service replaces the old one.
                if (healthService == null || healthProvider != provider)
                {
                    healthService = new RemoteDeviceHealthServiceImpl(provider);
                    healthProvider = provider;
                }
                return iface.cast(healthService);
            }
        }

        else if (AuthenticationService.class.isAssignableFrom(iface))
        {
            synchronized (authServiceLock)
            {
                // Built once per provider under the lock. If building fails, authService stays
                // null and the next call tries the login init again.
                if (authService != null && authProvider != provider)
                    authService = null;
                if (authService == null)
                {
                    try
                    {
                        // Runs the login init on the agent and reads its bit mask of offered
                        // authentication types. Example: types 5 (binary 101) yields null
                        // authentication plus SSPI if SSPI is available locally, but not OS
                        // authentication.
                        LoginTask<CfgdLoginInitCmd> task = provider.executeInterruptibly(LoginTask.init());
                        short types = task.getCommand().getAuthType();

                        // bit 0: null auth, bit 1: OS auth, bit 2: SSPI auth
                        List<Class<?>> supported = new ArrayList<Class<?>>();
                        if ((types & 1) != 0)
                            supported.add(NullAuthenticationService.class);
                        if ((types & 2) != 0)
                            supported.add(OsAuthenticationService.class);
                        // SSPI is only offered when the local machine can also perform it,
                        // whatever the agent advertises.
                        if ((types & 4) != 0
                                && SspiAuthenticator.isAvailable())
                            supported.add(SspiAuthenticationService.class);

                        // The array can be empty when no known bit is set; newProxy then falls
                        // back to the plain AuthenticationService interface.
                        Class<?>[] ifaces = supported.toArray(new Class<?>[supported.size()]);

                        authService = AuthenticationProxyHandler.newProxy(this, ifaces);
                        authProvider = provider;
                    }
                    catch (InterruptedException ie)
                    {
                        // Restores the interrupt flag for the caller; authService stays null, so
                        // this call returns null.
                        Thread.currentThread().interrupt();
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                    }
                    catch (CfgdException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Returns null when the requested subinterface (for example OsAuthenticationService)
            // was not offered, and also when building failed, since isInstance(null) is false.
            if (iface.isInstance(authService))
                return iface.cast(authService);
            return null;
        }

        else if (iface == BasicIoctlService.class)
        {
            // Each open method returns a channel tied to the provider captured above; isAccessible
            // tracks whether that provider is still connected, and newTask picks the ioctl family
            // (hw, vda, mp, npiv) for every request sent on the channel.
            BasicIoctlService service = new BasicIoctlService()
            {
                public AsyncIoctlChannel openHwChannel(int device)
                {
                    return new RemoteIoctlChannel<CfgdIoctlCmd>(provider)
                    {
                        public boolean isAccessible()
                        {
                            return provider.isConnected();
                        }

                        @Override
                        protected IoctlTask<CfgdIoctlCmd> newTask(ByteBuffer ioctl)
                        {
                            return IoctlTask.hw(device, ioctl);
                        }
                    };
                }

                public AsyncIoctlChannel openVdaChannel(int device)
                {
                    return new RemoteIoctlChannel<CfgdIoctlCmd>(provider)
                    {
                        public boolean isAccessible()
                        {
                            return provider.isConnected();
                        }

                        @Override
                        protected IoctlTask<CfgdIoctlCmd> newTask(ByteBuffer ioctl)
                        {
                            return IoctlTask.vda(device, ioctl);
                        }
                    };
                }

                public AsyncIoctlChannel openMpChannel(int device)
                {
                    return new RemoteIoctlChannel<CfgdIoctlCmd>(provider)
                    {
                        public boolean isAccessible()
                        {
                            return provider.isConnected();
                        }

                        @Override
                        protected IoctlTask<CfgdIoctlCmd> newTask(ByteBuffer ioctl)
                        {
                            return IoctlTask.mp(device, ioctl);
                        }
                    };
                }

                public AsyncIoctlChannel openNpivChannel(int device)
                {
                    // not just version check, but what protocol commands are supported;
                    if (protVersion >= 0x05 && (optionalCmds & 1) != 0)
                    {
                        // Example: protocol version 5 with optionalCmds 2 has bit 0 clear, so this
                        // method returns null instead of a channel.
                        return new RemoteIoctlChannel<CfgdIoctlCmd>(provider)
                        {
                            public boolean isAccessible()
                            {
                                return provider.isConnected();
                            }

                            @Override
                            protected IoctlTask<CfgdIoctlCmd> newTask(ByteBuffer ioctl)
                            {
                                return IoctlTask.npiv(device, ioctl);
                            }
                        };
                    }
                    else
                    return null;
                }

                // The flash channel runs blocking, non-interruptible provider calls and turns
                // every CfgdException and IOException into a FlashException, keeping the original
                // as cause.
                public HbaFlashChannel newFlashChannel(final int device)
                {
                    return new HbaFlashChannel()
                    {
                        public boolean isAccessible()
                        {
                            return provider.isConnected();
                        }

                        public String getVersion(byte maxFmapi)
                                throws FlashException
                        {
                            try
                            {
                                DefaultTask<CfgdGetFlashVerCmd> cmd =
                                        DefaultTask.getFlashVersion(device,
                                        maxFmapi);
                                return provider.execute(cmd)
                                        .getCommand().getVersion();
                            }
                            catch (CfgdException e)
                            {
                                // FMAPI-class errors currently take the same path as every other
                                // CfgdException and are wrapped below.
                                if (e.getErrorClass()
                                        == CfgdException.ErrorClass.FMAPI)
                                {
                                    // TODO: specific error handling
                                }
                                throw new FlashException(e.getMessage(),
                                        e);
                            }
                            catch (IOException ioe)
                            {
                                throw new FlashException(ioe.getMessage(),
                                        ioe);
                            }
                        }

                        /**
                         *
                         * @param file The RemoteFile holding the image; it is
                         * closed before the update is started.
                         */
                        public void update(RemoteFile file)
                                throws FlashException
                        {
                            try
                            {
                                // The file is closed before the command is sent, as the parameter
                                // note states; the update command carries only the file's name,
                                // not its contents.
                                file.close();
                                provider.execute(DefaultTask
                                        .updateFlash(device, file.getName()));
                            }
                            catch (CfgdException e)
                            {
                                throw new FlashException(e.getMessage(),
                                        e);
                            }
                            catch (IOException e)
                            {
                                throw new FlashException(e.getMessage(),
                                        e);
                            }
                        }
                    };
                }

                @Override
                public HbaNvramChannel newNvramChannel(final int device,
                        final HbaNvramChannel.Type type)
                {
                        // Only the exact combination agent 1 with protocol 0 is refused, and the
                        // refusal happens when the channel is requested, not when it is used.
                        if(agentVersion == 0x01 && protVersion == 0x00)
                        {
                            throw new RuntimeException("This requires a newer version of the agent");
                        }
                        // NVRAM access through tasks
                    return new HbaNvramChannel()
                    {
                        public boolean isAccessible()
                        {
                            return provider.isConnected();
                        }

                        @Override
                        public EnumSet<HbaNvramChannel.Flags> readNvram(ByteBuffer nvram)
                                throws Exception
                        {
                            // Each NVRAM operation builds its task, then stamps the agent's type
                            // code and the buffer's remaining byte count before sending. The
                            // length is cast to short, so more than 32767 remaining bytes wraps,
                            // for example 40000 becomes -25536.
                            IoctlTask<CfgdNvramCmd> task = IoctlTask.readNvram(device,
                                    type, nvram);
                            task.getCommand().getNvram().setType(fromType(type));
                            task.getCommand().getNvram().setLength((short) nvram.remaining());
                            // The returned task carries the agent's response, from which the
                            // result flags are read.
                            task = provider.executeInterruptibly(task);

                            return getFlags(task.getCommand().getNvram().getFlags());
                        }

                        @Override
                        public EnumSet<HbaNvramChannel.Flags> defaultNvram(ByteBuffer nvram)
                                throws Exception
                        {
                            IoctlTask<CfgdNvramCmd> task = IoctlTask.defaultNvram(device,
                                    type, nvram);
                            task.getCommand().getNvram().setType(fromType(type));
                            task.getCommand().getNvram().setLength((short) nvram.remaining());
                            task = provider.executeInterruptibly(task);

                            return getFlags(task.getCommand().getNvram().getFlags());
                        }

                        @Override
                        public EnumSet<HbaNvramChannel.Flags> writeNvram(ByteBuffer nvram)
                                throws Exception
                        {
                            IoctlTask<CfgdNvramCmd> task = IoctlTask.writeNvram(device,
                                    type, nvram);
                            task.getCommand().getNvram().setType(fromType(type));
                            task.getCommand().getNvram().setLength((short) nvram.remaining());
                            task = provider.executeInterruptibly(task);

                            return getFlags(task.getCommand().getNvram().getFlags());
                        }

                        /**
                         * Converts the Nvram Type to the agent's value.
                         * @param type
                         * @return the agent's value for the type.
                         */
                        private short fromType(Type type)
                        {
                            // Maps FC to 1, SAS to 2, CNA to 3 and U320 to 4; any other type,
                            // including ones added later to the enum, becomes 0.
                            switch (type)
                            {
                                case FC:
                                    return 1;
                                case U320:
                                    return 4;
                                case SAS:
                                    return 2;
                                case CNA:
                                    return 3;
                                default:
                                    return 0;
                            }
                        }

                        /**
                         * Converts the bitmap flags to EnumSet.
                         * @param bits The agent bitmap of flags.
                         * @return The EnumSet of Flags representing the agent flags.
                         */
                        private EnumSet<Flags> getFlags(short bits)
                        {
                            // Example: bits 3 gives MODIFIED and NEEDS_REBOOT; bits above value 4
                            // are ignored.
                            EnumSet<Flags> flags = EnumSet.noneOf(Flags.class);
                            if ((bits & 1) != 0)
                            {
                                flags.add(Flags.MODIFIED);
                            }
                            if ((bits & 2) != 0)
                            {
                                flags.add(Flags.NEEDS_REBOOT);
                            }
                            if ((bits & 4) != 0)
                            {
                                flags.add(Flags.DEFAULT);
                            }
                            return flags;
                        }
                    };
                }
            };
            return iface.cast(service);
        }

        else if (iface == ScsiPassthruService.class)
        {
            ScsiPassthruService service = new ScsiPassthruService()
            {
                public ScsiCommandResult sendScsiCommand(
                        int dev,
                        byte[] cdb,
                        ByteBuffer data,
                        DataPhase phase,
                        int timeo)
                    throws IOException
                {
                    try
                    {
                        // IOExceptions from the provider pass straight through, since this method
                        // declares IOException.
                        IoctlTask<CfgdScsiPassthruCmd> task = provider.executeInterruptibly(IoctlTask
                                .scsiPassthru(dev, cdb, data, phase, timeo));

                        CfgdScsiPassthruCmd cmd = task.getCommand();

                        // The sense data array is wrapped rather than copied, so the result shares
                        // it with the command object.
                        return new ScsiCommandResult(
                                cmd.getServiceResponse(),
                                cmd.getScsiStatus(),
                                cmd.getTransferLength(),
                                ByteBuffer.wrap(cmd.getSenseData()));
                    }
                    catch (InterruptedException ie)
                    {
                        // Interruption is reported as InterruptedIOException so callers only need
                        // to handle IOException; the original exception is kept as cause.
                        IOException ioe = new InterruptedIOException();
                        ioe.initCause(ie);
                        throw ioe;
                    }
                    catch (CfgdException e1)
                    {
                        // Convert CfgdException to IOE
                        IOException ioe = new IOException(e1.getMessage());
                        ioe.initCause(e1);
                        throw ioe;
                    }
                }
            };
            return iface.cast(service);

        }

        else if (iface == ShutdownService.class)
        {
            ShutdownService service = new RemoteShutdownServiceImpl(provider);
            return iface.cast(service);
        }

        else if (iface == DriverInstallService.class)
        {
            // The installer gets its own file service on the same provider, used alongside its
            // command channel.
            DriverInstallService service =
                    new RemoteInstallationServiceImpl(
                        provider,
                        new RemoteFileServiceImpl(provider));
            return iface.cast(service);
        }

        else if (iface == DiagnosticService.class)
        {
            // Requires protocol version 4 or above; the service also receives this host, not just
            // the provider.
            if (protVersion >= 0x04)
            {
                DiagnosticService service =
                    new RemoteDiagnosticServiceImpl(this, provider);
                return iface.cast(service);
            }
            else
                return null;
        }

        else if (iface == SnmpService.class)
        {
            if (protVersion >= 0x04)
            {
                SnmpService service = new RemoteSnmpServiceImpl(this, provider);
                return iface.cast(service);
            }
            else
                return null;
        }

        else if (iface == SysCfgService.class)
        {
            int flag;
            flag = 2;
            // Example: protocol version 5 with optionalCmds 3 sets bits 0 and 1, so both NPIV
            // channels and this service are available; with optionalCmds 1 this returns null.
            if (protVersion >= 5 && (optionalCmds & flag) != 0)
            {
                SysCfgService service = new RemoteSysCfgServiceImpl(this, provider);
                return iface.cast(service);
            }
            else
                return null;
        }

        else
            return null;
    }

    /**
     * Example: if the provider loses its connection without disconnect being called, state may
     * still read LOGGED_IN but this reports DISCONNECTED.
     */
    public State getState()
    {
        ProtocolProvider provider = this.provider;
        if ((provider != null) && provider.isConnected())
            return state;
        return State.DISCONNECTED;
    }

    public boolean isAvailable()
    {
        return available;
    }

    /**
     * Relies on HostManager.setNewProvider to store a provider in this.provider, which the next
     * block reads; if it stays null the resulting NullPointerException is caught as a
     * RuntimeException and rethrown.
     */
    public void connect()
        throws IOException
    {
        HostManager.setNewProvider(this);

        try
        {
            ProtocolProvider provider = this.provider;
            // Any failure while connecting clears the provider field and rethrows, so getService
            // then throws and getState reports DISCONNECTED.
            provider.connect(getPrimaryAddress());
        
            available = true;
            // The values negotiated by the provider replace whatever the constructor set, so
            // service gating follows the live agent.
            agentVersion = provider.agentVersion;
            protVersion = provider.version;
            optionalCmds = provider.optionalCmds;
        }
        catch (IOException e)
        {
            this.provider = null;
            throw e;
        }
        catch (RuntimeException e)
        {
            this.provider = null;
            throw e;
        }
        catch (Error e)
        {
            this.provider = null;
            throw e;
        }

        try
        {
            // Reads this.provider again, since the local copy was scoped to the block above. The
            // sink forwards provider events to the overridable methods of this host; driverLoaded
            // splits the system object into its identifier and driver info.
            provider.setEventSink(this, new ProtocolProvider.EventSink()
            {
                @Override
                public void deviceAdded(CfgdSysObj added)
                {
                    RemoteHost.this.deviceAdded(added);
                }
                @Override
                public void deviceRemoved(int sysobjid)
                {
                    RemoteHost.this.deviceRemoved(sysobjid);
                }
                @Override
                public void driverLoaded(CfgdSysObj updated)
                {
                    RemoteHost.this.driverLoaded(updated.getIdentifier(),
                            updated.getDriverInfo());
                }
                @Override
                public void driverUnloaded(int sysobjid)
                {
                    RemoteHost.this.driverUnloaded(sysobjid);
                }
                @Override
                public void vdaEvent(int sysobjid, ByteBuffer data)
                {
                    RemoteHost.this.vdaEvent(sysobjid, data);
                }
                @Override
                public void mpEvent(int sysobjid)
                {
                    RemoteHost.this.mpEvent(sysobjid);
                }
            });

            // TCP_CONNECTED is set only after the event sink is in place; the authentication
            // proxy's isOpen requires exactly this state.
            state = State.TCP_CONNECTED;
        }
        catch (RuntimeException rte)
        {
            // A failure while registering the sink tears the connection down through disconnect,
            // which also clears the provider.
            disconnect();
            throw rte;
        }
        catch (Error e)
        {
            disconnect();
            throw e;
        }

        // An interrupt arriving during connect still returns normally, but with the host
        // disconnected and the interrupt flag left set.
        if (Thread.currentThread().isInterrupted())
        {
            disconnect();
        }
    }

    /**
     * Serializes probe calls so two discoveries never interleave on one host.
     */
    private final Object probeLock = new Object();

    public void probe()
        throws IOException, CfgdException
    {
        synchronized (probeLock)
        {
            // An already interrupted thread skips the probe entirely, without error.
            if (!Thread.currentThread().isInterrupted())
            {
                long start = System.currentTimeMillis();
                doProbe();
                long end = System.currentTimeMillis();
                // count is the device total reported by the discovery open inside doProbe.
                System.err.printf("%n%nProbing %d devices took %f seconds%n%n",
                        this.count,
                        (float)(end - start) / 1000d
                        );
            }
        }
    }

    /**
     * Clears the field before calling disconnectImpl so concurrent getService calls see null
     * rather than a provider being torn down. A disconnected event is fired only if the host had
     * logged in, and super.disconnect runs even when there was no provider.
     */
    public void disconnect()
    {
        ProtocolProvider provider = this.provider;
        if (provider != null)
        {
            this.provider = null;
            provider.disconnectImpl();
            // Snapshot of the phase before it is reset, used to decide whether listeners heard of
            // a login.
            State state = this.state;
            this.state = State.DISCONNECTED;
            if (state == State.LOGGED_IN) {
                System.err.printf("****Host Disconnecting....%n%n");
                fireHostDisconnected();
            }
            if (getPurgeOnDisconnect())
                purgeDeviceTree();
        }
        super.disconnect();
    }

    /**
     * These event methods, called from the provider's event sink, only delegate to Host;
     * subclasses can override them to react to remote events.
     */
    protected void deviceAdded(CfgdSysObj added)
    {
        super.deviceAdded(added);
    }

    protected void deviceRemoved(int removed)
    {
        super.deviceRemoved(removed);
    }

    protected void driverLoaded(int dev, CfgdDriverInfo loaded)
    {
        super.driverLoaded(dev, loaded);
    }

    protected void driverUnloaded(int dev)
    {
        super.driverUnloaded(dev);
    }

    protected void vdaEvent(int sysobj, ByteBuffer data)
    {
        super.vdaEvent(sysobj, data);
    }

    /**
     * Device count from the most recent discovery open, written by doProbe and printed by probe.
     */
    int count = 0;

    /**
     * Dispatches host info and discovery open together, then handles host info first: it sets the
     * operating system and fires the connected event. Discovery then fetches devices with up to 10
     * requests in flight, adding each to the device tree in dispatch order. An interrupt cancels
     * the open request and disconnects the host.
     */
    private void doProbe()
        throws CfgdException,
               IOException
    {
        Future<HostInfoTask> fhit = provider.dispatch(HostInfoTask.newInstance());
        Future<DiscoveryTask> fopen = provider.dispatch(DiscoveryTask.open());
        try
        {
            try
            {
                CfgdHostInfoCmd hic = fhit.get().getResponse();
                // Defaults to little endian; only the BIG_ENDIAN flag in the host info switches
                // it.
                ByteOrder order = ByteOrder.LITTLE_ENDIAN;
                if (hic.getFlags().contains(CfgdHostInfoCmd.Flag.BIG_ENDIAN))
                    order = ByteOrder.BIG_ENDIAN;
                OperatingSystem os = new OperatingSystem(
                        hic.getOsName(),
                        hic.getOsNameExtra(),
                        hic.getOsVersion(),
                        hic.getOsType(),
                        hic.getArch(),
                        order,
                        hic.getOsMajor(),
                        hic.getOsMinor(),
                        hic.getOsUpdate()
                        );
                super.setOperatingSystem(os);
                // The connected event depends on host info succeeding; if host info fails, no
                // connected event is fired although discovery still adds devices.
                fireHostConnected();
            }
            catch (ExecutionException e)
            {
                // host info failures are ignored; discovery still proceeds
            }

            try
            {
                DiscoveryTask open = provider.completeInterruptibly(fopen);
                CfgdDiscoveryCmd disc = open.getResponse();
                int count = disc.getCount();
                this.count = count;
                // keep up to 10 discovery requests in flight
                Queue<Future<DiscoveryTask>> queue = new LinkedList<Future<DiscoveryTask>>();
                // Example: count 25 dispatches 10 requests, leaving 15; each poll dispatches one
                // more until the remainder hits 0, then the next poll dispatches close once, so 25
                // devices are added. With count 0 the queue stays empty, the loop never runs and
                // close is never sent.
                for (int i = 0; i < 0x0a && count > 0; ++i, --count)
                    queue.add(provider.dispatch(DiscoveryTask.next()));
                boolean closed = false;
                for (Future<DiscoveryTask> t; (t = queue.poll()) != null;)
                {
                    if (count > 0)
                    {
                        queue.add(provider.dispatch(DiscoveryTask.next()));
                        --count;
                    }
                    else if (!closed)
                    {
                        closed = true;
                        provider.dispatch(DiscoveryTask.close());
                    }
                    // Blocks until this request completes; an ExecutionException ends the loop,
                    // leaving any later requests in the queue unread.
                    CfgdSysObj dev = t.get().getPayload();
                    super.deviceAdded(dev);
                }
            }
            catch (ExecutionException ee)
            {
                ee.printStackTrace();
            }
            catch (CancellationException ce)
            {
                // CancellationException is unchecked and is rethrown unchanged to the caller.
                throw ce;
            }
        }
        catch (InterruptedException ie)
        {
            // Cancels the discovery open, clears the interrupt flag and disconnects, so probe
            // returns without error and without the interrupt flag.
            fopen.cancel(true);
            Thread.interrupted();
            disconnect();
        }
    }

    /**
     * Notifies both the Host's own listeners and HostManager's listeners of this host.
     */
    protected void fireHostConnected()
    {
        super.fireHostConnected();
        HostManager.getInstance().fireHostConnected(this);
    }

    /**
     * Same two-level notification as fireHostConnected, for disconnects.
     */
    protected void fireHostDisconnected()
    {
        super.fireHostDisconnected();
        HostManager.getInstance().fireHostDisconnected(this);
    }

///// auth service proxy

    private static class AuthenticationProxyHandler
        implements InvocationHandler,
                   NullAuthenticationService,
                   SspiAuthenticationService,
                   OsAuthenticationService
    {
///// instance data

        private final RemoteHost host;

        /**
         * True until a login succeeds or fails fatally; isOpen also requires the host to be in
         * TCP_CONNECTED.
         */
        private volatile boolean open = true;

        /**
         * Additional message from the last failed login, null until one fails.
         */
        private volatile String statusMsg = null;

///// constructors

        private AuthenticationProxyHandler(RemoteHost host)
        {
            this.host = host;
        }

///// factory methods

        /**
         *
         * @param host
         * @param ifaces the authentication interfaces the proxy implements
         * @return
         */
        @SuppressWarnings("unchecked")
        public static AuthenticationService newProxy(
                RemoteHost host, Class... ifaces)
        {
            // Keeps only interfaces the handler implements and logs the rest with a stack trace;
            // if none remain, the proxy implements just AuthenticationService, so a proxy is
            // always returned.
            AuthenticationProxyHandler h = new AuthenticationProxyHandler(host);
            List<Class<?>> proxied = new ArrayList<Class<?>>(ifaces.length);
            for (Class<?> iface : ifaces)
            {
                if (iface.isInstance(h))
                    proxied.add(iface);
                else
                    LOG.log(Level.WARNING,
                            "Authentication proxy handler does not support "
                            + iface.getName(),
                            new Exception());
            }

            if (proxied.isEmpty())
                proxied.add(AuthenticationService.class);

            ClassLoader cl = h.getClass().getClassLoader();
            return (AuthenticationService)
                Proxy.newProxyInstance(cl,
                                       proxied.toArray(new Class<?>[proxied.size()]),
                                       h);
        }

///// method interceptors

        public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable
        {
            try
            {
                // The handler's own no-argument login performs null authentication, so calls
                // declared by SspiAuthenticationService are routed to a separate object whose
                // login runs the SSPI exchange instead.
                Object target = this;
                if (method.getDeclaringClass()
                        .equals(SspiAuthenticationService.class))
                {
                    target = new SspiAuthenticationService()
                    {
                        public void login()
                                throws CredentialException,
                                LoginException,
                                InterruptedException
                        {
                            loginSspi();
                        }
                    };
                }
                // Reflective call; InvocationTargetException is unwrapped below so callers see the
                // LoginException or other exception actually thrown.
                return method.invoke(target,
                                     args
                                     );
            }
            catch (IllegalAccessException iae)
            {
                // Wraps IllegalAccessException as IllegalAccessError because the proxy's callers
                // would not expect the checked exception.
                throw (Error) new IllegalAccessError(iae.getMessage())
                        .initCause(iae);
            }
            catch (InvocationTargetException ite)
            {
                // Unwrap and throw
                throw ite.getTargetException();
            }
        }

///// public interface implementation

        public void login()
            throws LoginException, InterruptedException
        {
            loginImpl(LoginTask.nullAuth());
        }

        public void login(String username, char[] password)
            throws LoginException, InterruptedException
        {
            try
            {
                loginImpl(LoginTask.auth(username, password));
            }
            finally
            {
                // The caller's password array is zeroed whether the login succeeds or fails, so it
                // cannot be reused afterwards.
                Arrays.fill(password, (char) 0);
            }
        }

        public boolean isOpen()
        {
            return open && host.getState() == State.TCP_CONNECTED;
        }

        public String getStatusMessage()
        {
            return statusMsg;
        }

        public String toString()
        {
            // getClass() is the handler class, so this lists the handler's interfaces, not the
            // proxy's subset.
            return "Authentication service "+Arrays.toString(getClass().getInterfaces());
        }

///// implementation utility methods

        private void loginSspi()
            throws LoginException, InterruptedException
        {
            // Runs the SSPI handshake: it acquires credentials for the chosen package, tells the
            // agent the package, then exchanges tokens until the client context is complete. On
            // success it marks the host LOGGED_IN and closes the service. Credentials are freed in
            // every case.
            SspiAuthenticator sspi = null;
            try
            {
                // The target name is built from the service class HOST and the upper-cased host
                // name.
                String target = SspiAuthenticator.makeSpn("HOST", host.getHostName().toUpperCase());
                sspi = new SspiAuthenticator(target);

                String packageName =
                    System.getProperty(
                        "com.pelravex.hbaconfig.sspi.package",
                        "Negotiate"
                        );
                // Package defaults to Negotiate unless the system property overrides it; the
                // returned size bounds every token buffer.
                int size = sspi.acquireCredentials(packageName);

                host.provider.executeInterruptibly(LoginTask.acquire(packageName));

                // allocate followed by flip leaves position and limit at 0, so the first
                // genClientContext call starts with an empty input token.
                ByteBuffer token = (ByteBuffer) ByteBuffer.allocate(size).flip();
                // Each false return means the context needs another round, so the current token is
                // sent to the agent and the loop continues.
                while (!sspi.genClientContext(token))
                {
                    LoginTask<CfgdLoginSspiCmd> task = LoginTask.accept(token);
                    host.provider.executeInterruptibly(task);
                }

                // The last genClientContext call may still produce a token the agent must receive
                // before the login is complete.
                if (token.hasRemaining())
                    host.provider.executeInterruptibly(LoginTask.accept(token));

                host.state = RemoteHost.State.LOGGED_IN;
                open = false;
            }
            catch (IllegalArgumentException e)
            {
                LoginException le = new LoginException(e.getMessage());
                le.initCause(e);
                throw le;
            }
            catch (NoSuchProviderException e)
            {
                LoginException le = new LoginException(e.getMessage());
                le.initCause(e);
                throw le;
            }
            catch (IOException ioe)
            {
                LoginException le = new LoginException(ioe.getMessage());
                le.initCause(ioe);
                throw le;
            }
            catch (CfgdException e)
            {
                // A fatal error closes the service; a non-fatal one leaves it open so the caller
                // can retry.
                this.open = !e.isFatalError();
                statusMsg = e.getAdditionalMessage();
                throw translatedException(e);
            }
            finally
            {
                if (sspi != null) sspi.free();
            }
        }

        /**
         * Shared by the null and username/password logins; the session switches to LOGGED_IN only
         * after the agent accepts the task.
         */
        private void loginImpl(LoginTask<CfgdLoginOsCmd> task)
            throws LoginException, InterruptedException
        {
            try
            {
                host.provider.executeInterruptibly(task);
                host.state = RemoteHost.State.LOGGED_IN;
                open = false;
            }
            catch (IOException ioe)
            {
                LoginException le = new LoginException(ioe.getMessage());
                le.initCause(ioe);
                throw le;
            }
            catch (CfgdException e)
            {
                this.open = !e.isFatalError();
                statusMsg = e.getAdditionalMessage();
                throw translatedException(e);
            }
        }

        /**
         *
         * @param cause
         */
        private LoginException translatedException(CfgdException cause)
        {
            // Protocol error 0x04 becomes CredentialException, 0x39 becomes AuthorizationException
            // and any other becomes FailedLoginException, always keeping the CfgdException as
            // cause. le is declared in the first case and reused in default, since all cases share
            // the switch block's scope.
            switch (cause.getProtocolError())
            {
            case 0x04:
                LoginException le = new CredentialException(cause.getMessage());
                le.initCause(cause);
                return le;
            case 0x39:
                return new AuthorizationException(cause.getMessage(), cause);
            default:
                le = new FailedLoginException(cause.getMessage());
                le.initCause(cause);
                return le;
            }
        }
    };
}
