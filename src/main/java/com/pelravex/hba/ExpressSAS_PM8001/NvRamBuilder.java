/*
 * Collects optional NVRAM feature settings and passes them all to the full SashaNvRam constructor
 * in create. Each setter overwrites the previous value and returns this, so calls can be chained
 * in any order before create.
 */
package com.pelravex.hba.ExpressSAS_PM8001;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;

import java.util.EnumSet;

public class NvRamBuilder
{
	private final AttoHBADriver driver;
	private boolean ledCtrl = false;
	private EnumSet<SasNvRam.VirtualSesMode> ledOpts;
	private SasNvRam.PhyMuxing[] muxing = null;
	private boolean linkDownTo = false;
	private boolean powerCenter = false;
	private boolean adaptiveDeviceWait = false;
	private boolean bootDeviceWait = false;
	/**
	 * The speed list used when setPhySpeeds is never called: AUTO, 6, 3 and 1.5 Gb, with no 12 Gb
	 * entry.
	 */
	private SasNvRam.PhySpeed[] speed = new SasNvRam.PhySpeed[] {
			SasNvRam.PhySpeed.AUTO, SasNvRam.PhySpeed._6_0GB,
			SasNvRam.PhySpeed._3_0GB, SasNvRam.PhySpeed._1_5GB
	};

	public NvRamBuilder(AttoHBADriver driver)
	{
		this.driver = driver;
	}

	public NvRamBuilder enableLedCtrl(boolean enabled)
	{
		this.ledCtrl = enabled;
		return this;
	}

	/**
	 * Each overload replaces the whole LED option set rather than adding to it; until one is
	 * called the set stays null.
	 */
	public NvRamBuilder setLedOptions(SasNvRam.VirtualSesMode first)
	{
		this.ledOpts = EnumSet.of(first);
		return this;
	}

	public NvRamBuilder setLedOptions(SasNvRam.VirtualSesMode first, SasNvRam.VirtualSesMode second)
	{
		this.ledOpts = EnumSet.of(first, second);
		return this;
	}

	public NvRamBuilder setLedOptions(SasNvRam.VirtualSesMode first, SasNvRam.VirtualSesMode second, SasNvRam.VirtualSesMode third)
	{
		this.ledOpts = EnumSet.of(first, second, third);
		return this;
	}

	public NvRamBuilder enableMuxing(SasNvRam.PhyMuxing... muxing)
	{
		// Copies the varargs array so later changes to the caller's array do not reach the
		// builder; setPhySpeeds does the same.
		this.muxing = muxing.clone();
		return this;
	}

	public NvRamBuilder setPhySpeeds(SasNvRam.PhySpeed... speed)
	{
		this.speed = speed.clone();
		return this;
	}

	public NvRamBuilder enableLinkDownTimeout(boolean enable)
	{
		linkDownTo = enable;
		return this;
	}

	public NvRamBuilder enablePowerCenterCtrl(boolean enable)
	{
		powerCenter = enable;
		return this;
	}

	public NvRamBuilder enableAdaptiveDeviceWait(boolean enable)
	{
		adaptiveDeviceWait = enable;
		return this;
	}

	public NvRamBuilder enableBootDeviceWait(boolean enable)
	{
		bootDeviceWait = enable;
		return this;
	}

	public SashaNvRam create() throws NvRamException
	{
		// Each call builds a new SashaNvRam, but repeated calls pass it the same muxing array,
		// speed array and LED set instances the builder holds.
		return new SashaNvRam(driver, ledCtrl, muxing, speed, linkDownTo, ledOpts,
				powerCenter, adaptiveDeviceWait, bootDeviceWait);
	}
}
