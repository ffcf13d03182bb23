/*
 * Holds the in-memory view of a SAS adapter's NVRAM settings block and converts between raw bytes
 * at fixed offsets and typed setting values. The constructor and processData call readBuffer,
 * which loads option bytes, counts, PHY codes and the SAS address from the nvram buffer into
 * fields. The public getters and setters work on those fields only, and updateBuffer writes them
 * back to the same offsets. Every setting is guarded by a supports method that returns false here,
 * so a subclass must override it before the getter or setter does anything but throw
 * UnsupportedFieldException.
 */
package com.pelravex.hba.nvram;

import com.pelravex.hba.AttoHBADriver;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;

/**
 * Base for concrete SAS NVRAM layouts: each field pairs a supports check, a verify hook, an
 * options list and a getter/setter, and subclasses override the pieces their hardware accepts.
 */
public abstract class SasNvRam extends NvRam {

    // These contain the actual values in the order they appear in NVRAM.
    private byte options1;
    private static final byte SASNVR1_BOOT_DRVR = 1;
    private static final byte SASNVR1_BOOT_SCAN = 2;
    private static final byte SASNVR1_DEV_WAIT_BOOT = 4;
    private static final byte SASNVR1_FORCE_ORD_Q = 8;
    private static final byte SASNVR1_DEV_WAIT_ADAPT = 16;
    /**
     * Raw byte at offset 9, holding the persistent binding, expander program, per-LUN throttle,
     * heartbeat, port layout and NCQ bits.
     */
    private byte options2;
    private static final byte SASNVR2_SINGLE_BUS = 1;
    private static final byte SASNVR2_PERS_BIND = 1<<1;
    private static final byte SASNVR2_EXP_PROG = 1<<2;
    private static final byte SASNVR2_CMDTHR_LUN = 1<<3;
    private static final byte SASNVR2_HEARTBEAT = 1<<4;
    private static final byte SASNVR2_INT_CONNECT = 1<<5;
    private static final byte SASNVR2_SW_MUX_CTRL = 1<<6;
    /**
     * The cast is needed because 1<<7 is the int 128, outside the byte range; as a byte it is
     * -128, which still masks just the top bit.
     */
    private static final byte SASNVR2_DISABLE_NCQ = (byte)(1<<7);
    protected static final byte SASNVR_VSMH_DISABLED = 0;
    protected static final byte SASNVR_VSMH_I2C = 1;
    protected static final byte SASNVR_VSMH_SGPIO = 2;
    protected static final byte SASNVR_VSMR_SGPIO = 0;
    protected static final byte SASNVR_VSMR_I2C = 1;
    /**
     * Raw byte at offset 96; only the bit with value 2 is read or changed here.
     */
    private byte devOptions;
    private static final byte SASNVR_DO_DIS_RAID = 2;

    /**
     * Raw code at offset 10, compared against the InterruptCoalesce code constants.
     */
    protected byte intCoalescing;
    /**
     * The Number fields hold the unsigned value of their byte (0 to 255), because readBuffer masks
     * each read with 0xff.
     */
    protected Number cmdThrottle;
    protected Number devWaitTime;
    protected Number devWaitCount;
    protected Number spinupDelay;
    /**
     * One code serves every PHY: readBuffer takes it from the first PHY slot, and updateBuffer
     * copies it into all 16 slots.
     */
    protected byte phySpeed;
    protected byte phyMuxing;
    protected byte virtSesMode;
    protected SasAddress address;
    protected Number linkDownTimeout;
    /**
     * The PHY speed codes occupy offsets 24 to 39 and the PHY mux codes occupy offsets 40 to 55,
     * one byte per PHY.
     */
    private static final int PHY_SPEED_OFFSET = 24;
    private static final int PHY_MUX_OFFSET = 40;

    /**
     * The super call must come first because the version check reads the nvram buffer that the
     * superclass holds.
     */
    protected SasNvRam(AttoHBADriver driver, int size) throws NvRamException {
        super(driver, size);
        // Only version 0 is accepted; any other value at offset 4 stops construction before a
        // single field is parsed.
        byte version = nvram.get(4);
        if (version != 0)
            throw new InvalidDataException("Unknown NVRAM version: " + version);
        readBuffer();
    }

    /**
     * Maps two bits of options1 to three states: boot bit clear gives DISABLED whatever the scan
     * bit is; boot bit set gives SCAN_ONLY when the scan bit is also set, else ENABLED.
     */
    public BootDriver getBootDriver() throws UnsupportedFieldException {
        if (supportsBootDriver()) {
            if ((options1 & SASNVR1_BOOT_DRVR) == SASNVR1_BOOT_DRVR)
                return (options1 & SASNVR1_BOOT_SCAN) == SASNVR1_BOOT_SCAN ?
                           BootDriver.SCAN_ONLY : BootDriver.ENABLED;
            else
                return BootDriver.DISABLED;
        }
        else
            throw new UnsupportedFieldException("Boot driver is not supported");
    }

    /**
     * Verifies first, so an illegal value leaves options1 unchanged. Starting from options1 0x00,
     * SCAN_ONLY gives 0x03 and ENABLED gives 0x01; DISABLED clears both bits, so 0x1F becomes
     * 0x1C.
     */
    public void setBootDriver(BootDriver boot) throws UnsupportedFieldException,
                                                      InvalidDataException {
        if (supportsBootDriver()) {
            verifyBootDriver(boot);
            if (boot == BootDriver.DISABLED)
                options1 &= (byte)~(SASNVR1_BOOT_DRVR|SASNVR1_BOOT_SCAN);
            else if (boot == BootDriver.SCAN_ONLY)
                options1 |= (byte)(SASNVR1_BOOT_DRVR|SASNVR1_BOOT_SCAN);
            else if (boot == BootDriver.ENABLED) {
                // ENABLED needs both steps: setting the boot bit alone would keep a scan bit left
                // over from SCAN_ONLY, and getBootDriver would then still report SCAN_ONLY.
                options1 |= SASNVR1_BOOT_DRVR;
                options1 &= (byte)~SASNVR1_BOOT_SCAN;
            }
            else
                throw new InvalidDataException("Unrecognized boot driver setting: " + boot);
        }
        else
            throw new UnsupportedFieldException("Boot driver is not supported");
    }

    /**
     * Throws NoSuchMethodError here, so verifyBootDriver, and with it setBootDriver, fails with
     * that error unless a subclass overrides this list.
     */
    public BootDriver[] getBootDriverOptions() {
        throw new NoSuchMethodError();
    }

    /**
     * Defaults to false, so both getBootDriver and setBootDriver throw UnsupportedFieldException
     * until a subclass returns true.
     */
    public boolean supportsBootDriver() {
        return false;
    }

    /**
     * Accepts only values present in getBootDriverOptions, so a subclass limits the legal choices
     * by overriding that list.
     */
    protected void verifyBootDriver(BootDriver boot) throws InvalidDataException {
        if (!boot.isOneOf(getBootDriverOptions()))
            throw new InvalidDataException("Illegal boot driver setting: " + boot);
    }

    /**
     * True when bit 8 of options1 is set.
     */
    public boolean getForceOrderedQEnabled() throws UnsupportedFieldException {
        if (supportsForceOrderedQEnabled())
            return (options1 & SASNVR1_FORCE_ORD_Q) == SASNVR1_FORCE_ORD_Q;
        else
            throw new UnsupportedFieldException("Force ordered queue is not supported");
    }

    /**
     * Runs the verify hook before touching the bit, so a subclass's rejection leaves options1 as
     * it was.
     */
    public void setForceOrderedQEnabled(boolean enabled) throws UnsupportedFieldException,
                                                                InvalidDataException {
        if (supportsForceOrderedQEnabled()) {
            verifyForceOrderedQEnabled(enabled);
            if (enabled)
                options1 |= SASNVR1_FORCE_ORD_Q;
            else
                options1 &= (byte)~SASNVR1_FORCE_ORD_Q;
        }
        else
            throw new UnsupportedFieldException("Force ordered queue is not supported");
    }

    /**
     * Both boolean values are offered by default; subclasses may override to narrow the choice.
     */
    public boolean[] getForceOrderedQEnabledOptions() {
        return new boolean[] {true, false};
    }

    public boolean supportsForceOrderedQEnabled() {
        return false;
    }

    /**
     * Empty by default, so any boolean is accepted unless a subclass overrides this hook.
     */
    protected void verifyForceOrderedQEnabled(boolean enabled) throws InvalidDataException {
    }

    /**
     * True when bit 16 of options1 is set.
     */
    public boolean getAdaptiveDeviceWait() throws UnsupportedFieldException {
        if (supportsAdaptiveDeviceWait())
            return (options1 & SASNVR1_DEV_WAIT_ADAPT) == SASNVR1_DEV_WAIT_ADAPT;
        else
            throw new UnsupportedFieldException("Adaptive Device Wait is not supported");
    }

    /**
     * Sets or clears bit 16 of options1 after the verify hook accepts the value.
     */
    public void setAdaptiveDeviceWait(boolean enabled) throws UnsupportedFieldException,
                                                                InvalidDataException {
        if (supportsAdaptiveDeviceWait()) {
            verifyAdaptiveDeviceWait(enabled);
            if (enabled)
                options1 |= SASNVR1_DEV_WAIT_ADAPT;
            else
                options1 &= (byte)~ SASNVR1_DEV_WAIT_ADAPT ;
        }
        else
            throw new UnsupportedFieldException("Adaptive Device Wait is not supported");
    }

    public boolean[] getAdaptiveDeviceWaitOptions() {
        return new boolean[] {true, false};
    }

    /**
     * Defaults to false, so adaptive device wait is unsupported unless overridden.
     */
    public boolean supportsAdaptiveDeviceWait() {
        return false;
    }

    protected void verifyAdaptiveDeviceWait(boolean enabled) throws InvalidDataException {
    }

    /**
     * True when bit 4 of options1 is set.
     */
    public boolean getBootDeviceWait() throws UnsupportedFieldException {
        if (supportsBootDeviceWait())
            return (options1 & SASNVR1_DEV_WAIT_BOOT) == SASNVR1_DEV_WAIT_BOOT;
        else
            throw new UnsupportedFieldException("Boot Device Wait is not supported");
    }

    /**
     * Sets or clears bit 4 of options1 after the verify hook accepts the value.
     */
    public void setBootDeviceWait(boolean enabled) throws UnsupportedFieldException,
                                                          InvalidDataException {
        if (supportsBootDeviceWait()) {
            verifyBootDeviceWait(enabled);
            if (enabled)
                options1 |= SASNVR1_DEV_WAIT_BOOT;
            else
                options1 &= (byte)~SASNVR1_DEV_WAIT_BOOT;
        }
        else
            throw new UnsupportedFieldException("Boot Device Wait is not supported");
    }

    public boolean[] getBootDeviceWaitOptions() {
        return new boolean[] {true, false};
    }

    public boolean supportsBootDeviceWait() {
        return false;
    }

    protected void verifyBootDeviceWait(boolean enabled) throws InvalidDataException {
    }

    /**
     * True when bit 1<<1 of options2 is set.
     */
    public boolean getPersistentBindingEnabled() throws UnsupportedFieldException {
        if (supportsPersistentBindingEnabled())
            return (options2 & SASNVR2_PERS_BIND) == SASNVR2_PERS_BIND;
        else
            throw new UnsupportedFieldException("Persistent binding is not supported");
    }

    /**
     * Sets or clears bit 1<<1 of options2 after the verify hook accepts the value.
     */
    public void setPersistentBindingEnabled(boolean enabled) throws UnsupportedFieldException,
                                                                    InvalidDataException {
        if (supportsPersistentBindingEnabled()) {
            verifyPersistentBindingEnabled(enabled);
            if (enabled)
                options2 |= SASNVR2_PERS_BIND;
            else
                options2 &= (byte)~SASNVR2_PERS_BIND;
        }
        else
            throw new UnsupportedFieldException("Persistent binding is not supported");
    }

    public boolean[] getPersistentBindingEnabledOptions() {
        return new boolean[] {true, false};
    }

    public boolean supportsPersistentBindingEnabled() {
        return false;
    }

    protected void verifyPersistentBindingEnabled(boolean enabled) throws InvalidDataException {
    }

    /**
     * True when bit 1<<2 of options2 is set.
     */
    public boolean getExpanderProgramEnabled() throws UnsupportedFieldException {
        if (supportsExpanderProgramEnabled())
            return (options2 & SASNVR2_EXP_PROG) == SASNVR2_EXP_PROG;
        else
            throw new UnsupportedFieldException("Expander program is not supported");
    }

    public void setExpanderProgramEnabled(boolean enabled) throws UnsupportedFieldException,
                                                                  InvalidDataException {
        if (supportsExpanderProgramEnabled()) {
            verifyExpanderProgramEnabled(enabled);
            if (enabled)
                options2 |= SASNVR2_EXP_PROG;
            else
                options2 &= (byte)~SASNVR2_EXP_PROG;
        }
        else
            throw new UnsupportedFieldException("Expander program is not supported");
    }

    public boolean[] getExpanderProgramEnabledOptions() {
        return new boolean[] {true, false};
    }

    public boolean supportsExpanderProgramEnabled() {
        return false;
    }

    protected void verifyExpanderProgramEnabled(boolean enabled) throws InvalidDataException {
    }

    /**
     * True when bit 1<<3 of options2 is set.
     */
    public boolean getCommandThrottlePerLunEnabled() throws UnsupportedFieldException {
        if (supportsCommandThrottlePerLunEnabled())
            return (options2 & SASNVR2_CMDTHR_LUN) == SASNVR2_CMDTHR_LUN;
        else
            throw new UnsupportedFieldException("Command throttle per LUN is not supported");
    }

    public void setCommandThrottlePerLunEnabled(boolean enabled) throws UnsupportedFieldException,
                                                                        InvalidDataException {
        if (supportsCommandThrottlePerLunEnabled()) {
            verifyCommandThrottlePerLunEnabled(enabled);
            if (enabled)
                options2 |= SASNVR2_CMDTHR_LUN;
            else
                options2 &= (byte)~SASNVR2_CMDTHR_LUN;
        }
        else
            throw new UnsupportedFieldException("Command throttle per LUN is not supported");
    }

    public boolean[] getCommandThrottlePerLunEnabledOptions() {
        return new boolean[] {true, false};
    }

    public boolean supportsCommandThrottlePerLunEnabled() {
        return false;
    }

    protected void verifyCommandThrottlePerLunEnabled(boolean enabled)
            throws InvalidDataException {
    }

    /**
     * True when bit 1<<4 of options2 is set.
     */
    public boolean getHeartbeatEnabled() throws UnsupportedFieldException {
        if (supportsHeartbeatEnabled())
            return (options2 & SASNVR2_HEARTBEAT) == SASNVR2_HEARTBEAT;
        else
            throw new UnsupportedFieldException("Heartbeat is not supported");
    }

    public void setHeartbeatEnabled(boolean enabled) throws UnsupportedFieldException,
                                                            InvalidDataException {
        if (supportsHeartbeatEnabled()) {
            verifyHeartbeatEnabled(enabled);
            if (enabled)
                options2 |= SASNVR2_HEARTBEAT;
            else
                options2 &= (byte)~SASNVR2_HEARTBEAT;
        }
        else
            throw new UnsupportedFieldException("Heartbeat is not supported");
    }

    public boolean[] getHeartbeatEnabledOptions() {
        return new boolean[] {true, false};
    }

    public boolean supportsHeartbeatEnabled() {
        return false;
    }

    protected void verifyHeartbeatEnabled(boolean enabled) throws InvalidDataException {
    }

    /**
     * A single bit picks the layout: bit 1<<5 set reads as eight internal ports, clear reads as
     * four internal and four external.
     */
    public Ports getPortConfiguration() throws UnsupportedFieldException {
        if (supportsPortConfiguration())
            return (options2 & SASNVR2_INT_CONNECT) == SASNVR2_INT_CONNECT ?
                       Ports._8_INTERNAL : Ports._4_INTERN_4_EXTERN;
        else
            throw new UnsupportedFieldException("Port configuration is not supported");
    }

    /**
     * Any value other than _4_INTERN_4_EXTERN that passes verification sets the internal-connect
     * bit.
     */
    public void setPortConfiguration(Ports ports) throws UnsupportedFieldException,
                                                         InvalidDataException {
        if (supportsPortConfiguration()) {
            verifyPortConfiguration(ports);
            if (ports == Ports._4_INTERN_4_EXTERN)
                options2 &= (byte)~SASNVR2_INT_CONNECT;
            else
                options2 |= SASNVR2_INT_CONNECT;
        }
        else
            throw new UnsupportedFieldException("Port configuration is not supported");
    }

    /**
     * Throws NoSuchMethodError here, so setPortConfiguration fails in verification unless a
     * subclass overrides this list.
     */
    public Ports[] getPortConfigurationOptions() {
        throw new NoSuchMethodError();
    }

    public boolean supportsPortConfiguration() {
        return false;
    }

    protected void verifyPortConfiguration(Ports ports) throws InvalidDataException {
        if (!ports.isOneOf(getPortConfigurationOptions()))
            throw new InvalidDataException("Illegal port configuration: " + ports);
    }

    /**
     * Returns the unsigned byte loaded from offset 94, or the last value accepted by the setter.
     */
    public Number getLinkDownTimeout() throws UnsupportedFieldException {
        if (supportsLinkDownTimeout())
            return linkDownTimeout;
        else
            throw new UnsupportedFieldException("Link Down Timeout is not supported");
    }

    /**
     * Stores the Number object as given; it turns into a byte only when updateBuffer calls
     * byteValue.
     */
    public void setLinkDownTimeout(Number timeout) throws UnsupportedFieldException,
                                                          InvalidDataException {
        if (supportsLinkDownTimeout()) {
            verifyLinkDownTimeout(timeout);
            linkDownTimeout = timeout;
        }
        else
            throw new UnsupportedFieldException("Link Down Timeout is not supported");
    }

    public boolean supportsLinkDownTimeout() {
        return false;
    }

    /**
     * With these defaults the accepted range is 0 to 255, the full range of the unsigned byte at
     * offset 94.
     */
    public int getLinkDownTimeoutMin() {
        return 0;
    }

    public int getLinkDownTimeoutMax() {
        return 0xff;
    }

    /**
     * Compares intValue against the overridable bounds: with the defaults, 0 and 255 pass, -1
     * fails the minimum check and 256 fails the maximum check.
     */
    protected void verifyLinkDownTimeout(Number timeout) throws InvalidDataException {
        int setting = timeout.intValue();
        int min = getLinkDownTimeoutMin();
        int max = getLinkDownTimeoutMax();
        if (setting < min)
            throw new InvalidDataException
                    ("Link Down Timeout is less than the minimum allowable value of " + min);
        if (setting > max)
            throw new InvalidDataException
                    ("Link Down Timeout is greater than the maximum allowable value of " + max);
    }

    /**
     * The bit is inverted: NCQ reads as enabled when the top bit of options2 is clear, so the byte
     * 0x80 (-128) reports false.
     */
    public boolean getNcqEnabled() throws UnsupportedFieldException {
        if (supportsNcqEnabled())
            return (options2 & SASNVR2_DISABLE_NCQ) == 0;
        else
            throw new UnsupportedFieldException("NCQ is not supported");
    }

    /**
     * Enabling clears the disable bit and disabling sets it, keeping the inverted meaning used by
     * getNcqEnabled.
     */
    public void setNcqEnabled(boolean enabled) throws UnsupportedFieldException,
                                                      InvalidDataException {
        if (supportsNcqEnabled()) {
            verifyNcqEnabled(enabled);
            if (enabled)
                options2 &= (byte)~SASNVR2_DISABLE_NCQ;
            else
                options2 |= SASNVR2_DISABLE_NCQ;
        }
        else
            throw new UnsupportedFieldException("NCQ is not supported");
    }

    public boolean[] getNcqEnabledOptions() {
        return new boolean[] {true, false};
    }

    public boolean supportsNcqEnabled() {
        return false;
    }

    protected void verifyNcqEnabled(boolean enabled) throws InvalidDataException {
    }

    /**
     * The switch compares the byte against int constants; this compiles because each code is a
     * constant from 0 to 3 that fits in a byte.
     */
    public InterruptCoalesce getInterruptCoalesce() throws UnsupportedFieldException {
        if (supportsInterruptCoalesce())
            switch (intCoalescing) {
            case InterruptCoalesce.SASNVR_COAL_DIS:
                return InterruptCoalesce.NONE;
            case InterruptCoalesce.SASNVR_COAL_LOW:
                return InterruptCoalesce.MIN;
            case InterruptCoalesce.SASNVR_COAL_MID:
                return InterruptCoalesce.MID;
            case InterruptCoalesce.SASNVR_COAL_HI:
                return InterruptCoalesce.MAX;
            // Any stored code outside 0 to 3 is reported as NONE, so a value read from NVRAM never
            // causes an exception here.
            default:
                return InterruptCoalesce.NONE;
            }
        else
            throw new UnsupportedFieldException("Interrupt coalesce is not supported");
    }

    /**
     * Converts the chosen setting to its code 0 to 3 after verification; a value that passes
     * verification but matches none of the four constants still ends in InvalidDataException.
     */
    public void setInterruptCoalesce(InterruptCoalesce interruptCoalesce)
            throws UnsupportedFieldException, InvalidDataException {
        if (supportsInterruptCoalesce()) {
            verifyInterruptCoalesce(interruptCoalesce);
            if (interruptCoalesce == InterruptCoalesce.NONE)
                intCoalescing = InterruptCoalesce.SASNVR_COAL_DIS;
            else if (interruptCoalesce == InterruptCoalesce.MIN)
                intCoalescing = InterruptCoalesce.SASNVR_COAL_LOW;
            else if (interruptCoalesce == InterruptCoalesce.MID)
                intCoalescing = InterruptCoalesce.SASNVR_COAL_MID;
            else if (interruptCoalesce == InterruptCoalesce.MAX)
                intCoalescing = InterruptCoalesce.SASNVR_COAL_HI;
            else
                throw new InvalidDataException("Unrecognized interrupt coalesce setting: "
                                               + interruptCoalesce);
        }
        else
            throw new UnsupportedFieldException("Interrupt coalesce is not supported");
    }

    /**
     * Throws NoSuchMethodError here, so setInterruptCoalesce fails in verification unless a
     * subclass overrides this list.
     */
    public InterruptCoalesce[] getInterruptCoalesceOptions() {
        throw new NoSuchMethodError();
    }

    public boolean supportsInterruptCoalesce() {
        return false;
    }

    protected void verifyInterruptCoalesce(InterruptCoalesce interruptCoalesce)
            throws InvalidDataException {
        if (!interruptCoalesce.isOneOf(getInterruptCoalesceOptions()))
            throw new InvalidDataException("Illegal interrupt coalesce: " + interruptCoalesce);
    }

    /**
     * Returns the unsigned byte from offset 11 or the last accepted Number.
     */
    public Number getCommandThrottle() throws UnsupportedFieldException {
        if (supportsCommandThrottle())
            return cmdThrottle;
        else
            throw new UnsupportedFieldException("Command throttle is not supported");
    }

    public void setCommandThrottle(Number cmdThrottle) throws UnsupportedFieldException,
                                                              InvalidDataException {
        if (supportsCommandThrottle()) {
            verifyCommandThrottle(cmdThrottle);
            this.cmdThrottle = cmdThrottle;
        }
        else
            throw new UnsupportedFieldException("Command throttle is not supported");
    }

    public boolean supportsCommandThrottle() {
        return false;
    }

    /**
     * Both bounds default to -1, so with no override verifyCommandThrottle accepts only a value
     * whose intValue is -1; subclasses supply the real range.
     */
    public int getCommandThrottleMin() {
        return -1;
    }

    public int getCommandThrottleMax() {
        return -1;
    }

    /**
     * Checks intValue against the bounds; for example, bounds 1 and 255 accept 32 and reject 0 and
     * 300.
     */
    protected void verifyCommandThrottle(Number cmdThrottle) throws InvalidDataException {
        int setting = cmdThrottle.intValue();
        int min = getCommandThrottleMin();
        int max = getCommandThrottleMax();
        if (setting < min)
            throw new InvalidDataException
                    ("Command throttle is less than the minimum allowable value of " + min);
        if (setting > max)
            throw new InvalidDataException
                    ("Command throttle is greater than the maximum allowable value of " + max);
    }

    /**
     * Returns the unsigned byte from offset 12 or the last accepted Number.
     */
    public Number getDevWaitTime() throws UnsupportedFieldException {
        if (supportsDevWaitTime())
            return devWaitTime;
        else
            throw new UnsupportedFieldException("Device wait time is not supported");
    }

    public void setDevWaitTime(Number devWaitTime) throws UnsupportedFieldException,
                                                          InvalidDataException {
        if (supportsDevWaitTime()) {
            verifyDevWaitTime(devWaitTime);
            this.devWaitTime = devWaitTime;
        }
        else
            throw new UnsupportedFieldException("Device wait time is not supported");
    }

    public boolean supportsDevWaitTime() {
        return false;
    }

    /**
     * With these defaults the accepted range is 0 to 255, the range of the byte at offset 12.
     */
    public int getDevWaitTimeMin() {
        return 0;
    }

    public int getDevWaitTimeMax() {
        return 0xff;
    }

    /**
     * Compares intValue against the overridable bounds; a value outside them throws, and the field
     * keeps its old value.
     */
    protected void verifyDevWaitTime(Number devWaitTime) throws InvalidDataException {
        int setting = devWaitTime.intValue();
        int min = getDevWaitTimeMin();
        int max = getDevWaitTimeMax();
        if (setting < min)
            throw new InvalidDataException
                    ("Device wait time is less than the minimum allowable value of " + min);
        if (setting > max)
            throw new InvalidDataException
                    ("Device wait time is greater than the maximum allowable value of " + max);
    }

    /**
     * Returns the unsigned byte from offset 13 or the last accepted Number.
     */
    public Number getDevWaitCount() throws UnsupportedFieldException {
        if (supportsDevWaitCount())
            return devWaitCount;
        else
            throw new UnsupportedFieldException("Device wait count is not supported");
    }

    public void setDevWaitCount(Number devWaitCount) throws UnsupportedFieldException,
                                                            InvalidDataException {
        if (supportsDevWaitCount()) {
            verifyDevWaitCount(devWaitCount);
            this.devWaitCount = devWaitCount;
        }
        else
            throw new UnsupportedFieldException("Device wait count is not supported");
    }

    public boolean supportsDevWaitCount() {
        return false;
    }

    public int getDevWaitCountMin() {
        return 0;
    }

    public int getDevWaitCountMax() {
        return 0xff;
    }

    /**
     * Compares intValue against the default range of 0 to 255; for example, 256 throws here.
     */
    protected void verifyDevWaitCount(Number devWaitCount) throws InvalidDataException {
        int setting = devWaitCount.intValue();
        int min = getDevWaitCountMin();
        int max = getDevWaitCountMax();
        if (setting < min)
            throw new InvalidDataException
                    ("Device wait count is less than the minimum allowable value of " + min);
        if (setting > max)
            throw new InvalidDataException
                    ("Device wait count is greater than the maximum allowable value of " + max);
    }

    /**
     * Returns the unsigned byte from offset 14 or the last accepted Number.
     */
    public Number getSpinupDelay() throws UnsupportedFieldException {
        if (supportsSpinupDelay())
            return spinupDelay;
        else
            throw new UnsupportedFieldException("Spinup delay is not supported");
    }

    public void setSpinupDelay(Number spinupDelay) throws UnsupportedFieldException,
                                                          InvalidDataException {
        if (supportsSpinupDelay()) {
            verifySpinupDelay(spinupDelay);
            this.spinupDelay = spinupDelay;
        }
        else
            throw new UnsupportedFieldException("Spinup delay is not supported");
    }

    public boolean supportsSpinupDelay() {
        return false;
    }

    public int getSpinupDelayMin() {
        return 0;
    }

    /**
     * Narrower than the byte range: by default 0 to 20 passes, so 21 is rejected even though a
     * byte can hold it.
     */
    public int getSpinupDelayMax() {
        return 20;
    }

    protected void verifySpinupDelay(Number spinupDelay) throws InvalidDataException {
        int setting = spinupDelay.intValue();
        int min = getSpinupDelayMin();
        int max = getSpinupDelayMax();
        if (setting < min)
            throw new InvalidDataException
                    ("Spinup delay is less than the minimum allowable value of " + min);
        if (setting > max)
            throw new InvalidDataException
                    ("Spinup delay is greater than the maximum allowable value of " + max);
    }

    /**
     * Sets the PHY index limit used by verifyPhySpeed and verifyPhyMuxing; it matches the 16 slots
     * that updateBuffer writes.
     */
    public int getPhyCount() {
        return 16;
    }

    /**
     * The phy argument goes only to supportsPhySpeed; the result comes from the one shared
     * phySpeed code, so every PHY reports the same speed.
     */
    public PhySpeed getPhySpeed(int phy) throws UnsupportedFieldException {
        if (supportsPhySpeed(phy)) {
            switch (phySpeed) {
            case PhySpeed.SASNVR_SPEED_AUTO:
                return PhySpeed.AUTO;
            case PhySpeed.SASNVR_SPEED_1_5GB:
                return PhySpeed._1_5GB;
            case PhySpeed.SASNVR_SPEED_3GB:
                return PhySpeed._3_0GB;
            case PhySpeed.SASNVR_SPEED_6GB:
                return PhySpeed._6_0GB;
            case PhySpeed.SASNVR_SPEED_12GB:
                return PhySpeed._12_GB;
            }
            // A stored code outside 0 to 4 falls through the switch and is reported as AUTO.
            return PhySpeed.AUTO;
        }
        else
            throw new UnsupportedFieldException("PHY speed is not supported");
    }

    /**
     * Verification checks the index and the allowed speeds before the shared code changes; the new
     * code then applies to every PHY when written back.
     */
    public void setPhySpeed(int phy, PhySpeed speed ) throws UnsupportedFieldException,
                                                             InvalidDataException {
        if (supportsPhySpeed(phy)) {
            verifyPhySpeed(phy, speed);
            // Starting from the AUTO code means a speed that passes verification but matches no
            // branch is stored as AUTO.
            byte data = PhySpeed.SASNVR_SPEED_AUTO;
            if (speed == PhySpeed.AUTO)
                data = PhySpeed.SASNVR_SPEED_AUTO;
            else if (speed == PhySpeed._1_5GB)
                data = PhySpeed.SASNVR_SPEED_1_5GB;
            else if (speed == PhySpeed._3_0GB)
                data = PhySpeed.SASNVR_SPEED_3GB;
            else if (speed == PhySpeed._6_0GB)
                data = PhySpeed.SASNVR_SPEED_6GB;
            else if (speed == PhySpeed._12_GB)
                data = PhySpeed.SASNVR_SPEED_12GB;
            phySpeed = data;
        }
        else
            throw new UnsupportedFieldException("PHY speed is not supported");
    }

    /**
     * Throws NoSuchMethodError here, so setPhySpeed fails in verification unless a subclass
     * overrides this per-PHY list.
     */
    public PhySpeed[] getPhySpeedOptions(int phy) {
        throw new NoSuchMethodError();
    }

    public boolean supportsPhySpeed(int phy) {
        return false;
    }

    /**
     * With the default count of 16, index 16 or higher throws before the options list is
     * consulted.
     */
    protected void verifyPhySpeed(int phy, PhySpeed speed) throws InvalidDataException {
        if (phy >= getPhyCount())
            throw new InvalidDataException("Illegal PHY value: " + phy);
        if (!speed.isOneOf(getPhySpeedOptions(phy)))
            throw new InvalidDataException("Illegal PHY speed setting: " + speed);
    }

    /**
     * Like getPhySpeed, the index only reaches supportsPhyMuxing; the shared phyMuxing code is
     * mapped, and unknown codes read as DISABLED.
     */
    public PhyMuxing getPhyMuxing(int phy) throws UnsupportedFieldException {
        if (supportsPhyMuxing(phy)) {
            switch (phyMuxing) {
            case PhyMuxing.MUX_DISABLED:
                return PhyMuxing.DISABLED;
            case PhyMuxing.MUX_1_5GB:
                return PhyMuxing._1_5GB;
            case PhyMuxing.MUX_3_0GB:
                return PhyMuxing._3_0GB;
            case PhyMuxing.MUX_6_0GB:
                return PhyMuxing._6_0GB;
            }
            return PhyMuxing.DISABLED;
        }
        else
            throw new UnsupportedFieldException("PHY muxing is not supported");
    }

    /**
     * Maps the enum to codes 0 to 3 after verification; the result becomes the single mux code
     * written to all 16 slots.
     */
    public void setPhyMuxing(int phy, PhyMuxing mux ) throws UnsupportedFieldException,
                                                             InvalidDataException {
        if (supportsPhyMuxing(phy)) {
            verifyPhyMuxing(phy, mux);
            byte data = PhyMuxing.MUX_DISABLED;
            if (mux == PhyMuxing.DISABLED)
                data = PhyMuxing.MUX_DISABLED;
            else if (mux == PhyMuxing._1_5GB)
                data = PhyMuxing.MUX_1_5GB;
            else if (mux == PhyMuxing._3_0GB)
                data = PhyMuxing.MUX_3_0GB;
            else if (mux == PhyMuxing._6_0GB)
                data = PhyMuxing.MUX_6_0GB;
            phyMuxing = data;
        }
        else
            throw new UnsupportedFieldException("PHY muxing is not supported");
    }

    /**
     * Throws NoSuchMethodError here, so setPhyMuxing fails in verification unless a subclass
     * overrides this list.
     */
    public PhyMuxing[] getPhyMuxingOptions(int phy) {
        throw new NoSuchMethodError();
    }

    public boolean supportsPhyMuxing(int phy) {
        return false;
    }

    /**
     * Rejects an index of getPhyCount or more, then uses PhyMuxing.isOneOf, which compares by
     * identity.
     */
    protected void verifyPhyMuxing(int phy, PhyMuxing mux) throws InvalidDataException {
        if (phy >= getPhyCount())
            throw new InvalidDataException("Illegal PHY value: " + phy);
        if (!mux.isOneOf(getPhyMuxingOptions(phy)))
            throw new InvalidDataException("Illegal PHY muxing setting: " + mux);
    }

    /**
     * Decoding the raw byte is left to the subclass's abstract getVirtualSesMode(byte).
     */
    public VirtualSesMode getVirtualSesMode() throws UnsupportedFieldException {
        if (supportsVirtualSesMode())
            return getVirtualSesMode(virtSesMode);
        else
            throw new UnsupportedFieldException("Virtual SES mode is not supported");
    }

    public void setVirtualSesMode(VirtualSesMode mode) throws UnsupportedFieldException,
                                                               InvalidDataException {
        if (supportsVirtualSesMode()) {
            verifyVirtualSesMode(mode);
            // The subclass encoder may itself throw InvalidDataException, in which case
            // virtSesMode keeps its old value.
            virtSesMode = getVirtualSesMode(mode);
        }
        else
            throw new UnsupportedFieldException("Virtual SES mode is not supported");
    }

    /**
     * Returns a Set, checked with contains, unlike the other option lists, which are arrays
     * checked with isOneOf.
     */
    public Set<VirtualSesMode> getVirtualSesModeOptions() {
        throw new NoSuchMethodError();
    }

    public boolean supportsVirtualSesMode() {
        return false;
    }

    /**
     * Subclass hook that encodes a mode as the byte stored at offset 92.
     */
    protected abstract byte getVirtualSesMode(VirtualSesMode mode) throws InvalidDataException;

    /**
     * Subclass hook that decodes the byte from offset 92 back into a mode.
     */
    protected abstract VirtualSesMode getVirtualSesMode(byte mode);

    /**
     * Fails with NoSuchMethodError through getVirtualSesModeOptions unless a subclass overrides
     * that method.
     */
    protected void verifyVirtualSesMode(VirtualSesMode mode) throws InvalidDataException {
        if (!getVirtualSesModeOptions().contains(mode))
            throw new InvalidDataException("Illegal virtual SES mode setting: " + mode);
    }

    /**
     * Inverted bit: the feature reads as enabled when the bit with value 2 in devOptions is clear.
     */
    public boolean getPowerCenterProEnabled() throws UnsupportedFieldException {
        if (supportsPowerCenterProEnabled())
            return (devOptions & SASNVR_DO_DIS_RAID) != SASNVR_DO_DIS_RAID;
        else
            throw new UnsupportedFieldException("Power Center Pro is not supported");
    }

    /**
     * Disabling sets the bit and enabling clears it, matching the inverted reading in
     * getPowerCenterProEnabled.
     */
    public void setPowerCenterProEnabled(boolean enabled) throws UnsupportedFieldException,
                                                                 InvalidDataException {
        if (supportsPowerCenterProEnabled()) {
            verifyPowerCenterProEnabled(enabled);
            if (!enabled)
                devOptions |= SASNVR_DO_DIS_RAID;
            else
                devOptions &= (byte)~SASNVR_DO_DIS_RAID;
        }
        else
            throw new UnsupportedFieldException("Power Center Pro is not supported");
    }

    public boolean[] getPowerCenterProOptions() {
        return new boolean[] {true, false};
    }

    public boolean supportsPowerCenterProEnabled() {
        return false;
    }

    protected void verifyPowerCenterProEnabled(boolean enabled) throws InvalidDataException {
    }

    /**
     * Not guarded by a supports check; it returns the address parsed from offset 0x10 on the first
     * buffer read.
     */
    public SasAddress getSasAddress() {
        return address;
    }

    /**
     * Re-parses all fields from the buffer; the SAS address is kept from the first read because
     * readBuffer builds it only while it is null.
     */
    @Override
    protected void processData() {
        readBuffer();
    }

    /**
     * Writes every field back to its offset; byteValue keeps the low 8 bits, so 200 is stored as
     * the byte 0xC8. The address bytes at 0x10 are not written here.
     */
    @Override
    protected void updateBuffer() {
        nvram.put(8, options1);
        nvram.put(9, options2);
        nvram.put(10, intCoalescing);
        // If any Number field is null this throws, so the fields must have been loaded by
        // readBuffer first, as the constructor does.
        nvram.put(11, cmdThrottle.byteValue());
        nvram.put(12, devWaitTime.byteValue());
        nvram.put(13, devWaitCount.byteValue());
        nvram.put(14, spinupDelay.byteValue());
        // The same speed and mux codes go to all 16 PHY slots, whatever codes those slots held
        // before.
        for (int i = 0; i < 16; i++) {
            nvram.put(PHY_SPEED_OFFSET + i, phySpeed);
            nvram.put(PHY_MUX_OFFSET + i, phyMuxing);
        }
        nvram.put(92, virtSesMode);
        nvram.put(94, linkDownTimeout.byteValue());
        nvram.put(96, devOptions);
    }

    /**
     * Reads the fixed offsets into fields; it is called from the constructor after the version
     * check and again from processData.
     */
    private void readBuffer() {

        options1 = nvram.get(8);
        options2 = nvram.get(9);
        intCoalescing = nvram.get(10);
        // Masking with 0xff turns a signed byte into 0 to 255; for example, the byte 0xC8 reads as
        // 200 rather than -56.
        cmdThrottle = nvram.get(11) & 0xff;
        devWaitTime = nvram.get(12) & 0xff;
        devWaitCount = nvram.get(13) & 0xff;
        spinupDelay = nvram.get(14) & 0xff;
        // Built only once, so a later processData keeps the original SasAddress object even if the
        // buffer bytes at 0x10 change.
        if (address == null)
            address = new SasAddress(nvram.array(), 0x10);
        // Only the first slot of each PHY table is read; the other 15 slots are never consulted.
        phySpeed = nvram.get(PHY_SPEED_OFFSET);
        phyMuxing = nvram.get(PHY_MUX_OFFSET);
        virtSesMode = nvram.get(92);
        linkDownTimeout = nvram.get(94) & 0xff;
        devOptions = nvram.get(96);
    }

    /**
     * Eight-byte SAS address with a precomputed display string; equality compares the bytes, and
     * the string is transient and rebuilt on deserialization.
     */
    public static final class SasAddress implements Serializable {

        private static final long serialVersionUID = -1880492905959311444L;
        /**
         * Keeps a private copy of the bytes, so later changes to the source array do not change
         * this address.
         */
        private final byte[] data = new byte[8];
        /**
         * Marked transient so that only the raw bytes are serialized; readResolve restores it.
         */
        private final transient String str;

        protected SasAddress(byte[] in, int offset) {
            StringBuffer buff = new StringBuffer(32);
            // Boolean.getBoolean returns true only when the system property is set to "true";
            // otherwise colons separate the bytes.
            boolean useColon = !(Boolean.getBoolean("com.pelravex.system.SasAddress.rawDisplay"));
            System.arraycopy(in, offset, data, 0, data.length);
            // Each byte becomes two lowercase hex digits: 0x0A gives "a", padded to "0a", and with
            // colons the eight bytes read like "50:0a:...:ff".
            for (int i = offset; i < offset+8; i++) {
                String tmp = Integer.toHexString(in[i] & 0xff);
                if (tmp.length() == 1)
                    buff.append('0');
                buff.append(tmp);
                if (useColon && i != offset + 7)
                    buff.append(':');
            }
            str = buff.toString();
        }

        @Override
        public boolean equals(Object o) {
            // Compares the eight bytes, so two addresses equal in value but built with different
            // display settings still compare equal.
            if (o instanceof SasAddress)
                return Arrays.equals(data, ((SasAddress)o).data);
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the display string, which depends on the rawDisplay property in force when
            // each instance was built.
            return str.hashCode();
        }

        @Override
        public String toString() {
            return str;
        }

        // Rebuilds the transient display string after deserialization
        private Object readResolve() throws ObjectStreamException {
            // Uses offset 0 because the serialized data array holds just the eight address bytes;
            // the new string follows the property setting at the time of deserialization.
            return new SasAddress(data, 0);
        }
    }

    /**
     * Fixed set of boot driver states that getBootDriver and setBootDriver map onto two bits of
     * options1.
     */
    public static final class BootDriver extends Setting {

        public static final BootDriver ENABLED = new BootDriver("Enabled");
        public static final BootDriver SCAN_ONLY = new BootDriver("Scan Only");
        public static final BootDriver DISABLED = new BootDriver("Disabled");

        private BootDriver(String desc) {
            super(desc);
        }
    }

    public static final class Ports extends Setting {

        public static final Ports _4_INTERN_4_EXTERN = new Ports("4 Intrn, 4 Extrn");
        public static final Ports _8_INTERNAL = new Ports("8 Internal");

        private Ports(String desc) {
            super(desc);
        }
    }

    /**
     * The package-private codes 0 to 3 are the raw values stored at offset 10; the four public
     * constants are the choices offered to callers.
     */
    public static final class InterruptCoalesce extends Setting {

        static final int SASNVR_COAL_DIS = 0;
        static final int SASNVR_COAL_LOW = 1;
        static final int SASNVR_COAL_MID = 2;
        static final int SASNVR_COAL_HI = 3;
        public static final InterruptCoalesce NONE = new InterruptCoalesce("None");
        public static final InterruptCoalesce MIN = new InterruptCoalesce("Low");
        public static final InterruptCoalesce MID = new InterruptCoalesce("Medium");
        public static final InterruptCoalesce MAX = new InterruptCoalesce("High");

        private InterruptCoalesce(String desc) {
            super(desc);
        }
    }

    /**
     * Codes 0 to 4 are the raw PHY speed values; getPhySpeed maps them to the public constants
     * below, and setPhySpeed maps back.
     */
    public static final class PhySpeed extends Setting {

        static final int SASNVR_SPEED_AUTO = 0;
        static final int SASNVR_SPEED_1_5GB = 1;
        static final int SASNVR_SPEED_3GB = 2;
        static final int SASNVR_SPEED_6GB = 3;
        static final int SASNVR_SPEED_12GB = 4;
        public static final PhySpeed AUTO = new PhySpeed("Auto");
        public static final PhySpeed _1_5GB = new PhySpeed("1.5 Gb/s");
        public static final PhySpeed _3_0GB = new PhySpeed("3.0 Gb/s");
        public static final PhySpeed _6_0GB = new PhySpeed("6.0 Gb/s");
        public static final PhySpeed _12_GB = new PhySpeed("12  Gb/s");

        private PhySpeed(String desc) {
            super(desc);
        }
    }

    /**
     * Unlike the other setting types this is an enum, with its own identity-based isOneOf and byte
     * codes 0 to 3.
     */
    public static enum PhyMuxing {

        DISABLED("Disabled"), _1_5GB("1.5 GB/s"), _3_0GB("3.0 GB/s"), _6_0GB("6.0 GB/s");

        static final byte MUX_DISABLED = 0;
        static final byte MUX_1_5GB = 1;
        static final byte MUX_3_0GB = 2;
        static final byte MUX_6_0GB = 3;
        private final String display;

        PhyMuxing(String display) {
            this.display = display;
        }

        @Override
        public String toString() {
            return display;
        }

        /**
         * Identity comparison suffices because enum constants are singletons; an empty argument
         * list returns false.
         */
        protected boolean isOneOf(PhyMuxing... vals) {
            for (int i = 0; i < vals.length; i++)
                if (vals[i] == this)
                    return true;
            return false;
        }
    }

    /**
     * Values here are only display names; the byte encoding is supplied by the subclass through
     * the abstract getVirtualSesMode methods.
     */
    public static enum VirtualSesMode {

        DISABLED("Disabled"), I2C("I2C"), SGPIO("SGPIO");

        private final String tostring;

        VirtualSesMode(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }
}
