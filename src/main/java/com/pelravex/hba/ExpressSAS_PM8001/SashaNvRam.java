/*
 * Answers the capability queries of ExpressSasHba.CommonNvRam from flags and option lists fixed at
 * construction. The two short constructors set LED control on or off with no muxing, the
 * four-entry default speed list and every other feature off; NvRamBuilder uses the full
 * constructor.
 */
package com.pelravex.hba.ExpressSAS_PM8001;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.ExpressSasHba;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;

import java.util.EnumSet;
import java.util.Set;

class SashaNvRam extends ExpressSasHba.CommonNvRam
{
	private final boolean ledCtrl;
	private final SasNvRam.PhyMuxing[] muxing;
	private final SasNvRam.PhySpeed[] speed;
	private final EnumSet<SasNvRam.VirtualSesMode> led;
	private final boolean linkDownTo;
	private final boolean powerCenter;
	private final boolean adaptiveDeviceWait;
	private final boolean bootDeviceWait;

	SashaNvRam(AttoHBADriver driver) throws NvRamException {
		this(driver, false);
	}

	SashaNvRam(AttoHBADriver driver, boolean ledCtrl) throws NvRamException {
		this(driver, ledCtrl, null, 
				new SasNvRam.PhySpeed[] { SasNvRam.PhySpeed.AUTO, SasNvRam.PhySpeed._6_0GB, SasNvRam.PhySpeed._3_0GB, SasNvRam.PhySpeed._1_5GB },
				false, null, false, false, false);
	}

	SashaNvRam(AttoHBADriver driver, boolean ledCtrl, SasNvRam.PhyMuxing[] muxing, SasNvRam.PhySpeed[] speed, 
			boolean linkDownTo, EnumSet<SasNvRam.VirtualSesMode> led, boolean powerCenter, 
			boolean adaptiveDeviceWait, boolean bootDeviceWait) throws NvRamException {
		super(driver);
		this.ledCtrl = ledCtrl;
		this.muxing = muxing;
		this.speed = speed;
		this.led = led;
		this.linkDownTo = linkDownTo;
		this.powerCenter = powerCenter;
		this.adaptiveDeviceWait = adaptiveDeviceWait;
		this.bootDeviceWait = bootDeviceWait;
	}
	
	/**
	 * Fixed at 16 phys for every board; supportsPhySpeed uses this as its upper bound.
	 */
	@Override public int getPhyCount() { return 16; }
	
	@Override public boolean supportsPhyMuxing(int phy) { return false; }
	
	/**
	 * Returns a copy so callers cannot change the stored options, or null when no muxing options
	 * were given.
	 */
	@Override public SasNvRam.PhyMuxing[] getPhyMuxingOptions(int phy) { 
		return muxing != null ? muxing.clone() : null; 
	}

	@Override public SasNvRam.PhySpeed[] getPhySpeedOptions(int phy) { return speed.clone(); }
	/**
	 * True only when a speed list exists and phy is below 16; for example phy 15 passes and phy 16
	 * does not.
	 */
	@Override public boolean supportsPhySpeed(int phy) { return speed != null && phy < getPhyCount(); }

	@Override public boolean supportsVirtualSesMode() { return ledCtrl; }
	@Override public Set<SasNvRam.VirtualSesMode> getVirtualSesModeOptions() { 
		// A null LED set falls back to the inherited options instead of reporting none.
		return led != null ? led.clone() : super.getVirtualSesModeOptions(); 
	}
	
	@Override public boolean supportsLinkDownTimeout() { return linkDownTo; }
	@Override public boolean supportsPowerCenterProEnabled() { return powerCenter; }
	@Override public boolean supportsAdaptiveDeviceWait() { return adaptiveDeviceWait; }
	@Override public boolean supportsBootDeviceWait() { return bootDeviceWait; }
}
