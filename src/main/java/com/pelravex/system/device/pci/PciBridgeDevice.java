/*
 * Represents a PCI device with base class code 0x06, giving its superclass a class-code object
 * built from the properties' class code. The nested ClassCode returns a fixed class label and
 * picks a device-type label by subclass, falling back to an "Unknown bridge device" label with a
 * hex value for subclasses it does not list.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciBridgeDevice extends PciDevice {

	public static final int BASE_CLASS_CODE = 0x06;

	protected PciBridgeDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, new PciBridgeDevice.ClassCode(properties.getClassCode()), properties);
	}

	@Override
	final int getBaseClassCode() {
		return PciBridgeDevice.BASE_CLASS_CODE;
	}

	private static class ClassCode extends PciDevice.ClassCode {

		protected ClassCode(int cc) {
			super(cc);
		}

		@Override
		public String getClassDefinition() {
			return "Bridge device";
		}

		@Override
		public String getDeviceType() {
			// Only subclasses 0x00 to 0x07 and 0x80 have labels; any other, such as 0x09, reaches
			// the fallback below.
			switch (subClass) {
				case 0x00:
					return "Host bridge";
				case 0x01:
					return "ISA bridge";
				case 0x02:
					return "EISA bridge";
				case 0x03:
					return "MCA bridge";
				case 0x04:
					return "PCI to PCI bridge";
				case 0x05:
					return "PCMCIA bridge";
				case 0x06:
					return "NuBus bridge";
				case 0x07:
					return "CardBus bridge";
				case 0x80:
					return "Other bridge device";
			}

			return "Unknown bridge device: 0x" + Integer.toHexString(cc);
		}

	}

}
