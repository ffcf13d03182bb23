/*
 * Holds per-model answers to the NVRAM feature queries of CommonNvRam, all fixed at construction.
 * There are two constructor pairs. One serves models described by port layouts and leaves the
 * muxing options null and LED control off. The other serves models described by muxing options and
 * leaves the port options null. The shorter form in each pair turns spinup delay on.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;

/**
 * NV RAM settings for the RAID adapters, which differ in their port
 * configuration, spinup delay, PHY muxing and LED control options.
 */
class RaidNvRam extends ExpressSasRaid.CommonNvRam {

    /**
     * Set only through the port-layout constructors, and may still be null there;
     * supportsPortConfiguration depends on it being non-null.
     */
    private final SasNvRam.Ports[] portCfg;
    private final boolean spinupDelay;

    private final SasNvRam.PhyMuxing[] muxing;

    /**
     * Returned by supportsVirtualSesMode, and false for every instance built through the
     * port-layout constructors.
     */
    private final boolean ledCtrl;

    /**
     * @param driver an <code>AttoHBADriver</code> value
     * @exception NvRamException if an error occurs
     */
    RaidNvRam(AttoHBADriver driver, SasNvRam.Ports[] portCfg, boolean spinupDelay) throws NvRamException {
        super(driver);
        this.portCfg = portCfg;
        this.spinupDelay = spinupDelay;

        muxing = null;
        ledCtrl = false;
    }

    RaidNvRam(AttoHBADriver driver, SasNvRam.Ports[] portCfg) throws NvRamException {
        this(driver, portCfg, true);
    }

    RaidNvRam(AttoHBADriver driver, SasNvRam.PhyMuxing[] muxing, boolean spinupDelay, boolean ledCtrl) throws NvRamException {
        super(driver);

        portCfg = null;
        this.spinupDelay = spinupDelay;
        this.muxing = muxing;

        this.ledCtrl = ledCtrl;
    }

    RaidNvRam(AttoHBADriver driver, SasNvRam.PhyMuxing[] muxing, boolean ledCtrl) throws NvRamException {
        this(driver, muxing, true, ledCtrl);
    }

    @Override
    public boolean supportsPortConfiguration() {
        return portCfg != null;
    }

    /**
     * Returns a fresh copy so callers cannot change the stored array, or null when no layouts were
     * given.
     */
    @Override
    public SasNvRam.Ports[] getPortConfigurationOptions() {
        if(portCfg != null) {
            SasNvRam.Ports[] p = new SasNvRam.Ports[portCfg.length];
            System.arraycopy(portCfg, 0, p, 0, p.length);
            return p;
        } else {
            return null;
        }
    }

    @Override
    public boolean supportsSpinupDelay() {
        return spinupDelay;
    }

    @Override
    public boolean supportsPhyMuxing(int phy) {
        return false;
    }

    /**
     * The phy argument is not consulted: every PHY gets a copy of the same options, or null.
     */
    @Override
    public SasNvRam.PhyMuxing[] getPhyMuxingOptions(int phy) {
        if(muxing != null) {
            SasNvRam.PhyMuxing[] m = new SasNvRam.PhyMuxing[muxing.length];
            System.arraycopy(muxing, 0, m, 0, m.length);
            return m;
        } else {
            return null;
        }
    }

    @Override
    public boolean supportsVirtualSesMode() {
        return ledCtrl;
    }

}
