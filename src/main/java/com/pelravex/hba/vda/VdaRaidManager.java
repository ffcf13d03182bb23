/*
 * Builds a RaidManager that callers reach only through a java.lang.reflect.Proxy, whose
 * SynchronizedDelegateHandler forwards each call to a private VdaEventRaidManager; that class
 * extends AbstractRaidManager and turns group, member, hot-spare, partition and LUN requests into
 * BinaryCLIImpl commands. After each command the in-memory model is rebuilt from the group, device
 * and partition info that the firmware returns. When a command throws
 * ExternalModificationException, the device inventory is re-read and the step is either sent again
 * or the group is refreshed. The first probe() registers a firmware event listener whose callbacks
 * (disk changes, group updates, LUN changes, device changes, firmware resets) resync the same
 * model, and groups with a running operation get a GroupRefreshTask every 10 seconds until the
 * operation stops. VdaParameters and its NvRamParameters subclass supply defaults, limits and
 * migration paths, which getParameters caches for three seconds.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.AbstractRaidManager;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.LocalHotSpare;
import com.pelravex.vda.Partition;
import com.pelravex.vda.PassthruDevice;
import com.pelravex.vda.RaidGeometry;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidLun;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.vda.event.BlockDeviceAdapter;
import com.pelravex.vda.event.BlockDeviceEvent;
import com.pelravex.vda.event.BlockDeviceListener;
import com.pelravex.vda.event.BlockDeviceUsageChangeEvent;
import com.pelravex.vda.event.DeviceAdapter;
import com.pelravex.vda.event.DevicePropertyEvent;
import com.pelravex.vda.event.RaidGroupAdapter;
import com.pelravex.vda.event.RaidGroupEvent;
import com.pelravex.vda.event.RaidGroupPropertyEvent;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Concrete implementation of RaidManager using VDA functions.
 * 
 */
@SuppressWarnings("unused")
public final class VdaRaidManager
{
    /**
     * The ATTO VDA-enabled adapter types.
     */
    public enum AdapterType {
        /**
         * A 3GB adapter.
         */
        _3GB,
        /**
         * A 6GB adapter.
         */
        _6GB
    }
    
    /**
     * Initializes the RaidManager using VDA functions.
     * 
     * @param cli A reference to the CLI.
     * @param adapter The type of adapter it is.
     * @param executor The executor used for the synchronized proxy.
     * @return A synchronized RaidManager.
     */
    public static RaidManager newInstance(BinaryCLIImpl cli,
                                          AdapterType adapter,
                                          VdaTaskExecutor executor)
    {
        // The delegate is built before the proxy exists, so its source field is still null here.
        // checkGroup, checkPartition, getExecutor and VdaRaidGroup construction all read source,
        // so they only work once the assignment below has run.
        VdaEventRaidManager delegate = new VdaEventRaidManager(cli, adapter, executor);
        // Proxy needs an InvocationHandler. Every RaidManager method called on the returned object
        // reaches this handler, which holds both the delegate and the executor; getExecutor later
        // gets this handler back from the proxy and casts it to SynchronizedDelegateHandler.
        SynchronizedDelegateHandler h = new SynchronizedDelegateHandler(delegate, executor);
        // The proxy implements only the RaidManager interface, so callers can reach nothing of
        // VdaEventRaidManager outside that interface; it is defined in the handler's class loader.
        Object proxy = Proxy.newProxyInstance(h.getClass().getClassLoader(),
                                              new Class<?>[] { RaidManager.class },
                                              h);
        RaidManager manager = (RaidManager)proxy;
        
        // source ties the delegate to its own proxy. Groups hand the proxy out as their manager,
        // and checkGroup and checkPartition accept an object only when its manager is this exact
        // proxy by reference.
        delegate.source = manager;
        
        return manager;
    }
    
    // VDA manager mostly mixes in some VDA APIs with the default machinery
    private static class VdaEventRaidManager extends AbstractRaidManager
    {
        /**
         * Keeps one VdaParameters for three seconds. Example: a value stored at 1000 ms gets
         * expiry 4000; a read at 4000 ms still returns it because the test is strictly greater,
         * while a read at 4001 ms clears it and returns null so the caller reloads.
         */
        private static final class ParameterCache {
            /**
             * Because expiry starts at zero the time test passes at once, but cache is also null,
             * so the first read returns null either way.
             */
            private transient long expiry = 0;
            private transient VdaParameters cache = null;
    
            public VdaParameters getParameters() {
                // The field is copied first, and the expiry branch clears both the copy and the
                // field, so the method returns either the live entry or null and never an expired
                // one.
                VdaParameters cache = this.cache;
                
                if(System.currentTimeMillis() > expiry) {
                    cache = this.cache = null;
                }
                
                return cache;
            }
    
            public void cacheParameters(VdaParameters params) {
                // The three-second window starts when the value is stored, not when it was loaded.
                expiry = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(3);
                cache = params;
            }
        }
        
        private final BinaryCLIImpl cli;
        /**
         * The proxy created by newInstance. It is assigned from outside after construction and
         * read by checkGroup, checkPartition, getExecutor and each new VdaRaidGroup.
         */
        private RaidManager source;
        /**
         * Shared scheduler that installProbeTask uses to run the periodic group refreshes.
         */
        private ScheduledExecutor scheduler = ScheduledExecutor.getInstance();
        
        /**
         * The same object the superclass holds, kept with its VDA type so that sync,
         * refreshDeviceInventory, identify and the hot-spare helpers can be called without casts.
         */
        protected final VdaDeviceManager deviceManager;
        /**
         * Null when the firmware does not report TASK_SCHEDULING; getScheduler and probe test for
         * null before using it.
         */
        protected final VdaTaskScheduler taskScheduler;
        
        private final Logger logger;
        private final AdapterType type;
        /**
         * Per-manager cache used by getParameters.
         */
        private final ParameterCache parameters = new ParameterCache();
        
        private VdaEventRaidManager(BinaryCLIImpl     cli,
                                    AdapterType      type,
                                    VdaTaskExecutor executor)
        {
            // The device manager is created from the same cli and executor and handed to the
            // superclass; the cast a few lines below depends on that object being a
            // VdaDeviceManager.
            super(VdaDeviceManager.newInstance(cli, executor));
            
            // A null cli is rejected before any field of this class is set.
            if(cli == null) {
                throw new NullPointerException();
            }
            
            this.cli = cli;
            this.deviceManager = (VdaDeviceManager)super.deviceManager;
            // Reuses the superclass logger, so messages from both layers go to one logger.
            this.logger = super.logger;
            this.type = type;
            
            // The scheduler is built only when the firmware reports task scheduling; otherwise the
            // final field stays null for the life of the manager.
            if(cli.getCapabilities().isSupported(Capability.TASK_SCHEDULING)) {
                taskScheduler = VdaTaskScheduler.newInstance(deviceManager, cli, executor);
            }
            else {
                taskScheduler = null;
            }
            
            // Stops a group's periodic refresh task when the group is deleted, or when its
            // operation leaves the OK state.
            addRaidGroupListener(new RaidGroupAdapter() {
                @Override
                public void groupDeleted(RaidGroupEvent e) {
                    cancel((VdaRaidGroup)e.getGroup());
                }
                
                @Override
                public void groupReconfigured(RaidGroupPropertyEvent rgpe) {
                    RaidGroup group = rgpe.getGroup();
                    RaidOperation newOp = group.getAttributes().getOperation();
                    RaidOperation oldOp = rgpe.getPreviousState().getOperation();
                    // Only a change from an OK operation to anything else cancels the task.
                    // Example: a REBUILD going from OK to HALTED cancels it, while null to OK or
                    // HALTED to OK cancels nothing; VdaRaidGroup.update installs a new task for a
                    // newly running operation.
                    boolean wasWorking = ((oldOp != null) && (oldOp.getState() == RaidOperation.State.OK));
                    boolean isWorking = ((newOp != null) && (newOp.getState() == RaidOperation.State.OK));
                    
                    if(wasWorking && !isWorking) {
                        cancel((VdaRaidGroup)group);
                    }
                }
                
                // cancel(false) lets a refresh that is already running finish. Clearing probe
                // afterwards is what GroupRefreshTask checks to stop early, and it also lets
                // update install a fresh task later.
                private void cancel(VdaRaidGroup group) {
                    System.err.println("-->> Cleaning up task for " + group.getName());
                    if(group.probe != null) {
                        group.probe.cancel(false);
                        group.probe = null;
                    }
                }
            });
            
            // Forwards device property changes so that the identify state of member disks rolls up
            // into the mirror-set flags of their group.
            super.deviceManager.addDeviceListener(new DeviceAdapter() {
                @Override
                public void devicePropertiesChanged(DevicePropertyEvent e) {
                    VdaEventRaidManager.this.devicePropertiesChanged(e);
                }
            });
                    
            fixFirmwareTime();
        }
        
        /**
         * Returns the cached parameters while they are less than three seconds old; otherwise it
         * loads and caches new ones. A built-in fallback is cached exactly like values read from
         * the firmware.
         */
        public Parameters getParameters() {
            // the parameters are cached for a few seconds before being reloaded
            
            VdaParameters params = parameters.getParameters();
            
            if(params == null) {
                params = loadParameters();
                
                parameters.cacheParameters(params);
            }
            
            return params;
        }
        
        /**
         * Chooses the parameter source in this order: adapter info when ADAPTER_INFO is supported
         * and that info supports defaults, then the NVRAM defaults when OEM_CONFIG is supported,
         * then the built-in VdaParameters. The NvRamParameters constructors take this manager for
         * its adapter type and logger.
         */
        private VdaParameters loadParameters() {
            Capabilities caps = cli.getCapabilities();
            
            if(caps.isSupported(Capability.ADAPTER_INFO)) {
                // An IOException while reading adapter info is swallowed without logging, and the
                // choice falls through to the NVRAM or built-in source.
                try {
                    VdaAdapterInfo ai = cli.getAdapterInfo();
                    
                    if(ai.supportsDefaults()) {
                        logger.info("Using VdaAdapterInfo for defaults");
                        return new NvRamParameters(ai, this, caps);
                    }
                }
                catch(IOException e) { }
            }
            
            // When OEM_CONFIG is supported but reading the defaults fails, a warning is logged and
            // the built-in parameters are returned.
            if(caps.isSupported(Capability.OEM_CONFIG)) {
                try {
                    return new NvRamParameters(cli.getNvRamDefaults(), this, caps);
                }
                catch(IOException e) { 
                    logger.log(Level.WARNING, 
                               "Could not retrieve default parameters from the firmware for this reason: " +
                                e.getMessage());
                }
            }
            else {
                logger.log(Level.WARNING, 
                           "The version of firmware does not support the retrieval of the default " +
                           "parameters.  Now returning built-in defaults.");
            }
            
            return new VdaParameters(this, type, caps);
        }
        
        public DeviceManager getDeviceManager() {
            // Hands out the device manager's proxy rather than the object itself, which matches
            // what each VdaRaidGroup stores as its device manager.
            return deviceManager.getProxy();
        }
        
        /**
         * Stays true until the first public probe. getAndSet is atomic, so the firmware event
         * listener is added exactly once even if probe is called again or from two threads.
         */
        private final AtomicBoolean initialProbe = new AtomicBoolean(true);
        
        public void probe()
            throws IOException
        {
            if(initialProbe.getAndSet(false)) {
                // Each firmware event is forwarded to the matching private handler on this
                // manager.
                cli.getEventDispatcher().addVdaListener(new VdaEventDispatcher.VdaEventListener() {
                    public void groupUpdated(VdaEventDispatcher.RaidGroupState state) {
                        VdaEventRaidManager.this.groupUpdated(state);
                    }
                    public void disksChanged() {
                        VdaEventRaidManager.this.disksChanged();
                    }
                    public void firmwareReset() {
                        VdaEventRaidManager.this.firmwareReset();
                    }
                    public void lunChanged(VdaEventDispatcher.LunState state) {
                        VdaEventRaidManager.this.lunChanged(state);
                    }

                    @Override
                    public void deviceChanged(Device.Address addr) {
                        VdaEventRaidManager.this.deviceChanged(addr);
                    }
                });
            }
            
            // The public entry point always rescans disks; internal callers such as expressSetup
            // use probe(false) to skip the scan.
            probe(true);
        }
        
        /**
         * Rebuilds the whole model. It syncs adapter info when that is supported, optionally asks
         * the firmware to rescan disks, re-reads the device inventory, reads every group,
         * reconciles the group map, and reloads each group's partitions.
         */
        protected void probe(boolean rescanDisks)
            throws IOException
        {
            try {
                if(cli.getCapabilities().isSupported(Capability.ADAPTER_INFO)) {
                    deviceManager.sync(cli.getAdapterInfo());
                }
                
                if(rescanDisks) {
                    cli.deviceScan();
                }
                
                // The inventory read here is passed to updateAllGroups, so every member lookup
                // uses one consistent snapshot of the devices.
                VdaDevInfo[] devices = deviceManager.refreshDeviceInventory();
                VdaGrpInfo[] groups = cli.getAllGroupInfo();
                
                updateAllGroups(groups, devices);
                
                // this.groups is the superclass map, already reconciled by updateAllGroups, so
                // groups removed there are not visited.
                for(RaidGroup group : this.groups.values()) {
                    refreshPartitions((VdaRaidGroup)group);
                }
            }
            catch(ExternalModificationException eme) {
                // On a concurrent firmware change the whole probe starts again without another
                // disk scan; each restart is a recursive call.
                logger.log(Level.WARNING, 
                          "State change during probe (" + eme.getMessage() + "), restarting...");
                probe(false);
            }
            
            // Runs once per outer call, after any restart has finished, and only for probes that
            // rescanned disks.
            if(rescanDisks && (taskScheduler != null)) {
                taskScheduler.refreshSchedule();
            }
        }
        
        public void save()
            throws IOException
        {
            cli.saveConfiguration();
        }
        
        public TaskScheduler getScheduler() {
            return (taskScheduler == null) ? null : taskScheduler.getProxy();
        }
        
        public void expressSetup(RaidGroup.Type type)
            throws IOException
        {
            // The firmware builds the groups by itself, so the model is rebuilt with a probe that
            // skips the disk scan.
            cli.createQuickRaid(type);
            probe(false);
        }
        
        /**
         * Derives the mirror, stripe and span counts from the geometry, builds the group info
         * record the firmware expects, and passes it to the private createGroup overload. Example:
         * a striped, mirrored type with six distinct new members and mirror width 2 gives mirrors
         * 2, stripes 3 and spans 1; a type that is neither striped nor mirrored with three members
         * gives mirrors 1, stripes 1 and spans 3.
         */
        public RaidGroup createGroup(String         name,
                                     RaidGeometry   geometry,
                                     Map<Argument, ?> args)
            throws IOException
        {
            // The LinkedHashSet drops duplicate devices and keeps the geometry's order, so the
            // counts below use distinct devices and members are added in the order given.
            Set<BlockDevice> devs = new LinkedHashSet<BlockDevice>(geometry.getNewMembers());
            RaidGroup.Type type = geometry.getType();
            int mirrors = 1, spans = 1, stripes = 1;
            
            if(type.isMirrored()) {
                mirrors = geometry.getMirrorWidth();
                // The message reports the width minus one, so a width of 1 is shown as "Invalid
                // mirror count: 0".
                if(mirrors < 2) {
                    throw new IllegalArgumentException("Invalid mirror count: " + (mirrors - 1));
                }
            }
            
            if(type.isStriped()) {
                // Integer division drops any remainder: seven devices with mirror width 2 give
                // three stripes.
                stripes = devs.size() / mirrors;
            }
            else {
                spans = devs.size() / mirrors;
            }
            
            VdaGrpInfo grpInfo;
            // With VDA_GRP_INFO2, the extended record carries the axle depth and later selects the
            // single-call create path; the object returned by setAxleDepth is the one configured
            // below.
            if (cli.getCapabilities().isSupported(Capability.VDA_GRP_INFO2)) {
                VdaGrpInfo2 grpInfo2 = new VdaGrpInfo2(name);
                grpInfo = grpInfo2.setAxleDepth(geometry.getAxleDepth());
            }
            else {
                grpInfo = new VdaGrpInfo(name);
            }
            grpInfo.setType(type);
            grpInfo.setInterleave(geometry.getInterleave());
            grpInfo.setBlockSize(geometry.getBlockSize());
            grpInfo.setSpanDepth(spans);
            grpInfo.setStripeWidth(stripes);
            grpInfo.setMirrorWidth(mirrors);
            
            Argument arg = Argument.FEATURE_SET;
            // The FEATURE_SET argument is passed on as a raw Set, with no type check on its
            // elements.
            grpInfo.setFeaturesWithoutMask((Set) args.get(arg));
            // Overprovisioning is sent only for SSD groups, narrowed to a byte.
            if (geometry.isSsdMedia()) {
                grpInfo.setOverprovision((byte)geometry.getOverProvision());
            }

            return createGroup(grpInfo, devs, args);
        }
        
        public void deleteGroup(RaidGroup group)
            throws IOException
        {
            // Ownership is checked first, so a group from another manager fails before any
            // firmware command is sent.
            checkGroup(group);
            
            cli.rgDelete(group);
            // The model changes only after the firmware delete returns. removeGroup also re-reads
            // the former member disks and the group's local hot spares.
            removeGroup(group);
        }
        
        /**
         * Grows a valid group in the mode given by the geometry. Without VDA_GRP_INFO2 this takes
         * three firmware steps (add storage, add members, commit); with it, a single expand call
         * does the work.
         */
        public void addCapacity(RaidGroup         group,
                                RaidGeometry      geometry,
                                Map<Argument, ?> args)
            throws IOException
        {
            checkGroup(group);
            
            // Unlike the operation methods, an invalid group here is an error rather than a silent
            // no-op.
            if(!group.isValid()) {
                throw new IllegalArgumentException();
            }
            
            RaidGroup.Type type = group.getAttributes().getType();
            RaidGroup.Type mode = geometry.getExpansionMode();
            
            // A null expansion mode means the geometry offers no way to grow this group type.
            if(mode == null) {
                throw new IOException("Adding capacity to " + type + 
                                      " groups is not supported");
            }
            
            VdaRaidGroup vdaGroup = (VdaRaidGroup)group;
            if (!cli.getCapabilities().isSupported(Capability.VDA_GRP_INFO2)) {
                Set<BlockDevice> devs = new LinkedHashSet<BlockDevice>(geometry.getNewMembers());
                cli.rgAddStorage(group, mode);
                addMembers(vdaGroup, devs);
                commit(vdaGroup, args);
            }
            else {
                expand(vdaGroup, geometry, args);
            }
        }
        
        /**
         * Follows the same flow as addCapacity. The target type is read only for the error
         * message, and the firmware mode again comes from getExpansionMode.
         */
        public void migrate(RaidGroup         group,
                            RaidGeometry      geometry,
                            Map<Argument, ?> args)
            throws IOException
        {
            checkGroup(group);
            
            if(!group.isValid()) {
                throw new IllegalArgumentException();
            }
            
            RaidGroup.Type newType = geometry.getType();
            RaidGroup.Type mode = geometry.getExpansionMode();
            
            if(mode == null) {
                throw new IOException("Migrating from " + 
                                      group.getAttributes().getType() +
                                      " to " + newType + " is not supported");
            }
            
            VdaRaidGroup vdaGroup = (VdaRaidGroup)group;
            if (!cli.getCapabilities().isSupported(Capability.VDA_GRP_INFO2)) {
                Set<BlockDevice> devs = new LinkedHashSet<BlockDevice>(geometry.getNewMembers());
                cli.rgAddStorage(group, mode);
                addMembers(vdaGroup, devs);
                commit(vdaGroup, args);
            }
            else {
                expand(vdaGroup, geometry, args);
            }
        }
   
        /**
         * Sends one expand command, links the new devices to the group, and then resyncs the group
         * and its partitions.
         */
        private void expand(VdaRaidGroup vdaGroup, RaidGeometry geometry, Map<Argument, ?> args)
            throws IOException
        {
            VdaGrpInfo committed;
            try {
                committed = cli.expand(vdaGroup, geometry, args);
                List<BlockDevice> devs = geometry.getNewMembers();
                vdaGroup.addMembers(devs.toArray(new BlockDevice[devs.size()]));
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while " +
                           "expanding \"" + vdaGroup.getName() +
                           "\".  Reprobing.", eme);
                // After a concurrent change the inventory is re-read and the whole expand is sent
                // again. The return skips the resync below, because the retried call has already
                // done it.
                refreshDiskInventory();
                expand(vdaGroup, geometry, args);
                return;
            }
            
            // Resync failures are only logged, because by this point the firmware has already
            // accepted the expansion.
            try{
                refreshAll(vdaGroup, committed);
            }
            catch(IOException ioe) {
                logger.log(Level.WARNING,
                           "An exception occurred syncing the state after " +
                           "expanding \"" + vdaGroup.getName() + "\".",
                           ioe);
            }
        }
        
        /**
         * Invalid groups are ignored silently. The rebuild command is followed by a full refresh;
         * a concurrent change re-reads the inventory and repeats both steps.
         */
        public void rebuild(RaidGroup group) throws IOException {
            checkGroup(group);
            
            if(!group.isValid()) {
                return;
            }
            
            try {
                cli.rebuild(group);
                refresh((VdaRaidGroup)group);
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while " +
                           "starting rebuild on \"" + group.getName() +
                           "\".  Reprobing.", eme);
                refreshDiskInventory();
                rebuild(group);
            }
        }
        
        public void rebuild(RaidMember member, BlockDevice device)
            throws IOException
        {
            RaidGroup group = member.getGroup();
            checkGroup(group);
            
            if(!group.isValid()) {
                return;
            }
            
            // grpInfo stays null until the firmware call returns. In the handler below, null means
            // the command itself did not complete, so it is sent again; non-null means the command
            // succeeded and only the refresh was interrupted, so the group is just refreshed
            // against the new inventory. setFeatures, identify and the new*Operation methods
            // follow the same pattern.
            VdaGrpInfo grpInfo = null;
            try {
                grpInfo = cli.rebuild(member, device);
                refresh((VdaRaidGroup)group, grpInfo);
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while " +
                           "starting member replacement on \"" + group.getName() +
                           "\".  Reprobing.", eme);
                VdaDevInfo[] devs = refreshDiskInventory();
                
                if(grpInfo == null) {
                    rebuild(member, device);
                }
                else {
                    refresh((VdaRaidGroup)group, devs);
                }
            }
        }
        
        /**
         * Starts an operation. REBUILD and ERASE use their own commands and then reach the refresh
         * at the end. WRITE_PATTERN, CONVERT and both initialization types are rejected. Any other
         * type goes to newStartOperation, which refreshes by itself, hence the early return.
         */
        public void startOp(RaidGroup group, RaidOperation.Type op)
            throws IOException
        {
            checkGroup(group);
            
            if(!group.isValid()) {
                return;
            }
            
            switch(op) {
                case REBUILD:
                    rebuild(group);
                    break;
                case ERASE:
                    cli.rgErase(group);
                    break;
                case WRITE_PATTERN:
                    throw new IOException("Starting a write pattern is not supported");
                case CONVERT:
                    throw new IOException("Conversion cannot be started directly");
                case INIT_ADVANCED:
                case INIT_EXPRESS:
                    throw new IOException("Initialization cannot be started directly");
                default:
                    newStartOperation(group, op);
                    return;
            }
            
            refresh((VdaRaidGroup)group);
        }
        
        /**
         * Halts an operation. The listed types map to their own halt commands followed by a
         * refresh; any other type uses the generic pause command through newHaltOperation.
         */
        public void haltOp(RaidGroup group, RaidOperation.Type op) throws IOException {
            checkGroup(group);
            
            if(!group.isValid()) {
                return;
            }
            
            switch(op) {
                case REBUILD:
                    cli.rgHaltRebuild(group);
                    break;
                case ERASE:
                    cli.rgHaltErase(group);
                    break;
                case WRITE_PATTERN:
                    cli.rgHaltWritePattern(group);
                    break;
                case CONVERT:
                    cli.rgHaltConversion(group);
                    break;
                case INIT_ADVANCED:
                case INIT_EXPRESS:
                    cli.rgHaltInitialization(group);
                    break;
                default:
                    newHaltOperation(group, op);
                    return;
            }
            
            refresh((VdaRaidGroup)group);
        }

        /**
         * Works like haltOp but with the matching resume commands; unlisted types go through
         * newResumeOperation.
         */
        public void resumeOp(RaidGroup group, RaidOperation.Type op) throws IOException {
            checkGroup(group);
            
            if(!group.isValid()) {
                return;
            }
            
            switch(op) {
                case REBUILD:
                    cli.rgResumeRebuild(group);
                    break;
                case ERASE:
                    cli.rgResumeErase(group);
                    break;
                case WRITE_PATTERN:
                    cli.rgResumeWritePattern(group);
                    break;
                case CONVERT:
                    cli.rgResumeConversion(group);
                    break;
                case INIT_ADVANCED:
                case INIT_EXPRESS:
                    cli.rgResumeIntialization(group);
                    break;
                default:
                    newResumeOperation(group, op);
                    return;
            }
            
            refresh((VdaRaidGroup)group);
        }

        /**
         * The firmware may return updated group info or null; on null, the group info is fetched
         * again by name. A concurrent change repeats the whole cancel.
         */
        public void cancelOp(RaidGroup group, RaidOperation.Type type) throws IOException {
            checkGroup(group);
            
            if(!group.isValid()) {
                return;
            }
            
            try {
                VdaGrpInfo grpInfo = cli.cancel(group, type);
                
                if(grpInfo != null) {
                    refresh((VdaRaidGroup)group, grpInfo);
                }
                else {
                    refresh((VdaRaidGroup)group);
                }
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while " +
                           "cancelling " + type + " on \"" + group.getName() +
                           "\".  Reprobing.", eme);
                refreshDiskInventory();
                cancelOp(group, type);
            }
        }
        
        /**
         * Sends the new feature set, then updates the group from the info that the firmware
         * returns.
         */
        public void setFeatures(RaidGroup           group,
                                Set<RaidGroup.Feature> features,
                                Map<Argument, ?>    args)
            throws IOException
        {
            checkGroup(group);
            
            if(!group.isValid()) {
                return;
            }
            
            VdaGrpInfo grpInfo = null;
            try {
                grpInfo = cli.setFeatures(group, features, args);
                refresh((VdaRaidGroup)group, grpInfo);
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while " +
                           "setting features on \"" + group.getName() +
                           "\".  Reprobing.", eme);
                
                VdaDevInfo[] devices = refreshDiskInventory();
                
                if(grpInfo == null) {
                    setFeatures(group, features, args);
                }
                else {
                    refresh((VdaRaidGroup)group, devices);
                }
            }
        }
        
        /**
         * Turns identification on or off for the whole group through the firmware.
         */
        public void identify(RaidGroup group, boolean on) throws IOException {
            checkGroup(group);
            
            if(!group.isValid()) {
                return;
            }
            
            VdaGrpInfo grpInfo = null;
            try {
                grpInfo = cli.identify(group, on);
                refresh((VdaRaidGroup)group, grpInfo);
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while " +
                           "identifying \"" + group.getName() +
                           "\".  Reprobing.", eme);
                
                VdaDevInfo[] devices = refreshDiskInventory();
                
                if(grpInfo == null) {
                    identify(group, on);
                }
                else {
                    refresh((VdaRaidGroup)group, devices);
                }
            }
        }
        
        /**
         * Identifies one mirror set by switching identification on or off for each present member
         * disk through the device manager. mirror counts from zero while the messages count from
         * one: with mirror width 2, mirror 2 fails with "Mirror set 3 does not exist".
         */
        public void identify(RaidGroup group, int mirror, boolean on)
            throws IOException
        {
            checkGroup(group);
            
            if(!group.isValid()) {
                return;
            }
            
            RaidGroup.Attributes attrs = group.getAttributes();
            
            if(mirror >= attrs.getMirrorWidth()) {
                throw new IOException("Mirror set " + (mirror + 1) +
                                      " does not exist on " + group.getName());
            }
            
            boolean present = false;
            
            // Members without a device are skipped. If no member of the set has one, nothing is
            // switched and the method throws.
            for(RaidMember m : group.getMembers()) {
                BlockDevice dev = m.getDevice();
                if(dev != null) {
                    if(VdaRaidGroup.VdaRaidMember.getMirrorSet(m) == mirror) {
                        present = true;
                        deviceManager.identify(dev, on);
                    }
                }
            }
            
            if(!present) {
                throw new IOException("None of the disks in mirror set " + (mirror + 1) +
                                      " are present");   
            }
        }
        
        /**
         * Compares by reference against the proxy, which is what VdaRaidGroup.getManager returns;
         * a group created by another manager instance fails even if it has the same name.
         */
        protected void checkGroup(RaidGroup group)
            throws IllegalArgumentException
        {
            if(group.getManager() != source) {
                throw new IllegalArgumentException("The RAID group is not controlled " +
                                                   "by this manager");
            }
        }
        
        /**
         * Applies the same reference test through the partition's group.
         */
        protected void checkPartition(Partition partition)
            throws IllegalArgumentException
        {
            if(partition.getGroup().getManager() != source) {
                throw new IllegalArgumentException("The partition is not controlled " +
                                                   "by this manager");
            }
        }
        
        /**
         * Picks the creation path by the record's class. The legacy path creates the group, adds
         * members and commits; it then starts a rebuild itself when the commit did not begin an
         * initialization and the new group is already degraded and has parity.
         */
        private VdaRaidGroup createGroup(VdaGrpInfo vdaGrpInfo, Set<BlockDevice> devs, Map<Argument, ?> args)
            throws IOException
        {
            VdaRaidGroup group;
            
            if (!(vdaGrpInfo instanceof VdaGrpInfo2)) {
                group = createGroup(vdaGrpInfo);
            
                addMembers(group, devs);
                
                boolean initializing = commit(group, args);
                RaidGroup.Attributes attrs = group.getAttributes();
                
                // Example: a parity group that was committed without initialization and that the
                // firmware reports as DEGRADED gets an immediate rebuild. A group whose commit
                // returned a rebuild type is left alone.
                if(!initializing           && 
                   (attrs.getStatus() == RaidGroup.Status.DEGRADED) &&
                   (attrs.getType().hasParity()))
                {
                    rebuild(group);
                }
            }
            else {
                group = createGroup2((VdaGrpInfo2)vdaGrpInfo, devs, args);
            }
            
            return group;
        }
        
        private VdaRaidGroup createGroup(VdaGrpInfo create)
            throws IOException
        {
            try {
                // The group is built from the firmware's reply, not from the request, and is
                // registered before any members are attached.
                VdaGrpInfo result = cli.rgCreate(create);
                VdaRaidGroup group = new VdaRaidGroup(this, result);
                addGroup(group);
                return group;
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "Modification detected during group create.  " +
                           "Reprobing.", eme);
                refreshDiskInventory();
                return createGroup(create);
            }
        }
        
        private VdaRaidGroup createGroup2(VdaGrpInfo2 create, 
                Set<BlockDevice> devs, Map<Argument, ?> args)
            throws IOException
        {
            try {
                // The extended create sends the record, the devices and the arguments in one
                // command. The member devices are then attached locally and the group is resynced.
                VdaGrpInfo result = cli.create(create, devs, args);
                VdaRaidGroup group = new VdaRaidGroup(this, result);
                addGroup(group);
                
                // Associate the block device objects with the members
                group.addMembers(devs.toArray(new BlockDevice[devs.size()]));
                
                // As in expand, a resync failure after a successful create is only logged, and the
                // new group is still returned.
                try {
                    refreshAll(group, result);
                }
                catch(IOException ioe) {
                    logger.log(Level.WARNING,
                               "An exception occurred syncing the state after " +
                               "creating \"" + group.getName() + "\".",
                               ioe);
                }
                return group;
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "Modification detected during group create.  " +
                           "Reprobing.", eme);
                refreshDiskInventory();
                return createGroup2(create, devs, args);
            }
        }

        
        private void addMembers(VdaRaidGroup         vdaGroup, 
                                Set<BlockDevice> devs)
            throws IOException
        {
            try {
                // The firmware is called first and local linking follows, so the model never lists
                // members the firmware rejected.
                cli.rgAddMembers(vdaGroup, devs);
                
                //associates the members
                vdaGroup.addMembers(devs.toArray(new BlockDevice[devs.size()]));
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while adding " +
                           "members to \"" + vdaGroup.getName() +
                           "\".  Reprobing.", eme);
                refreshDiskInventory();
                addMembers(vdaGroup, devs);
            }
        }
        
        /**
         * Commits the pending group using the INITIALIZATION argument, which is null when args
         * lacks it, then resyncs the group. Returns true when the committed info reports a rebuild
         * type; createGroup reads that as an initialization having started.
         */
        private boolean commit(VdaRaidGroup vdaGroup, Map<Argument, ?> args)
            throws IOException
        {
            VdaGrpInfo committed = null;
            RaidGroup.Initialization init = (RaidGroup.Initialization)args.get(Argument.INITIALIZATION);
            try {
                committed = cli.rgCommit(vdaGroup, init);
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while " +
                           "committing \"" + vdaGroup.getName() +
                           "\".  Reprobing.", eme);
                refreshDiskInventory();
                // A concurrent change re-reads the inventory and repeats the commit, returning the
                // retry's result.
                return commit(vdaGroup, args);
            }
            
            try{
                refreshAll(vdaGroup, committed);
            }
            catch(IOException ioe) {
                logger.log(Level.WARNING,
                           "An exception occurred syncing the state after " +
                           "committing \"" + vdaGroup.getName() + "\".",
                           ioe);
            }
            // A null reply counts as not initializing.
            return (committed != null) && (committed.getRebuildType() != null);
        }
        
        /**
         * Registers a group that the firmware knows by name but the model lacks, then fills in its
         * members. With members null it does the full refresh, which fetches the members' device
         * info; otherwise it uses the inventory it was given.
         */
        private void scanNew(String groupName, VdaDevInfo[] members)
            throws IOException
        {
            VdaRaidGroup group = null;
            VdaGrpInfo grpInfo = null;
            
            try {
                grpInfo = cli.getGroupInfo(groupName);
                group = new VdaRaidGroup(this, grpInfo);
                addGroup(group);
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                          "An external modification was detected while " +
                          "resyncing the state of \"" + groupName +
                          "\".  Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
               
                // The retry passes the fresh inventory as members, so it takes the update branch
                // instead of a second full refresh.
                scanNew(groupName, devices);
                return;
            }
            
            try {
                if(members == null) {
                    refresh(group, grpInfo);
                }
                else {
                    group.update(grpInfo, members);
                }
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                          "An external modification was detected while " +
                          "resyncing the state of \"" + group.getName() +
                          "\".  Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                
                refresh(group, devices);
            }
        }
        
        /**
         * Generic start for operation types that have no command of their own; the firmware's
         * reply is applied directly.
         */
        private void newStartOperation(RaidGroup group, RaidOperation.Type op)
            throws IOException
        {
            VdaGrpInfo grpInfo = null;
            try {
                grpInfo = cli.start(group, op);
                
                refresh((VdaRaidGroup)group, grpInfo);
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while " +
                           "starting the " + op + " on \"" + group.getName() +
                           "\".  Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                if(grpInfo == null) {
                    newStartOperation(group, op);
                }
                else {
                    refresh((VdaRaidGroup)group, devices);
                }
            }
        }

        /**
         * Generic halt, sent to the firmware as a pause.
         */
        private void newHaltOperation(RaidGroup group, RaidOperation.Type op)
            throws IOException
        {
            VdaGrpInfo grpInfo = null;
            try {
                grpInfo = cli.pause(group, op);
                
                refresh((VdaRaidGroup)group, grpInfo);
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while " +
                           "halting the " + op + " on \"" + group.getName() +
                           "\".  Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                
                if(grpInfo == null) {
                    newHaltOperation(group, op);
                }
                else {
                    refresh((VdaRaidGroup)group, devices);
                }
            }
        }
        
        /**
         * Generic resume for operation types that have no command of their own.
         */
        private void newResumeOperation(RaidGroup group, RaidOperation.Type op)
            throws IOException
        {
            VdaGrpInfo grpInfo = null;
            try {
                grpInfo = cli.resume(group, op);
                
                refresh((VdaRaidGroup)group, grpInfo);
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while " +
                           "resuming the " + op + " on \"" + group.getName() +
                           "\".  Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                
                if(grpInfo == null) {
                    newResumeOperation(group, op);
                }
                else {
                    refresh((VdaRaidGroup)group, devices);
                }
            }
        }
        
        /**
         * Fetches the group's info by name and refreshes through it. If that hits a concurrent
         * change, it falls back to updating against a fresh inventory.
         */
        private void refresh(VdaRaidGroup group)
            throws IOException
        {
            try {
                refresh(group, cli.getGroupInfo(group.getName()));
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                          "An external modification was detected while " +
                          "resyncing the state of \"" + group.getName() +
                          "\".  Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                
                refresh(group, devices);
            }
        }
        
        /**
         * Refreshes against an inventory supplied by the caller instead of fetching member device
         * info. On a concurrent change the inventory is re-read and the call repeats.
         */
        private void refresh(VdaRaidGroup group, VdaDevInfo[] devices)
            throws IOException
        {
            try {
                group.update(cli.getGroupInfo(group.getName()), devices);
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                          "An external modification was detected while " +
                          "resyncing the state of \"" + group.getName() +
                          "\".  Reprobing.", eme);
                devices = refreshDiskInventory();
                
                refresh(group, devices);
            }
        }
 
        private void refresh(VdaRaidGroup     group, 
                             VdaGrpInfo       grpInfo)
            throws IOException,
                   ExternalModificationException
        {
            // Get all of the current members, if any
            Set<Integer> deduped = new LinkedHashSet<Integer>();
            // Device IDs of the current members come first, so disks that are leaving the group
            // are re-synced too. Example: current members on devices 3 and 5 and firmware members
            // {5, -1, 7} give the ordered set {3, 5, 7}.
            for(RaidMember rm : group.getMembers()) {
                BlockDevice dev = rm.getDevice();
                if(dev != null) {
                    deduped.add(dev.getDeviceID());
                }
            }
            // Get all of the new members, if any
            for(short i : grpInfo.getMembers()) {
                // Skip the -1 and -2 placeholder entries
                if(i == -1 || i == -2) {
                    continue;
                }
                // The short is widened to int. The placeholder values were skipped above, so every
                // index here names a device.
                deduped.add((int)i);
            }
            // Turn into our final form
            int[] indices = new int[deduped.size()];
            int idx = 0;
            for(int val : deduped) {
                indices[idx++] = val;
            }
            
            // Only these devices are queried and synced. update then matches each member by device
            // ID, so this array need not be in member order.
            VdaDevInfo[] members = cli.getDevInfo(indices);
            deviceManager.sync(members);
            // Runs last, so the device manager already holds the new device state when the members
            // are relinked.
            group.update(grpInfo, members);
        }
        
        /**
         * Re-reads every group against the given inventory, retrying in the same way on a
         * concurrent change.
         */
        private void refreshAllGroups(VdaDevInfo[] devices)
            throws IOException
        {
            try {
                updateAllGroups(cli.getAllGroupInfo(), devices);
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                          "An external modification was detected while " +
                          "reprobing the RAID groups.  Reprobing.", eme);
                devices = refreshDiskInventory();
                
                refreshAllGroups(devices);
            }
        }
        
        /**
         * Resyncs one group, from the given info when there is some or by fetching it when there
         * is none. It then always reloads the group's partitions, including after recovering from
         * a concurrent change.
         */
        private void refreshAll(VdaRaidGroup group, VdaGrpInfo grpInfo)
            throws IOException
        {
            try {
                if(grpInfo == null) {
                    refresh(group);
                }
                else {
                    refresh(group, grpInfo);
                }
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                          "An external modification was detected while " +
                          "resyncing the state of \"" + group.getName() +
                          "\".  Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                
                refresh(group, devices);
            }

            refreshPartitions(group);
        }
        
        // careful with this one: if it returns non-null, then the state has already
        // been set
        private VdaDevInfo[] removeGroup(RaidGroup group) {
            // Grab all of the members so that we can refresh their
            // state with the firmware
            List<BlockDevice> backing = new ArrayList<BlockDevice>();
            // Only members that currently have a device are collected.
            for(RaidMember member : group.getMembers()) {
                BlockDevice dev = member.getDevice();
                if(dev != null) {
                    backing.add(dev);
                }
            }
            
            // Do the same for the local hot spares of this group
            for(BlockDevice dev : getHotSpares()) {
                BlockDevice.Usage u = dev.getUsage();
                if((u instanceof LocalHotSpare)      &&
                   (group.getName().equals(((LocalHotSpare)u).getGroupName())))
                {
                    backing.add(dev);
                }
            }
            
            // The group leaves the manager's map first. The collected disks are then re-read one
            // at a time, so the device manager sees their state after the removal.
            super.removeGroup(group.getName());
            
            try {
                for(BlockDevice dev : backing) {
                    // The first IOException ends the loop, leaving the remaining disks unsynced,
                    // and the method then returns null.
                    deviceManager.sync(cli.getDeviceInfo(dev));
                }
            }
            catch(IOException ioe) {
                logger.log(Level.WARNING,
                           "Unable to refresh device after removing \"" + group.getName() + "\"",
                           ioe);
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while " +
                           "updating old members of \"" + group.getName() +
                           "\".  Reprobing.", eme);
                try {
                    // After a concurrent change the full inventory is re-read and returned;
                    // callers such as disksChanged then use this newer snapshot.
                    return refreshDiskInventory();
                }
                catch(IOException ioe) {
                    logger.log(Level.WARNING,
                               "Unable to refresh device after clearing \"" + group.getName() + "\"",
                               ioe);
                }
            }
            
            return null;
        }
        
        /*---- Hot spares ------------------------------------------------------------*/
        @Override
        public Set<BlockDevice> getHotSpares() {
            // Delegates to the device manager, which tracks the spare usage of each device.
            return deviceManager.getHotSpares();
        }
        
        @Override
        public void addHotSpares(RaidGroup group, Set<BlockDevice> devs)
            throws IOException
        {
            // A null group makes the spares global and passes a null name; otherwise they become
            // local spares of that group.
            String name = null;
            if(group != null) {
                checkGroup(group);
                name = group.getName();
            }
            
            try {
                cli.addHotSpares(name, devs);
                
                for(BlockDevice dev : devs) {
                    // Devices are marked only after the firmware accepts the whole set, using the
                    // same name.
                    VdaDeviceManager.markHotSpare(dev, name);
                }
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while " +
                           "adding to the hot spare pool.  Reprobing.", eme);
                refreshDiskInventory();
                addHotSpares(group, devs);
            }
        }
        
        @Override
        public void removeHotSpares(Set<BlockDevice> devs)
            throws IOException
        {
            // Every device must already be a spare; a single non-spare rejects the call before any
            // firmware command is sent.
            if(!getHotSpares().containsAll(devs)) {
                throw new IllegalArgumentException("Only hot spare devices can be removed");
            }
            
            removeHotSparesImpl(devs);
        }
        
        /**
         * Sends the removal again after a concurrent change, then marks each device unallocated.
         */
        private void removeHotSparesImpl(Set<BlockDevice> devs)
            throws IOException
        {
            try {
                cli.removeHotSpares(devs);
                
                for(BlockDevice dev : devs) {
                    VdaDeviceManager.markUnallocated(dev);
                }
            }
            catch(ExternalModificationException eme) {
                logger.log(Level.WARNING, 
                           "An external modification was detected while " +
                           "removing hot spares.  Reprobing.", eme);
                refreshDiskInventory();
                removeHotSparesImpl(devs);
            }
        }
        
        @Override
        public void removeAllHotSpares()
            throws IOException
        {
            // Clears every spare in the firmware, then marks each spare the model still lists as
            // unallocated.
            cli.removeAllHotSpares();
            
            for(BlockDevice dev : getHotSpares()) {
                VdaDeviceManager.markUnallocated(dev);
            }
        }
        
        /*---- Partitions ------------------------------------------------------------*/
        public void mergePartition(Partition partition, int count)
            throws IOException
        {
            checkPartition(partition);
            
            // Merging always fails. The ownership check still runs first, so a partition owned by
            // another manager fails with IllegalArgumentException instead.
            throw new IOException("Unsupported operation");
        }
        
        /**
         * Splits off the given capacity, reloads the group's partitions, and returns the entry
         * that follows the original in the reloaded list. Example: [p0, p1] with p0 split becomes
         * [p0, new, p1], and the entry at index 1 is returned.
         */
        public Partition splitPartition(Partition partition, long capacity)
            throws IOException
        {
            checkPartition(partition);
            
            RaidGroup group = partition.getGroup();
            
            cli.splitPartition(partition, capacity);
            refreshPartitions(group);
            
            List<? extends Partition> partitions = group.getPartitions();
            
            return (Partition)partitions.get(partitions.indexOf(partition) + 1); 
        }
        
        /**
         * Splits a partition by count and returns entries after it in the reloaded list. Example:
         * count 3 on the partition at index 0 gives start 1 and subList(1, 3), which holds the
         * entries at indexes 1 and 2.
         */
        public List<Partition> splitPartition(Partition partition, int count)
            throws IOException
        {
            checkPartition(partition);
            
            RaidGroup group = partition.getGroup();
            
            cli.splitPartition(partition, count);
            refreshPartitions(partition.getGroup());
            
            List<? extends Partition> partitions = group.getPartitions();
            int start = partitions.indexOf(partition) + 1;
            
            return new ArrayList<Partition>(partitions.subList(start, start + count - 1)); 
        }
        
        private void refreshPartitions(RaidGroup group)
            throws IOException
        {
            // The cast selects the VdaRaidGroup overload; without it, this call would resolve to
            // this same method.
            try {    
                refreshPartitions((VdaRaidGroup)group);
                return;
            }
            catch(IOException ioe) {
                // The wrapped error tells the caller that the firmware change was made and only
                // the local view is stale; the original error is kept as the cause.
                IOException e = new IOException("The partition operation on \"" +
                                                group.getName() + "\" succeeded, but an error occurred " +
                                                "updating the application state.");
                e.initCause(ioe);
                throw e;
            }
        }    
        
        private void refreshPartitions(VdaRaidGroup group)
            throws IOException
        {
            // Replaces the whole partition list with what the firmware reports and applies its LUN
            // mappings.
            group.update(cli.getAllPartitionInfo(group));
        }
        
        /**
         * Auto-maps in the firmware, then reloads the partitions of every group, not only the
         * named one.
         */
        public void autoMap(String group)
            throws IOException
        {
            cli.autoMap(group);
            
            for(RaidGroup grp : groups.values()) {
                refreshPartitions((VdaRaidGroup)grp);
            }
        }
        
        public RaidLun map(Partition partition, int target, int lun)
            throws IOException
        {
            checkPartition(partition);
            
            // An invalid partition returns null without sending any firmware command.
            if(!partition.isValid()) {
                return null;
            }
            
            cli.map(partition, target, lun);
            // Records the same target and LUN in the model and returns the new RaidLun.
            return ((VdaRaidGroup.VdaPartition)partition).map(target, lun);
        }

        public void unmap(RaidLun lun)
            throws IOException
        {
            // The partition is read before the validity check; an invalid LUN makes the call a
            // silent no-op.
            Partition p = lun.getPartition();
            
            if(!lun.isValid()) {
                return;
            }
            
            try {
                // The firmware unmap runs before the model is updated. Any VDA error other than
                // the tolerated code is rethrown, and the model then stays mapped.
                cli.unmap(p);
            }
            catch(VdaException ve) {
                // error code -98 is ignored, the partition is still marked unmapped
                if(ve.getCode() != -98) {
                    throw ve;
                }
            }
            
            ((VdaRaidGroup.VdaPartition)p).unmap();
        }

        public void unmap(RaidGroup group)
            throws IOException
        {
            // Always throws.
            throw new IOException("Unsupported operation");
        }

        public void unmapAll()
            throws IOException
        {
            throw new IOException("Unsupported operation");
        }
        
        protected void markUnallocated(BlockDevice device) {
            // Routes the superclass hook to the device manager's static helper.
            VdaDeviceManager.markUnallocated(device);
        }
        
        /*---- Certainly not API methods ---------------------------------------------*/
        private void updateAllGroups(VdaGrpInfo[]   groups, 
                                     VdaDevInfo[] devices)
        {
            // Reconciles the model with the firmware's group list. Example: model {A, B} and
            // firmware {B, C}: B is updated, C is created and registered, and A is left in
            // remaining and then removed.
            Map<String, RaidGroup> remaining = new HashMap<String, RaidGroup>(this.groups);
            
            for(VdaGrpInfo grpInfo : groups) {
                // Removing the entry from the copy both finds the existing group and marks it as
                // still present.
                VdaRaidGroup group = (VdaRaidGroup)remaining.remove(grpInfo.getName());
                
                if(group == null) {
                    group = new VdaRaidGroup(this, grpInfo);
                    addGroup(group);
                }
                
                // Checked only when assertions are enabled.
                assert group.isValid();
                
                group.update(grpInfo, devices);
            }
            
            if(remaining.size() > 0) {
                for(RaidGroup group : remaining.values()) {
                    removeGroup(group);
                }
            }
        }
        
        private VdaDevInfo[] refreshDiskInventory()
            throws IOException
        {
            // Returns the new inventory, so that callers can pass it to the refresh overloads
            // after a concurrent change.
            return deviceManager.refreshDeviceInventory();
        }
        
        private VdaTaskExecutor getExecutor()
        {
            // Works only once source is the proxy built by newInstance; a handler of any other
            // type would fail the cast.
            InvocationHandler h = Proxy.getInvocationHandler(source);
            
            return ((SynchronizedDelegateHandler)h).getExecutor();
        }

        /**
         * Reacts only to changes of a disk's identifying flag and keeps the group's per-mirror-set
         * identify flags in step. Only block devices that back a RAID member count; passthrough
         * devices and other usages are ignored.
         */
        private void devicePropertiesChanged(DevicePropertyEvent e) {
            Device.Attributes old = e.getPreviousState();
            Device.Attributes cur = e.getNewState();
            boolean wasIdent = old.isIdentifying();
            boolean isIdent = cur.isIdentifying();
        
            // If it's changed
            if(wasIdent != isIdent) {
                Device d = e.getDevice();
                
                if(!(d instanceof BlockDevice)  || 
                   (d instanceof PassthruDevice))
                {
                    return;
                }
                
                BlockDevice.Usage usage = ((BlockDevice)d).getUsage();
                
                if(!(usage instanceof RaidMember)) {
                    return;
                }
                
                VdaRaidGroup group = (VdaRaidGroup)((RaidMember)usage).getGroup();
                RaidMember member = (RaidMember)usage;
                int mirror = VdaRaidGroup.VdaRaidMember.getMirrorSet(member);
                boolean setIdent = group.getAttributes().isIdentifying(mirror);
                
                // The mirror set is marked as identifying only once every present
                // member of it is identifying; it is cleared as soon as one stops
                if(!setIdent && isIdent) {
                    // Example: mirror set 0 has members on disks A and B. A turning on while B is
                    // off leaves the set off; B turning on afterwards makes every present member
                    // identifying, so the set is marked. A member with no disk counts as
                    // identifying.
                    setIdent = true;
                    
                    for(RaidMember m : group.getMembers()) {
                        if(VdaRaidGroup.VdaRaidMember.getMirrorSet(m) != mirror) {
                            continue;
                        }
                        
                        BlockDevice blkdev = m.getDevice();
                        
                        setIdent &= (blkdev == null)  ||
                                     blkdev.getAttributes().isIdentifying();
                    }
                    
                    if(setIdent) {
                        group.setIdentifying(mirror, true);
                    }
                }
                else if(setIdent && !isIdent) {
                    // One member turning off is enough to clear the flag for the whole set.
                    group.setIdentifying(mirror, false);
                }
            }
        }
        
        private void disksChanged() {
            // A one-element array, so the anonymous listener can change the value.
            final boolean [] scanGroups = { false }; 
            // Groups touched by device events during the rescan.
            final HashSet<VdaRaidGroup> changed = new HashSet<VdaRaidGroup>();
            
            // Collect the RAID groups affected by the rescan: the group a device
            // goes into and any group it was formerly part of.  A device that is
            // an unlinked RAID member forces a refresh of every group.
            BlockDeviceListener dl = new BlockDeviceAdapter() {
                @Override
                public void deviceAdded(BlockDeviceEvent e) {
                    // A new device is checked against its current usage.
                    process(e.getDevice().getUsage());
                }
            
                @Override
                public void deviceUsageChanged(BlockDeviceUsageChangeEvent e) {
                    // Both usages count: the group a device leaves and the group it joins.
                    process(e.getOldUsage());
                    process(e.getNewUsage());
                }
            
                private void process(BlockDevice.Usage use) {
                    if(use instanceof VdaRaidGroup.VdaRaidMember) {
                        RaidGroup group = ((VdaRaidGroup.VdaRaidMember)use).getGroup();
                        changed.add((VdaRaidGroup)group);
                    }
                    else {
                        BlockDevice dev = use.getDevice();
                        if((dev != null)                              && 
                           (VdaDeviceManager.isUnlinkedRaidMember(dev)))
                        {
                            scanGroups[0] = true;
                            // Once every group has to be refreshed, the listener stops collecting;
                            // the finally block removes it again.
                            deviceManager.removeBlockDeviceListener(this);
                        }
                    }
                }            
            };

            deviceManager.addBlockDeviceListener(dl);
            
            try {
                // rescan all of the devices
                cli.deviceScan();
                VdaDevInfo[] devices = refreshDiskInventory();

                // if we have no idea what happened, we need to refresh every group
                if(scanGroups[0]) {
                    // refreshAllGroups also removes groups that the firmware no longer reports.
                    refreshAllGroups(devices);
                }
                // otherwise, just do the groups that we know had a change
                else {
                    for(VdaRaidGroup group : changed) {
                        try {
                            // Each group is refreshed with the latest inventory, which a
                            // removeGroup call below may have replaced.
                            refresh(group, devices);
                        }
                        // a group that no longer exists is removed
                        catch(VdaException ve) {
                            // Code -120 is treated as the group being gone; any other VDA error is
                            // rethrown.
                            if(ve.getCode() == -120) {
                                VdaDevInfo[] newDevs = removeGroup(group);
                                
                                if(newDevs != null) {
                                    // A fresh inventory returned by removeGroup replaces devices
                                    // for the groups still to be refreshed.
                                    devices = newDevs;
                                }
                            }
                            else {
                                throw ve;
                            }
                        }
                    }
                }
            }
            catch(IOException ioe) {
                // Failures while resyncing are logged, not thrown, from this event handler.
                super.logger.log(Level.WARNING, "Unable to resync with disk inventory change.", ioe);
            }
            finally {
                // Always removes the temporary listener, so later device events are not collected.
                deviceManager.removeBlockDeviceListener(dl);
            }
        }
        
        public void deviceChanged(Device.Address addr) {
            try {
                // Re-reads just the one device at this address; a failure is only logged.
                deviceManager.updateDevice(addr);
            }
            catch(IOException ioe) {
                logger.log(Level.WARNING, "Unable to refresh the device " + addr + ".", ioe);
            }
        }
        
        private void firmwareReset() {
            fixFirmwareTime();
            
            try {
                // A reset is followed by a full probe with a disk rescan.
                probe(true);
            }
            catch(IOException ioe) {
                super.logger.log(Level.WARNING, "Unable to refresh configuration after firmware reset.", ioe);
            }
        }
        
        /**
         * Handles a LUN event. Passthrough events are ignored; LOST unmaps every matching
         * partition in the model only; DISCOVERED first checks whether the firmware already agrees
         * with the model before it reloads partitions.
         */
        public void lunChanged(VdaEventDispatcher.LunState state) {
            String msg = String.format("Got logical unit event for %d:%d.... " +
            		                   "events: %s, state %s%n", state.getTarget(), 
            		                   state.getLun(), state.getEvents(), 
            		                   state.getState());
            logger.info(msg);
            
            if(state.getEvents().contains(VdaEventDispatcher.LunState.Event.PASSTHROUGH)) {
                return;
            }
            
            // For DISCOVERED, first look for a partition that the model already maps to this
            // target and LUN.
            if(state.getEvents().contains(VdaEventDispatcher.LunState.Event.DISCOVERED)) {
                Partition source = null;
            
                for(RaidGroup group : groups.values()) {
                    for(Partition p : group.getPartitions()) {
                        RaidLun lun = p.getLun();
                    
                        if(lun != null                        && 
                           lun.getTarget() == state.getTarget() &&
                           lun.getValue()  == state.getLun())
                        {
                            source = p;
                            break;
                        }
                    }
                }
                
                if(source != null) {
                    try {
                        VdaPartInfo pi = cli.getPartitionInfo(source);
                    
                        // If the firmware reports that partition mapped at the same index, target
                        // and LUN, the model is current and nothing is reloaded.
                        if(pi != null                          && 
                           pi.isMapped()                       && 
                           pi.getPartNo() == source.getIndex() &&
                           pi.getTargetId() == state.getTarget() &&
                           pi.getLun() == state.getLun()) {
                            return;
                        }
                    }
                    catch(IOException ioe) {
                        logger.log(Level.WARNING, "Unable to get partition info for new LUN", ioe);
                    }
                }
            
                // Otherwise, including when no partition matched or the query failed, every
                // group's partitions are reloaded; each failure is logged and the loop goes on.
                for(RaidGroup group : groups.values()) {
                    try {
                        refreshPartitions((VdaRaidGroup)group);
                    }
                    catch(IOException ioe) {
                        logger.log(Level.WARNING, "Unable to refresh LUN mapping on " + group.getName(), ioe);
                    }
                }
            }
            else if(state.getEvents().contains(VdaEventDispatcher.LunState.Event.LOST)) {
                // LOST changes only the model; no firmware command is sent.
                for(RaidGroup group : getRaidGroups()) {
                    for(Partition p : group.getPartitions()) {
                        RaidLun lun = p.getLun();
                        
                        if(lun != null                        && 
                           lun.getTarget() == state.getTarget() &&
                           lun.getValue()  == state.getLun())
                        {
                            ((VdaRaidGroup.VdaPartition)p).unmap();
                        }
                    }
                }
            }
        }
        
        /**
         * Handles a group event. For a known group, the firmware is queried again and the group is
         * refreshed only when the status, the operation, the member count or the member-state flag
         * changed; partitions are then reloaded when the event or the new state calls for it. For
         * an unknown group, a DELETED or UNKNOWN status is only logged, and any other status
         * registers the group through scanNew.
         */
        private void groupUpdated(VdaEventDispatcher.RaidGroupState state) {
            VdaRaidGroup group = (VdaRaidGroup)groups.get(state.getGroupName());
            RaidGroup.Status status = state.getGroupStatus();
            
            logger.info("RAID group event for \"" + state.getGroupName() + 
                                    "\" with state " + state.getGroupStatus() +
                                    " and flags " + state.getFlags());
            
            if(group != null) {
                switch(status) {
                    case NEW:
                        // A NEW event for a group that the model no longer shows as NEW is stale
                        // and is dropped.
                        if(group.getAttributes().getStatus() != RaidGroup.Status.NEW) {
                            logger.info("Ignoring new group notification for \"" + group.getName() + "\".");
                            return;
                        }
                        break;
                    case DELETED:
                        logger.info("Got deleted message for \"" + group.getName() + "\".");
                        // DELETED removes the group without asking the firmware.
                        removeGroup(group);
                        return;
                }
            
                // The state before the refresh is kept so it can be compared with the state
                // afterwards.
                RaidGroup.Attributes oldAttrs = group.getAttributes();
                RaidOperation oldOp = oldAttrs.getOperation();
                RaidOperation.Type oldType = (oldOp != null)  ? 
                                              oldOp.getType() : 
                                              null;
                logger.info("Requerying \"" + group.getName() + "\" to get updated state after event.");
                try {
                    try {
                        VdaGrpInfo grpInfo = cli.getGroupInfo(state.getGroupName());
                        RaidOperation curOp = grpInfo.getOperation();
                        RaidGroup.Status curStatus = grpInfo.getStatus();
                        boolean rebuildChange = hasOpStateChange(oldOp, curOp);
                        // A member-count mismatch or the MEMBER_STATE_CHANGE flag forces a
                        // refresh, even when the status and the operation are unchanged.
                        boolean memberChange = (grpInfo.getMemberCount() != group.getMembers().size());
                        memberChange |= state.getFlags().contains(VdaEventDispatcher.RaidGroupState.Flags.MEMBER_STATE_CHANGE);
            
                        if(curStatus != oldAttrs.getStatus()     ||
                          rebuildChange                          ||
                          memberChange)
                        {
                            logger.info("Status or rebuild change detected in \"" + 
                                                    state.getGroupName() + "\" from current state.");
                            refresh(group, grpInfo);
                        }
                        else {
                            logger.info("Ignoring VDA message for \"" + group.getName() +
                                                    "\", since the status, rebuild and members seem unchanged.");
                        }
                    }
                    catch(ExternalModificationException eme) {
                        logger.log(Level.WARNING,
                                   "External modification detected while querying " +
                                   "\"" + group.getName() + "\" state.", eme);
                        // After a concurrent change the group is refreshed against a fresh
                        // inventory, and the partition checks below still run.
                        VdaDevInfo[] devices = refreshDiskInventory();
                        refresh(group, devices);
                    }
            
                    boolean refreshAll, isConverting, resized; 
                    // These attributes are read after the refresh and compared with oldAttrs,
                    // which were taken before it.
                    RaidGroup.Attributes attrs = group.getAttributes();
                
                    // automatically refresh the partitions if the rebuild status has changed 
                    // on the group and it's finished
                    refreshAll = (attrs.getOperation() == null)                       &&
                                  (oldType == RaidOperation.Type.REBUILD)               &&
                                  (attrs.getStatus() == RaidGroup.Status.ONLINE);
                    
                    // Example: old operation REBUILD, now no operation and status ONLINE, so
                    // partitions are reloaded. A rebuild that ends with the group still degraded
                    // does not trigger this reload.
                    if(refreshAll) {
                        logger.info("Refreshing partitions because the rebuild of " +
                                                "\"" + group.getName() + "\" has completed.");
                    }

                    // or if a conversion was in progress
                    isConverting = (oldType == RaidOperation.Type.CONVERT);
                
                    // Any previous CONVERT forces a reload; done only decides whether the
                    // completion message is logged.
                    if(isConverting) {
                        boolean done = true;
                    
                        for(RaidMember member : group.getMembers()) {
                            RaidOperation mop = member.getOperation();
                        
                            if(mop != null && 
                               mop.getType() == RaidOperation.Type.CONVERT)
                            {
                                done = false;
                                break;
                            }
                        }
                    
                        if(done) {
                            logger.info("Refreshing partitions because the conversion of " +
                                        "\"" + group.getName() + "\" has completed.");
                        }
                    
                        refreshAll = true;
                    }
                    
                    // or if it's been resized
                    resized = !attrs.getCapacity().equals(oldAttrs.getCapacity());
                
                    // Capacity is compared with equals because it is an object, not a primitive.
                    if(resized) {
                        logger.info("Refreshing partitions because \"" + 
                                                group.getName() + "\" has had a change in capacity.");
                        refreshAll = true;
                    }
                    
                    // The event's PARTITION_CHANGE flag forces a reload whatever the state.
                    if(state.getFlags().contains(VdaEventDispatcher.RaidGroupState.Flags.PARTITION_CHANGE)) {
                        refreshAll = true;
                    }
                
                    if(refreshAll) {
                        refreshPartitions(group);
                    }
                }
                catch(VdaException ve) {
                    // No such group? It was deleted
                    if(ve.getCode() == -120) {
                        // As in disksChanged, code -120 is treated as meaning the group was
                        // deleted.
                        logger.info("Removing missing group \"" + group.getName() + "\".");
                        removeGroup(group);
                    }
                    else {
                        logger.log(Level.WARNING, "Unable to resync \"" + group.getName() + "\" to current state.", ve);
                    }
                }
                catch(IOException ioe) {
                    logger.log(Level.WARNING, "Unable to resync \"" + group.getName() + "\" to current state.", ioe);
                }
            }
            else if(RaidGroup.Status.DELETED == status) {
                logger.warning("Ignoring delete message for missing group \"" + state.getGroupName() + "\".");
            }
            else if(RaidGroup.Status.UNKNOWN == status) {
                logger.warning("Nothing is known about RAID group \"" + state.getGroupName() +
                                            "\", which is in an unknown state.");
            }
            else {
                try {
                    logger.info("Scanning for missing group \"" + state.getGroupName() + "\".");
                    // With null members, scanNew does the full refresh that fetches the members'
                    // device info.
                    scanNew(state.getGroupName(), null);
                }
                catch(IOException ioe) {
                    logger.log(Level.WARNING, 
                              "Unable to query status of new RAID group \"" +
                              state.getGroupName() + "\".", ioe);
                }
            }
        }
        
        private void fixFirmwareTime() {
            // firmware time synchronization is not performed
        }
        
        /**
         * Reports whether the group operation changed in type, state or allowed actions. Example:
         * null to a REBUILD is a change; REBUILD OK to REBUILD OK with the same actions is not; a
         * RESUME action appearing is a change.
         */
        private boolean hasOpStateChange(RaidOperation op1,        // old op
                                         RaidOperation op2) {  // new op
            if(op1 == null) {
                return (op2 != null);
            }
            if(op2 == null) {
                return true;
            }
            return (op1.getType() != op2.getType()     ||
                    op1.getState() != op2.getState()   ||
                    !op1.getActions().equals(op2.getActions()));
        }

        /*---- Concrete VDA objects --------------------------------------------------*/
        private static class VdaRaidGroup extends AbstractRaidGroup implements RaidGroup 
        {
            /**
             * The manager and device manager proxies are captured once, so getManager and the
             * member lookups use the wrapped objects.
             */
            private transient RaidManager raidManagerProxy;
            private transient DeviceManager deviceManagerProxy;

            /**
             * Handle of the periodic refresh task, or null. It is volatile so that a write by one
             * thread is seen by the other threads that read it.
             */
            protected transient volatile Future<?> probe = null;
            
            VdaRaidGroup(VdaEventRaidManager manager, VdaGrpInfo grpInfo) {
                // The initial attributes carry status UNKNOWN and empty identifying and present
                // masks; the first update supplies the real values.
                super(manager, grpInfo.getName(), newInitialAttrs(grpInfo), grpInfo.getMemberCount());
                // the proxies are taken from the manager after the superclass constructor
                this.raidManagerProxy = manager.source;
                this.deviceManagerProxy = manager.getDeviceManager();

                // A group created while an operation is already running gets its refresh task at
                // once. Scheduling reads manager.source through getExecutor, so that field must
                // already be set.
                RaidOperation op = getAttributes().getOperation();
                
                if(op != null && op.getState() == RaidOperation.State.OK) {
                    installProbeTask();
                }
            }
            /**
             * Returns the proxy, which checkGroup compares by reference.
             */
            public RaidManager getManager() {
                return raidManagerProxy;
            }
            
            @Override
            protected VdaRaidMember createMember(int index) {
                return new VdaRaidMember(this, index);
            }
            
            @Override
            protected VdaPartition createDefaultPartition() {
                return new VdaPartition(this);
            }
            
            protected VdaPartition createPartition(VdaPartInfo pi) {
                return new VdaPartition(this, pi);
            }
            
            /**
             * Overridden only so the enclosing manager can call it.
             */
            @Override
            protected void addMembers(BlockDevice[] devices) {
                super.addMembers(devices);
            }
            
            /**
             * Applies group info and member device info to the model. It resizes the member list,
             * relinks each member to its device, derives the group operation and its allowed
             * actions when the firmware leaves out the operation status field, replaces the
             * attributes, and installs a refresh task when an operation is running.
             */
            void update(VdaGrpInfo grpInfo, VdaDevInfo[] devices) {
                if(this.members.size() != grpInfo.getMemberCount()) {
                    updateMemberCount(grpInfo.getMemberCount());
                }
                
                short[] members = grpInfo.getMembers();
                for(int i = 0; i < this.members.size(); i++) {
                    VdaRaidMember member = (VdaRaidMember)this.members.get(i);
                    int blkdev = members[i];
                    
                    // -1 marks an empty slot: the member gets no device and is shown as
                    // UNAVAILABLE.
                    if(blkdev == -1) {
                        member.update(null, RaidMember.Status.UNAVAILABLE, null);
                    }
                    else {
                        BlockDevice dev = VdaDeviceManager.getDevice(deviceManagerProxy, blkdev);
                        VdaDevInfo mdi = getMemberByDevID(devices, i, blkdev);
                        
                        // A device ID that is in the group info but missing from devices, or that
                        // is not ASSIGNED, leaves the member UNKNOWN and logs a warning.
                        if(mdi == null) {
                            String msg = String.format("Device %s possibly backs %s member %d?",
                                            dev.getAddress(), getName(), member.getIndex());
                            ((VdaEventRaidManager)manager).logger.warning(msg);
                            member.update(null, RaidMember.Status.UNKNOWN, null);
                        }
                        else {
                            // The member's own status and operation come from its device info.
                            member.update(dev, mdi.getMemberStatus(), mdi.getOperation());
                        }
                    }
                }
                
                RaidOperation grpOp = grpInfo.getOperation();
                
                if(!grpInfo.hasOpStatusField()) {
                    // When there is no group-level operation, one is taken from the members.
                    if(grpOp == null) {
                        for(RaidMember m : this.members) {
                            RaidOperation mop = m.getOperation();
                        
                            if(mop != null                      && 
                               !(grpOp != null                  && 
                                 grpOp.getState() == RaidOperation.State.HALTED))
                            {
                                // The last member with an operation wins, except that a HALTED one
                                // is kept once found. Example: member operations OK, HALTED, OK
                                // end with HALTED, while OK, none, OK end with the last OK.
                                grpOp = mop;
                            }
                        }
                    }
                    
                    if(grpOp != null) {
                        RaidOperation.Type opType = grpOp.getType();
                        RaidGroup.Type grpType = grpInfo.getType();
                        // Rebuild actions are offered only for mirrored or parity groups that are
                        // DEGRADED; other operation types get state-based actions in any case.
                        boolean rebuildOK = (grpType.isMirrored() || grpType.hasParity()) &&
                                            (grpInfo.getStatus() == RaidGroup.Status.DEGRADED);
                        EnumSet<RaidOperation.Action> actions = EnumSet.noneOf(RaidOperation.Action.class);
                        
                        if(rebuildOK || (opType != RaidOperation.Type.REBUILD)) {
                            // OK allows HALT, HALTED or INTERRUPTED allow RESUME, and FAULTED
                            // allows RESTART only for a rebuild. Example: a FAULTED rebuild on a
                            // degraded parity group gets RESTART, while the same rebuild on a
                            // group that is neither mirrored nor parity gets no action.
                            switch(grpOp.getState()) {
                                case OK:
                                    actions.add(RaidOperation.Action.HALT);
                                    break;
                                case HALTED:
                                case INTERRUPTED:
                                    actions.add(RaidOperation.Action.RESUME);
                                    break;
                                case FAULTED:
                                    if(opType == RaidOperation.Type.REBUILD) {
                                        actions.add(RaidOperation.Action.RESTART);
                                    }
                                    break;
                            }
                        }

                        if((opType == RaidOperation.Type.SECTOR_SCAN)||
                           (opType == RaidOperation.Type.PARITY_SCAN) ||
                           (opType == RaidOperation.Type.PARITY_FIX))
                        {
                            // SECTOR_SCAN, PARITY_SCAN and PARITY_FIX can always be cancelled,
                            // whatever their state.
                            actions.add(RaidOperation.Action.CANCEL);
                        }
                        
                        // A copy of the operation carrying the computed actions replaces it.
                        grpOp = new RaidOperation(grpOp, actions);
                    }
                }
                
                // The identifying and present masks are recomputed from the relinked members.
                setAttributes(newUpdateAttrs(grpInfo, grpOp, this.members));
               
                RaidOperation op = getAttributes().getOperation();
                
                // need to install it
                if((op != null && op.getState() == RaidOperation.State.OK) && 
                   ((probe == null) || probe.isDone()))
                {
                    // Installed only when no task exists or the old one has finished, so this path
                    // leaves a group with at most one live refresh task.
                    installProbeTask();
                }
            }
            
            /**
             * Rebuilds the partition list from the firmware records, then reconciles the LUN
             * mappings. Example: a record mapped at target 0, LUN 2 on a partition showing no LUN
             * or a different one gets mapped; an unmapped record on a partition that shows a LUN
             * gets unmapped.
             */
            void update(VdaPartInfo[] pis) {
                assert name.equals(pis[0].getGroupName());
                
                VdaPartition [] parts = new VdaPartition[pis.length];
                
                for(int i = 0; i < pis.length; ++i) {
                    parts[i] = createPartition(pis[i]);
                }
                
                super.updatePartitions(parts);
                
                // apply the LUN mappings reported by the firmware
                for(int i = 0; i < parts.length; ++i) {
                    VdaPartInfo pi = pis[i];
                    VdaPartition p = parts[i];
                    RaidLun l = p.getLun();
                    
                    if(pi.isMapped()                                    && 
                       (l == null                                       || 
                        (l.getValue()  != pi.getLun()                  || 
                         l.getTarget() != pi.getTargetId())))
                    {
                        p.map(pi.getTargetId(), pi.getLun());
                    }
                    else if(!pi.isMapped() && (l != null)) {
                        p.unmap();
                    }
                }
            }

            /**
             * The attributes are replaced only when the flag for that mirror set actually changes.
             */
            void setIdentifying(int mirror, boolean on) {
                RaidGroup.Attributes attrs = getAttributes();
                
                if(attrs.isIdentifying(mirror) != on) {
                    attrs = DefaultGroupAttributes.newIdentState(attrs, mirror, on);
                    setAttributes(attrs);
                }
            }
            
            /**
             * Finds the device info for a member by first trying the entry at the member's index
             * and then scanning for the device ID. Example: member 1 on device 7 with devices [id
             * 4, id 7] is found directly, and with [id 7, id 4] it is found by the scan. An entry
             * that is not ASSIGNED counts as missing.
             */
            private VdaDevInfo getMemberByDevID(VdaDevInfo[] devices, int member, int blkdev) {
                VdaDevInfo mdi = (member < devices.length) ? devices[member] : null;
                
                if(mdi == null || mdi.getDeviceID() != blkdev) {
                    mdi = null;
                    for(VdaDevInfo di : devices) {
                        if(di.getDeviceID() == blkdev) {
                            mdi = di;
                            break;
                        }
                    }
                }
                
                return (mdi == null || mdi.getStatus() != DeviceStatus.ASSIGNED) ? null : mdi;
            }
        
            private void installProbeTask() {
                // A system property turns periodic probing off entirely.
                if(Boolean.getBoolean("com.pelravex.hba.vda.disableProbing")) {
                    return;
                }
                
                VdaEventRaidManager manager = (VdaEventRaidManager)this.manager;
                GroupRefreshTask probe = new GroupRefreshTask(manager, this);

                // Runs on the manager's executor with an initial delay of 10 seconds and a delay
                // of 10 seconds between runs. The task object is passed twice, and it also
                // implements Thread.UncaughtExceptionHandler.
                this.probe = manager.scheduler.scheduleWithFixedDelay(manager.getExecutor(),
                                                                      probe,
                                                                      10, 
                                                                      10,
                                                                      TimeUnit.SECONDS,
                                                                      probe);
            }
            
            /**
             * Builds attributes with bit masks over the mirror sets. identing starts with a bit
             * for every set and loses the bit of any set that has a present member which is not
             * identifying; present gets the bit of every set that has a disk. Example: mirror
             * width 2, span depth 1, member 0 identifying and member 1 not give identing 0b01,
             * present 0b11 and a reported identifying mask of 0b01. A set with no disk keeps its
             * identing bit but is masked off by present.
             */
            private static Attributes newUpdateAttrs(VdaGrpInfo     group, 
                                                     RaidOperation operation,
                                                     List<? extends RaidMember> members) 
            {
                int identing = (1 << group.getMirrorWidth()) - 1;
                int present = 0;
                
                for(RaidMember m : members) {
                    BlockDevice dev = m.getDevice();
                    
                    if(dev == null) {
                        continue;
                    }
                    
                    int bit = 1 << VdaRaidMember.getMirrorSet(m.getIndex(), group);
                    
                    present |= bit;
                    if(dev.getAttributes().isIdentifying()) {
                        continue;
                    }
                    
                    identing &= ~bit;
                    
                    // The loop stops once no set can still be identifying.
                    if(identing == 0) {
                        break;
                    }
                }
                
                return createAttrs(group, group.getStatus(), operation, identing & present, present);
            }
            
            private static Attributes newInitialAttrs(VdaGrpInfo grpInfo) { 
                // Starting state: status UNKNOWN and empty identifying and present masks.
                return createAttrs(grpInfo, RaidGroup.Status.UNKNOWN, grpInfo.getOperation(), 0, 0);
            }
            
            private static Attributes createAttrs(VdaGrpInfo     group,
                                                  RaidGroup.Status status, 
                                                  RaidOperation operation,
                                                  int identMirrors,
                                                  int presentMirrors) 
            {
                // Capacity is a block count; it is converted to bytes as a BigInteger so large
                // groups cannot overflow. Example: 1,000,000 blocks of 512 bytes give 512,000,000
                // bytes.
                int bs = group.getBlockSize();
                // convert nblocks to nbytes
                BigInteger capacity = new BigInteger(Long.toString(group.getCapacity()));
                
                capacity = capacity.multiply(new BigInteger(Integer.toString(bs)));
                
                return new DefaultGroupAttributes(capacity,
                                                  bs,
                                                  group.getInterleave(),
                                                  group.getType(),
                                                  status,
                                                  operation,
                                                  group.getMirrorWidth(),
                                                  group.getStripeWidth(),
                                                  group.getSpanDepth(),
                                                  Collections.unmodifiableSet(group.getFeatures()),
                                                  identMirrors,
                                                  presentMirrors,
                                                  group.getPrefetch(),
                                                  group.isSsd(),
                                                  group.getOverprovision(),
                                                  group.getAxleDepth());
            }
            
       /*---- Concrete VDA classes --------------------------------------------------*/
            private static final class VdaRaidMember extends AbstractRaidMember
                                                     implements RaidMember
            {
                VdaRaidMember(VdaRaidGroup parent, int index) {
                    super(parent, index);
                }
                
                @Override
                protected void update(BlockDevice         blkdev, 
                                      RaidMember.Status status, 
                                      RaidOperation    op)          // this disk's op
                {
                    super.update(blkdev, status, op);
                }
                
                @Override
                protected void linkDevice() {
                    // Registers this member as the device's usage and gives the device manager a
                    // callback that clears the member's device link.
                    VdaDeviceManager.markRaidMember(this, new VdaDeviceManager.DeviceControl() {
                        public void clearDevice() {
                            VdaRaidMember.this.clearDevice();
                        }
                    });
                }
                
                /**
                 * Mirror set of a member, from the group's attributes: (index / span depth) mod
                 * mirror width. Example: with span depth 2 and mirror width 2, indexes 0 and 1 are
                 * set 0, indexes 2 and 3 are set 1, and indexes 4 and 5 are set 0 again.
                 * Non-mirrored groups always return 0.
                 */
                protected static int getMirrorSet(RaidMember member) {
                    RaidGroup.Attributes attrs = member.getGroup().getAttributes();
                    
                    if(!attrs.getType().isMirrored()) {
                        return 0;
                    }
                    
                    return (member.getIndex() / attrs.getSpanDepth()) % attrs.getMirrorWidth();
                }
                
                /**
                 * Same formula on raw group info, used while new attributes are being built and
                 * the group's own attributes are not yet current.
                 */
                protected static int getMirrorSet(int member, VdaGrpInfo grpInfo) {
                    if(!grpInfo.getType().isMirrored()) {
                        return 0;
                    }
                    
                    return (member / grpInfo.getSpanDepth()) % grpInfo.getMirrorWidth();
                }
            }
            
            private static final class VdaPartition extends DefaultPartition implements Partition 
            {
                /**
                 * Serial number from the firmware record; null for the default partition.
                 */
                private final String serial;
                private VdaPartition(VdaRaidGroup parent, VdaPartInfo pi) {
                    // Start and size arrive in blocks and are converted to unsigned byte counts.
                    // Example: start LBA 2048 with 512-byte blocks gives an offset of 1,048,576
                    // bytes.
                    super(parent,
                          pi.getPartNo(), 
                          unsigned(pi.getBlockSize()), 
                          multiply(pi.getStartLBA(), pi.getBlockSize()), 
                          multiply(pi.getPartSize(), pi.getBlockSize()), 
                          pi.getWriteCaching());
                    
                    this.serial = pi.getSerialNumber();
                }
                
                private VdaPartition(VdaRaidGroup parent) {
                    super(parent);
                    this.serial = null;
                }
                
                public String getSerialNumber() {
                    return serial;
                }
                
                protected RaidLun map(int target, int lun) {
                    return super.map(target, lun);
                }
                protected void unmap() {
                    super.unmap();
                }
                
                private static Number multiply(long value, int blockSize) {
                    // Both values are read as unsigned before they are multiplied.
                    return unsigned(value).multiply(unsigned(blockSize));
                }
            }
        }
        
       /*--------------------------------------------------------------------------------
         * Small utility methods
         --------------------------------------------------------------------------------*/
        private static BigInteger unsigned(int value) {
            // Reads the int's bits as unsigned: -1 becomes 4294967295, while non-negative values
            // stay unchanged.
            byte [] data = new byte[4];
            
            ByteBuffer.wrap(data).putInt(value);
            
            return new BigInteger(1, data);
        }
        
        private static BigInteger unsigned(long value) {
            // Same for a long: -1 becomes 18446744073709551615.
            byte [] data = new byte[8];
            
            ByteBuffer.wrap(data).putLong(value);
            
            return new BigInteger(1, data);
        }
     
        /*--------------------------------------------------------------------------------
         * Inner Classes
         --------------------------------------------------------------------------------*/
        private static class VdaDefaults implements RaidManager.Defaults {
            /**
             * Each default is answered by the VdaParameters instance this object was built from,
             * so NvRamParameters overrides show through.
             */
            private final VdaParameters params;
            
            VdaDefaults(VdaParameters params) {
                this.params = params;
            }
            
            public RaidGroup.Type getDefaultType() {
                return params.getDefaultType();
            }
            
            public Number getDefaultInterleave() {
                return params.getDefaultInterleave();
            }

            public Number getDefaultInterleave(RaidGroup.Type type) {
                return params.getDefaultInterleave(type);
            }
            
            public Set<RaidGroup.Feature> getDefaultFeatures(RaidGroup.Type type) {
                return params.getDefaultFeatures(type);
            }

            public Number getDefaultBlockSize(RaidGroup.Type type, Collection<BlockDevice> members) {
                return params.getDefaultBlockSize(type, members);
            }

            public RaidGroup.Initialization getDefaultInitialization() {
                return params.getDefaultInitialization();
            }
            
            public int getDefaultOverprovision() {
                return params.getDefaultOverprovision();
            }
        }
        
        private static class VdaParameters extends AbstractParameters {
            /**
             * Built-in migration targets for each supported type; its key set also serves as the
             * list of supported types. Example: JBOD may migrate to RAID0 or RAID1, RAID0 and
             * RAID1 to RAID10, and RAID4, RAID5 and RAID10 to nothing.
             */
            private static final Map<RaidGroup.Type, Set<RaidGroup.Type>> MIGRATION;
            
            static {
                Set<RaidGroup.Type> path;
                MIGRATION = new EnumMap<RaidGroup.Type, Set<RaidGroup.Type>>(RaidGroup.Type.class);
                
                path = EnumSet.of(RaidGroup.Type.RAID0, RaidGroup.Type.RAID1);
                MIGRATION.put(RaidGroup.Type.JBOD,  Collections.unmodifiableSet(path));
                
                path = EnumSet.of(RaidGroup.Type.RAID10);
                MIGRATION.put(RaidGroup.Type.RAID0, Collections.unmodifiableSet(path));
                
                path = EnumSet.of(RaidGroup.Type.RAID10);
                MIGRATION.put(RaidGroup.Type.RAID1, Collections.unmodifiableSet(path));
                
                path = Collections.emptySet();
                MIGRATION.put(RaidGroup.Type.RAID4, path);
                
                path = Collections.emptySet();
                MIGRATION.put(RaidGroup.Type.RAID5, path);
                
                path = Collections.emptySet();
                MIGRATION.put(RaidGroup.Type.RAID10, path);
            }
        
            private final RaidManager manager;
            final Capabilities caps;
            
            private final AdapterType adapterType;
            
            private final Map<RaidGroup.Type, Set<RaidGroup.Type>> migration;
            
            /**
             * Longest group name that checkGroupName accepts.
             */
            private static final int MAX_NAME = 14;
            
            VdaParameters(VdaEventRaidManager manager, AdapterType adapterType, Capabilities caps) {
                super(128, 
                      128, 
                      new Integer(65536), 
                      new Long(0x3000000));
                this.manager = manager;
                this.caps = caps;
                this.adapterType = adapterType;
                
                // Each instance works on its own copy, so the capability-based additions here and
                // the JBOD-only reset in NvRamParameters never touch the shared static map.
                Map<RaidGroup.Type, Set<RaidGroup.Type>> migration = new EnumMap<RaidGroup.Type, Set<RaidGroup.Type>>(MIGRATION);
                Set<RaidGroup.Type> path;
                
                // RAID6, RAID50 and RAID60 become supported types only when the firmware reports
                // them, and they start with no migration targets of their own.
                if(caps.isSupported(Capability.RAID6)) {
                    path = Collections.emptySet();
                    
                    migration.put(RaidGroup.Type.RAID6, path);
                }
                
                if(caps.isSupported(Capability.RAID50)) {
                    path = Collections.emptySet();
                    
                    migration.put(RaidGroup.Type.RAID50, path);
                }
                
                if(caps.isSupported(Capability.RAID60)) {
                    path = Collections.emptySet();
                    
                    migration.put(RaidGroup.Type.RAID60, path);
                }
                
                this.migration = migration;
            }
            
            public Defaults getDefaults() {
                return new VdaDefaults(this);
            }
            
            public EnumSet<RaidManager.Mode> getEnabledModes() {
                // The base parameters enable no modes; NvRamParameters may add JBOD_ONLY.
                return EnumSet.noneOf(RaidManager.Mode.class);
            }
            
            /**
             * Accepts 1 to 14 letters or digits and rejects any name already used by a group of
             * this manager. Example: "Array 1" fails on the space, and a 15-character name fails
             * on length. Character.isLetterOrDigit also accepts non-ASCII letters.
             */
            public void checkGroupName(String name)
                throws IllegalArgumentException
            {
                if(name.length() == 0 || name.length() > MAX_NAME) {
                    String msg = "The RAID Group name must be between 1 and " +
                                  MAX_NAME + " characters.";
                                 
                    throw new IllegalArgumentException(msg);
                }
                
                for(int i = 0; i < name.length(); i++) {
                    if(!Character.isLetterOrDigit(name.charAt(i))) {
                        throw new IllegalArgumentException(
                                                "The RAID Group name must contain only alpha numeric characters.");
                    }
                }
                
                if(manager.getRaidGroup(name) != null) {
                    throw new IllegalArgumentException(
                                            "The RAID Group name \"" + name + "\" is already in use.");
                }
            }
            public boolean supportsSsd() {
                return caps.isSupported(Capability.SSD);
            }
            public RaidGroup.Type getDefaultType() {
                return RaidGroup.Type.JBOD;
            }
            /**
             * The built-in overprovisioning range is 0 to 30, with a default of 0.
             */
            public int getDefaultOverprovision() {
                return 0;
            }
            public int getMinOverprovision() {
                return 0;
            }
            public int getMaxOverprovision() {
                return 30;
            }
            
            /**
             * Values are in bytes. Adapters other than _6GB offer 8 KiB to 1 MiB and _6GB offers
             * 64 KiB to 1 MiB; for example, 8 << 10 is 8192. The type argument is not used.
             */
            public Number[] getSupportedInterleaves(RaidGroup.Type type) {
                if(adapterType != AdapterType._6GB) {
                    return new Number[] { 8  << 10, 
                                          16 << 10, 
                                          32 << 10, 
                                          64 << 10, 
                                         128 << 10, 
                                         256 << 10,
                                         512 << 10,
                                        1024 << 10 };
                }

                return new Number[] {  64 << 10, 
                                      128 << 10,
                                      256 << 10,
                                      512 << 10,
                                     1024 << 10 };
            }
            
            public Number getDefaultInterleave(RaidGroup.Type type) {
                // With the OEM system property set the default is 256 KiB; otherwise it is 128 KiB
                // (131072 bytes), for any type.
                if(System.getProperty("com.pelravex.hbaconfig.oem") != null) {
                    return new Integer(256 << 10);
                }
                return new Integer(128 << 10);
            }
            
            public Set<RaidGroup.Type> getSupportedExpressSetups() {
                HashSet<RaidGroup.Type> types = new HashSet<RaidGroup.Type>();
                // Only the two DVRAID layouts are offered for express setup.
                types.add(RaidGroup.Type.DVRAID);
                types.add(RaidGroup.Type.DVRAID_HS);
                
                
                return Collections.unmodifiableSet(types);
            }
            
            public Set<RaidGroup.Type> getSupportedTypes() {
                // Read-only view of this instance's migration keys, so JBOD-only mode shrinks it
                // to JBOD alone.
                return Collections.unmodifiableSet(migration.keySet());
            }
            
            /**
             * Migration targets for a group. A RAID1 with more than two mirrors gets none; a
             * single-span RAID5 or RAID6 may move to RAID50 or RAID60 when that is supported;
             * anything else uses the migration table. Example: a RAID5 with span depth 1 and
             * RAID50 support returns only {RAID50}.
             */
            public Set<RaidGroup.Type> getMigrationPaths(RaidGroup group) {
                RaidGroup.Attributes attrs = group.getAttributes();
                RaidGroup.Type type = attrs.getType();
                
                // A RAID1 group with more than two mirrors cannot be migrated
                if((type == RaidGroup.Type.RAID1) && (attrs.getMirrorWidth() > 2)) {
                    return Collections.emptySet();
                }
                
                // Single-span RAID5 and RAID6 groups can migrate to RAID50 and RAID60
                if(attrs.getSpanDepth() == 1) {
                    if((type == RaidGroup.Type.RAID5) && caps.isSupported(Capability.RAID50)) {
                        return Collections.singleton(RaidGroup.Type.RAID50);
                    }
                    if((type == RaidGroup.Type.RAID6) && caps.isSupported(Capability.RAID60)) {
                        return Collections.singleton(RaidGroup.Type.RAID60);
                    }
                }
                
                Set<RaidGroup.Type> path = migration.get(group.getAttributes().getType());
            
                // Types not in the table get an empty set, never null.
                return (path == null) ? Collections.<RaidGroup.Type>emptySet() : path;
            }
            
            /**
             * OEM mode returns a fixed set. Otherwise the result is automatic speed read, plus
             * same-priority rebuild when rebuild priority is supported. Each call builds a new
             * EnumSet, so callers may modify the result.
             */
            public Set<RaidGroup.Feature> getDefaultFeatures(RaidGroup.Type type) {
                if(System.getProperty("com.pelravex.hbaconfig.oem") != null) {
                    return EnumSet.of(RaidGroup.Feature.SPEED_READ,
                                      RaidGroup.Feature.REBUILD_PRI_LOW,
                                      RaidGroup.Feature.AUTO_REBUILD);
                }
                
                Set<RaidGroup.Feature> s;
                
                s = EnumSet.of(RaidGroup.Feature.SPEED_READ_AUTO);
                if(caps.isSupported(Capability.REBUILD_PRIORITY)) {
                    s.add(RaidGroup.Feature.REBUILD_PRI_SAME);
                }
                
                return s;
            }
            
            public boolean isSupported(RaidGroup group, RaidGroup.Feature feature) {
                // Rebuild priorities and auto-rebuild depend on firmware capabilities, both
                // speed-read modes are always allowed, and every other feature is not. The group
                // is not consulted.
                switch(feature) {
                    case REBUILD_PRI_HIGH:
                    case REBUILD_PRI_SAME:
                    case REBUILD_PRI_LOW:
                        return caps.isSupported(Capability.REBUILD_PRIORITY);
                    case AUTO_REBUILD:
                        return caps.isSupported(Capability.AUTO_REBUILD);
                    case SPEED_READ:
                    case SPEED_READ_AUTO:
                        return true;
                    default:
                        return false;
                }
            }
            
            public Set<RaidGroup.Feature> getMutableFeatures(RaidGroup group) {
                Set<RaidGroup.Feature> s;
                
                // The speed-read settings can always be changed; auto-rebuild and the three
                // rebuild priorities only when the firmware supports them.
                s = EnumSet.of(RaidGroup.Feature.SPEED_READ,
                               RaidGroup.Feature.SPEED_READ_AUTO);
                if(caps.isSupported(Capability.AUTO_REBUILD)) {
                    s.add(RaidGroup.Feature.AUTO_REBUILD);
                }
                if(caps.isSupported(Capability.REBUILD_PRIORITY)) {
                    s.addAll(EnumSet.of(RaidGroup.Feature.REBUILD_PRI_HIGH,
                                        RaidGroup.Feature.REBUILD_PRI_SAME,
                                        RaidGroup.Feature.REBUILD_PRI_LOW));
                }
                
                return s;
            }
            
            public RaidGroup.Initialization getDefaultInitialization() {
                // ADVANCED when the firmware supports initialization, otherwise null.
                return caps.isSupported(Capability.INITIALIZATION) ?
                                        RaidGroup.Initialization.ADVANCED :
                                        null;
            }
            
            public boolean isSupported(RaidGroup group, RaidGroup.Initialization init) {
                return isSupported(group.getAttributes().getType(), init);
            }

            public boolean isSupported(RaidGroup.Type type, RaidGroup.Initialization init) {
                // The type is ignored. Only ADVANCED and EXPRESS pass, and only when the firmware
                // supports initialization, so null is rejected.
                return caps.isSupported(Capability.INITIALIZATION) &&
                       ((init == RaidGroup.Initialization.ADVANCED) ||
                        (init == RaidGroup.Initialization.EXPRESS));
            }
            
            @Override
            protected boolean isSupportedBlockSize(RaidGroup.Type type, int size) {
                // Only 512- and 4096-byte blocks are accepted, for any type.
                return (size == 512) || (size == 4096);
            }

            /**
             * Starts from the superclass default. When there is one, OEM mode forces 4096, and an
             * SSD as the first member raises anything below 4096 to 4096; only the first member is
             * checked. Example: a default of 512 with an SSD listed first gives 4096.
             */
            public Number getDefaultBlockSize(RaidGroup.Type type, Collection<BlockDevice> members) {
                Number val = super.getDefaultBlockSize(type, members);
                
                if(val != null) {
                    if(System.getProperty("com.pelravex.hbaconfig.oem") != null) {
                        return new Integer(4096);
                    }
                    
                    if((members.size() > 0)                            && 
                       (members.iterator().next().isSsd())             && 
                       (val.intValue() < 4096))
                    {
                        return new Integer(4096);
                    }
                }
                
                return val;
            }
            
            public Number[] getSupportedBlockSizes(RaidGroup.Type type, Collection<BlockDevice> members) {
                final Number defVal = super.getDefaultBlockSize(type, members);
                
                // Example: a default of 512 offers 512 and 4096; a default of 4096 offers only
                // 4096; no default, or one above 4096, offers nothing.
                if((defVal == null) || (defVal.intValue() > 4096)) {
                    return new Number[0];
                }
                if(defVal.intValue() == 512) {
                    return new Number[] { defVal, 4096 };
                }
                
                return new Number[] { defVal };
            }
        }
        
        /**
         * Parameters taken from firmware defaults, either the NVRAM record or adapter info. It is
         * an inner rather than a static class so it can log through the enclosing manager's
         * logger. Missing or invalid values fall back to VdaParameters.
         */
        private class NvRamParameters extends VdaParameters {
            private final int defaultInterleave;
            private final int rebuildPriority;
            private final int prefetch;
            private final int speedReadOption;
            private final int autoRebuildOption;
            
            private final Number [] supportedInterleaves;
            private final boolean interleaveSupported;
            
            private final RaidGroup.Type raidType;

            private final int blockSize;
            
            private final int overprovision;
            private final int minOverprovision;
            private final int maxOverprovision;
            
            private final Set<RaidGroup.Feature> features; // only set from the adapter info
            
            private final EnumSet<RaidManager.Mode> modes = EnumSet.noneOf(RaidManager.Mode.class);
            
            public NvRamParameters(RaidNvRamDefaults defaults, VdaEventRaidManager vrm, Capabilities caps)
                throws IOException
            {
                super(vrm, vrm.type, caps);
                this.defaultInterleave = (Integer)defaults.getDefaultInterleave();
                this.rebuildPriority = (Integer)defaults.getRebuildPriority();
                this.prefetch = (Integer)defaults.getPrefetch();
                this.speedReadOption = (Integer)defaults.getSpeedRead();
                this.autoRebuildOption = (Integer)defaults.getAutoRebuild();

                this.supportedInterleaves = super.getSupportedInterleaves(null);
                // Whether the stored default interleave is valid is decided once, against the base
                // list.
                this.interleaveSupported = checkInterleave(defaultInterleave, supportedInterleaves);
                
                RaidGroup.Type type = super.getDefaultType();
                String levelName = defaults.getDefaultLevelName();
                
                try {
                    // An unknown level name keeps the base default, JBOD, and logs a warning.
                    type = RaidGroup.Type.valueOf(levelName);
                }
                catch(IllegalArgumentException iae) {
                    VdaEventRaidManager.this.logger.log(Level.WARNING,
                                         "The NVRAM default RAID level of \"{0}\" is invalid.",
                                         levelName);
                }
                this.raidType = type;
                
                this.blockSize = (Integer)defaults.getDefaultBlockSize();
                this.overprovision = defaults.getOverprovision();
               
                this.minOverprovision = defaults.getMinOverprovision();
                this.maxOverprovision = defaults.getMaxOverprovision();
                
                // Null features mean getDefaultFeatures derives them from the speed-read,
                // rebuild-priority and auto-rebuild options read above.
                this.features = null;
            }
            
            public NvRamParameters(VdaAdapterInfo adapterInfo, VdaEventRaidManager vrm, Capabilities caps)
                throws IOException
            {
                super(vrm, vrm.type, caps);
                this.defaultInterleave = adapterInfo.getDefaultGrpInterleave();
                this.prefetch = adapterInfo.getDefaultGrpPrefetch();

                this.supportedInterleaves = super.getSupportedInterleaves(null);
                this.interleaveSupported = checkInterleave(defaultInterleave, supportedInterleaves);
                
                RaidGroup.Type type = adapterInfo.getDefaultGrpType();
                // A missing or UNKNOWN type falls back to JBOD.
                if((type == null) || (type == RaidGroup.Type.UNKNOWN)) {
                    type = super.getDefaultType();
                }
                this.raidType = type;
                
                this.blockSize = adapterInfo.getDefaultGrpBlockSize();
                this.overprovision = adapterInfo.getDefaultGrpOverProvision();
                
                this.minOverprovision = adapterInfo.getMinOverProvision();
                this.maxOverprovision = adapterInfo.getMaxOverProvision();
                
                // When the adapter-info features are non-null, they take the place of the
                // option-based derivation.
                this.features = adapterInfo.getDefaultGrpFeatures();

                // feature bit 6 restricts the adapter to JBOD only
                if ((adapterInfo.getFeatures() & (0x1 << 6)) != 0) {
                    modes.add(RaidManager.Mode.JBOD_ONLY);
                    // JBOD-only mode leaves JBOD as the only supported type, with no migration
                    // targets.
                    super.migration.clear();
                    super.migration.put(RaidGroup.Type.JBOD, Collections.<RaidGroup.Type>emptySet());
                }
                
                // These options are zero for adapter info. They matter only if the adapter reports
                // no features, and then they give same-priority rebuild and no speed read.
                this.rebuildPriority = 0;
                this.speedReadOption = 0;
                this.autoRebuildOption = 0;
            }
            
            public RaidGroup.Type getDefaultType() {
                return raidType;
            }

            @Override
            public EnumSet<RaidManager.Mode> getEnabledModes() {
                return modes;
            }
            
            @Override
            public Number getDefaultBlockSize(RaidGroup.Type type, Collection<BlockDevice> devices) {
                // Uses the firmware default only if it is 512 or 4096, then takes the largest
                // block size among the devices, with SSDs raised to 4096. Example: a default of
                // 512 with an HDD at 512 and an SSD at 512 gives 4096; any device at an
                // unsupported size such as 520 makes the result null. An invalid firmware default
                // logs a warning and falls back to the VdaParameters rule.
                if(isSupportedBlockSize(type, this.blockSize)) {
                    // The default is the smallest size that works for all devices
                    int blockSize = this.blockSize;
                    
                    for(BlockDevice dev : devices) {
                        int bs = dev.getBlockSize();
                        
                        // SSDs are forced to a minimum of 4KB
                        if(dev.isSsd() && (bs < 4096)) {
                            bs = 4096;
                        }
                        
                        if(isSupportedBlockSize(type, bs)) {
                            blockSize = Math.max(blockSize, bs);
                        }
                        else {
                            return null;
                        }
                    }
                    
                    return blockSize;
                }
                
                VdaEventRaidManager.this.logger.log(Level.WARNING, 
                                     "The NVRAM default sector size of {0} is invalid.",
                                     this.blockSize);
            
                return super.getDefaultBlockSize(type, devices);
            }
            
            @Override
            public Number getDefaultInterleave(RaidGroup.Type type) {
                // The same value is returned for every type.
                return getDefaultInterleave();
            }
            
            @Override
            public Number getDefaultInterleave() 
            {
                // A firmware default that is not in the base interleave list is replaced by the
                // built-in default, and a warning is logged on every call.
                if(!interleaveSupported) {
                    VdaEventRaidManager.this.logger.log(Level.WARNING, 
                                    "The selected Default Interleave from NVRAM is not supported.");
                    return super.getDefaultInterleave();
                }
                
                return defaultInterleave;
            }
           
            @Override
            public Set<RaidGroup.Feature> getDefaultFeatures(RaidGroup.Type type) {
                // Features from the adapter info take precedence
                if(features != null) {
                    return features;
                }
                
                Set<RaidGroup.Feature> s;
                
                s = EnumSet.noneOf(RaidGroup.Feature.class);
                
                // Option values: 0 means none, 1 means SPEED_READ, 2 means SPEED_READ_AUTO, and
                // any other value keeps only the speed-read bits of the built-in defaults. The
                // built-in method returns a new set on each call, so retainAll changes no shared
                // state.
                switch(speedReadOption) {
                    case 0:
                        // None
                        break;
                    case 1:
                        s.add(RaidGroup.Feature.SPEED_READ);
                        break;
                    case 2:
                        s.add(RaidGroup.Feature.SPEED_READ_AUTO);
                        break;
                    default : {
                        // Same
                        Set<RaidGroup.Feature> defaults = super.getDefaultFeatures(type);
                        defaults.retainAll(RaidGroup.Feature.getSpeedReadMask());
                        s.addAll(defaults);
                        break;
                    }
                }
                // Rebuild priority: 0 is same, 1 is high, 2 is low, and any other value keeps the
                // built-in priority bits.
                switch(rebuildPriority) {
                    case 0:
                        s.add(RaidGroup.Feature.REBUILD_PRI_SAME);
                        break;
                    case 1:
                        s.add(RaidGroup.Feature.REBUILD_PRI_HIGH);
                        break;
                    case 2:
                        s.add(RaidGroup.Feature.REBUILD_PRI_LOW);
                        break;
                    default : {
                        // Same
                        Set<RaidGroup.Feature> defaults = super.getDefaultFeatures(type);
                        defaults.retainAll(RaidGroup.Feature.getRebuildPriorityMask()); 
                        s.addAll(defaults);
                        break;
                    }
                }
                
                switch(autoRebuildOption) {
                    // Auto-rebuild is added only for option 1, and only when the firmware supports
                    // it.
                    case 1:
                        if(caps.isSupported(Capability.AUTO_REBUILD)) {
                            s.add(RaidGroup.Feature.AUTO_REBUILD);	
                        }
                        break;
                    default:
                        break;
                }
                
                return s;
            }
            public int getDefaultOverprovision() {
                return overprovision;
            }
            
            public int getMinOverprovision() {
                return minOverprovision;
            }
            
            public int getMaxOverprovision() {
                return maxOverprovision;
            }
            
            public Number[] getSupportedInterleaves(RaidGroup.Type type) {
                // JBOD-only adapters offer 64 KiB to 512 KiB.
                if(modes.contains(RaidManager.Mode.JBOD_ONLY)) {
                    return new Number[] {  64 << 10,
                                          128 << 10,
                                          256 << 10,
                                          512 << 10 };
                }
                else {
                    return super.getSupportedInterleaves(type);
                }
            }
            public int getPrefetch() {
                return prefetch;
            }

            private boolean checkInterleave(int defInterleave, Number [] suppInterleaves)
            {
                // Linear search that compares int values.
                for(Number n : suppInterleaves) {
                    if(n.intValue() == defInterleave) {
                        return true;
                    }
                }
                return false;
            }
        }
        
        // Queries each RAID group's state
        private static class GroupRefreshTask implements Callable<Void>, Thread.UncaughtExceptionHandler {
            /**
             * Keeps the manager and the group, so each periodic call can refresh that one group.
             */
            private final VdaEventRaidManager manager;
            private final VdaRaidGroup group;
            
            GroupRefreshTask(VdaEventRaidManager manager, VdaRaidGroup group) {
                this.manager = manager;
                this.group = group;
            }
            
            public Void call()
                throws IOException
            {
                // The handle is read once into a local, and the task does its work only while its
                // own future is live.
                Future<?> probe = group.probe;
                // only refresh while the probe task is still active
                if(probe != null && !probe.isDone()) {
                    Logger logger = manager.logger;
                    
                    logger.info("Refreshing \"" + group.getName() + "\" in periodic probe.");
                    // A full refresh of the group. The update it triggers does not install a
                    // second task, because this one is not done yet.
                    manager.refresh(group);
                    
                    // the probe may have been cancelled during the refresh
                    if(group.probe == null) {
                        // A null probe means the group listener cancelled the task during the
                        // refresh.
                        return null;
                    }
                    
                    RaidOperation op = group.getAttributes().getOperation();
                    // Once the operation is gone or no longer OK, the task cancels itself and
                    // clears the handle, so a later OK operation can install a new one.
                    if(op == null || op.getState() != RaidOperation.State.OK) {
                        group.probe.cancel(false);
                        group.probe = null;
                    }
                }
                
                return null;
            }

            /**
             * Failures in a periodic run are logged together with the group name.
             */
            public void uncaughtException(Thread t, Throwable e) {
                Logger logger = manager.logger;
                
                logger.log(Level.WARNING, "An exception occurred while refreshing " + group.getName(), e);
            }
        }
    }
}
