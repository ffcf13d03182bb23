/*
 * Maps PCI adapters with one vendor ID and three device IDs to an adapter name, a family and an
 * NVRAM layout, chosen from the subsystem ID and device ID in the device properties. The static
 * block registers the class with DefaultFactory once per device ID, each with its own list of
 * subsystem IDs. A board is therefore matched only when its subsystem ID is in the list for the
 * device ID it reports. createNvRam configures an NvRamBuilder step by step, and createFlash
 * defers to the superclass with the compatible IDs.
 */
package com.pelravex.hba.ExpressSAS_PM8001;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;

import java.io.IOException;
import java.util.Collections;

public class ExpressSasH12xx extends AttoMassStorageController implements PciePropertySupport
{
	public static final int VENDOR_ID = 0x117C;
	public static final int DEVICE_ID_8070 = 0x8070;
	public static final int DEVICE_ID_8072 = 0x8072;
	public static final int DEVICE_ID_1280GT = 0xE6;

	private static final int H1280_SUBSYSTEM_ID   = 0x70;
	private static final int H1208_SUBSYSTEM_ID   = 0x71;
	private static final int H12F0_SUBSYSTEM_ID   = 0x72;
	private static final int H120F_SUBSYSTEM_ID   = 0x73;
	private static final int M1280_SUBSYSTEM_ID   = 0x74;
	private static final int M1208_SUBSYSTEM_ID   = 0x75;
	private static final int M12F0_SUBSYSTEM_ID   = 0x76;
	private static final int M120F_SUBSYSTEM_ID   = 0x77;
	private static final int W1280_SUBSYSTEM_ID   = 0x78;
	private static final int W1208_SUBSYSTEM_ID   = 0x79;
	private static final int W12F0_SUBSYSTEM_ID   = 0x7A;
	private static final int W120F_SUBSYSTEM_ID   = 0x7B;

	private static final int H1244_SUBSYSTEM_ID   = 0x80;
	private static final int H1248_SUBSYSTEM_ID   = 0x81;
	private static final int H1288_SUBSYSTEM_ID   = 0x82;
	private static final int M1244_SUBSYSTEM_ID   = 0x83;
	private static final int M1248_SUBSYSTEM_ID   = 0x84;
	private static final int M1288_SUBSYSTEM_ID   = 0x85;
	private static final int W1244_SUBSYSTEM_ID   = 0x86;
	private static final int W1248_SUBSYSTEM_ID   = 0x87;
	private static final int W1288_SUBSYSTEM_ID   = 0x88;
	
	/**
	 * The only subsystem ID wider than one byte; it is registered with DEVICE_ID_8070 and
	 * getAdapterName gives it a name outside the ExpressSAS series.
	 */
	private static final int TLSH_3128_SUBSYSTEM_ID = 0x40ae;

	// A bit different than the rest.
	private static final int H1280_GT_SUBSYSTEM_ID   = 0xC0;
	private static final int H1208_GT_SUBSYSTEM_ID   = 0xC1;
	private static final int H1244_GT_SUBSYSTEM_ID   = 0xC2;
	private static final int H12F0_GT_SUBSYSTEM_ID   = 0xC3;
	private static final int H120F_GT_SUBSYSTEM_ID   = 0xC4;

	static {
		// The F0, 0F, 48 and 88 variants are not here; they appear only in the DEVICE_ID_8072 list
		// below, so they are matched only with that device ID.
		int[] ssids = new int[] {
			H1280_SUBSYSTEM_ID, H1208_SUBSYSTEM_ID, H1244_SUBSYSTEM_ID,
			M1280_SUBSYSTEM_ID, M1208_SUBSYSTEM_ID, M1244_SUBSYSTEM_ID,
			W1280_SUBSYSTEM_ID, W1208_SUBSYSTEM_ID, W1244_SUBSYSTEM_ID,
			TLSH_3128_SUBSYSTEM_ID
		};
		DefaultFactory.register(VENDOR_ID, DEVICE_ID_8070, ssids, ExpressSasH12xx.class);

		ssids = new int[] { H12F0_SUBSYSTEM_ID, H120F_SUBSYSTEM_ID, H1248_SUBSYSTEM_ID, H1288_SUBSYSTEM_ID,
			M12F0_SUBSYSTEM_ID, M120F_SUBSYSTEM_ID, M1248_SUBSYSTEM_ID, M1288_SUBSYSTEM_ID,
			W12F0_SUBSYSTEM_ID, W120F_SUBSYSTEM_ID, W1248_SUBSYSTEM_ID, W1288_SUBSYSTEM_ID,
			};
		DefaultFactory.register(VENDOR_ID, DEVICE_ID_8072, ssids, ExpressSasH12xx.class);

		// GT subsystem IDs are registered only with DEVICE_ID_1280GT, the same device ID
		// createNvRam checks before dropping the lowest phy speed.
		ssids = new int[] { H1280_GT_SUBSYSTEM_ID, H1208_GT_SUBSYSTEM_ID, 
			H12F0_GT_SUBSYSTEM_ID, H120F_GT_SUBSYSTEM_ID, H1244_GT_SUBSYSTEM_ID, 
			};
		DefaultFactory.register(VENDOR_ID, DEVICE_ID_1280GT, ssids, ExpressSasH12xx.class);
	}

	protected ExpressSasH12xx(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
	{
		// Passes an empty identifier list, unlike ExpressSAS_PM8001, which supplies identifiers of
		// its own.
		super(parent, handle, getAdapterName(properties), properties, Collections.emptyList());
	}

	@Override public PcieProperties getPcieProperties() throws IOException
	{
		return super.getPcieProperties();
	}

	@Override
	public AttoHBAFamily getAdapterFamily()
	{
		// The family comes from the inherited isThunderlink check, with ESASHBA4 for every other
		// board.
		return isThunderlink() ? AttoHBAFamily.THUNDERLINK_HBA2 : AttoHBAFamily.ESASHBA4;
	}

	@Override
	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException
	{
		// Every subsystem ID gets link-down timeout, power center control, adaptive device wait
		// and boot device wait; only the cases below also get LED control, offering the virtual
		// SES modes DISABLED and SGPIO.
		NvRamBuilder b = new NvRamBuilder(driver);
		switch (properties.getSubSystemID()) {
		case H1208_SUBSYSTEM_ID:
		case H120F_SUBSYSTEM_ID:
		case M1208_SUBSYSTEM_ID:
		case M120F_SUBSYSTEM_ID:
		case W1208_SUBSYSTEM_ID:
		case W120F_SUBSYSTEM_ID:
		case H1244_SUBSYSTEM_ID:
		case H1248_SUBSYSTEM_ID:
		case H1288_SUBSYSTEM_ID:
		case M1244_SUBSYSTEM_ID:
		case M1248_SUBSYSTEM_ID:
		case M1288_SUBSYSTEM_ID:
		case W1244_SUBSYSTEM_ID:
		case W1248_SUBSYSTEM_ID:
		case W1288_SUBSYSTEM_ID:
		case H1208_GT_SUBSYSTEM_ID:
		case H1244_GT_SUBSYSTEM_ID:
		case H120F_GT_SUBSYSTEM_ID:
			// These cases fall through into default, which only breaks. Unlisted subsystem IDs
			// such as H1280 keep LED control off and a null LED set, so SashaNvRam reports the
			// inherited virtual SES options for them.
			b.enableLedCtrl(true)
			.setLedOptions(SasNvRam.VirtualSesMode.DISABLED, SasNvRam.VirtualSesMode.SGPIO);
		default:
			break;
		}

		// The speed list depends on the device ID, not the subsystem ID; other device IDs add 1.5
		// Gb as a fifth entry after AUTO, 12, 6 and 3 Gb.
		if (properties.getDeviceID() == DEVICE_ID_1280GT) {
			// GT cards do not offer the 1.5 Gb speed
			b.setPhySpeeds(SasNvRam.PhySpeed.AUTO, SasNvRam.PhySpeed._12_GB, SasNvRam.PhySpeed._6_0GB, SasNvRam.PhySpeed._3_0GB);
		}
		else {
			b.setPhySpeeds(SasNvRam.PhySpeed.AUTO, SasNvRam.PhySpeed._12_GB, SasNvRam.PhySpeed._6_0GB, SasNvRam.PhySpeed._3_0GB, SasNvRam.PhySpeed._1_5GB);
		}
		
		return b.enableLinkDownTimeout(true)
				.enablePowerCenterCtrl(true)
				.enableAdaptiveDeviceWait(true)
				.enableBootDeviceWait(true)
				.create();
	}

	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException
	{
		// Makes the same superclass call as ExpressSAS_PM8001, but the result is never wrapped in
		// a DualFlash delegate.
		return super.createFlash(driver, createCompatibleIDs(), -1);
	}

	/**
	 * Returns null for any subsystem ID missing from this switch, and that null becomes the
	 * adapter name given to the superclass.
	 */
	private static String getAdapterName(PciDevice.Properties properties)
	{
		String result = null;
		switch (properties.getSubSystemID()) {
		case TLSH_3128_SUBSYSTEM_ID:result="ThunderLink SH 3128";break;
			
		case H1280_SUBSYSTEM_ID:result="ExpressSAS H1280";break;
		case H1208_SUBSYSTEM_ID:result="ExpressSAS H1208";break;
		case H12F0_SUBSYSTEM_ID:result="ExpressSAS H12F0";break;
		case H120F_SUBSYSTEM_ID:result="ExpressSAS H120F";break;
		case M1280_SUBSYSTEM_ID:result="ExpressSAS M1280";break;
		case M1208_SUBSYSTEM_ID:result="ExpressSAS M1208";break;
		case M12F0_SUBSYSTEM_ID:result="ExpressSAS M12F0";break;
		case M120F_SUBSYSTEM_ID:result="ExpressSAS M120F";break;
		case W1280_SUBSYSTEM_ID:result="ExpressSAS W1280";break;
		case W1208_SUBSYSTEM_ID:result="ExpressSAS W1208";break;
		case W12F0_SUBSYSTEM_ID:result="ExpressSAS W12F0";break;
		case W120F_SUBSYSTEM_ID:result="ExpressSAS W120F";break;

		case H1280_GT_SUBSYSTEM_ID:result="ExpressSAS H1280 GT";break;
		case H1208_GT_SUBSYSTEM_ID:result="ExpressSAS H1208 GT";break;
		case H1244_GT_SUBSYSTEM_ID:result="ExpressSAS H1244 GT";break;
		case H12F0_GT_SUBSYSTEM_ID:result="ExpressSAS H12F0 GT";break;
		case H120F_GT_SUBSYSTEM_ID:result="ExpressSAS H120F GT";break;

		case H1244_SUBSYSTEM_ID:result="ExpressSAS H1244";break;
		case H1248_SUBSYSTEM_ID:result="ExpressSAS H1248";break;
		case H1288_SUBSYSTEM_ID:result="ExpressSAS H1288";break;
		case M1244_SUBSYSTEM_ID:result="ExpressSAS M1244";break;
		case M1248_SUBSYSTEM_ID:result="ExpressSAS M1248";break;
		case M1288_SUBSYSTEM_ID:result="ExpressSAS M1288";break;
		case W1244_SUBSYSTEM_ID:result="ExpressSAS W1244";break;
		case W1248_SUBSYSTEM_ID:result="ExpressSAS W1248";break;
		case W1288_SUBSYSTEM_ID:result="ExpressSAS W1288";break;
		}
		return result;
	}
}
