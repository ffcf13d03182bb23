/*
 * Represents a PCI device with base class code 0x10, giving its superclass a class-code object
 * built from the properties' class code. The nested ClassCode returns a fixed class label and
 * chooses a device-type label by subclass, with an "Unknown crypto controller" label and a hex
 * value otherwise.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciCryptoController extends PciDevice {

	public static final int BASE_CLASS_CODE = 0x10;

	protected PciCryptoController(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, new PciCryptoController.ClassCode(properties.getClassCode()), properties);
	}

	@Override
	final int getBaseClassCode() {
		return PciCryptoController.BASE_CLASS_CODE;
	}

	private static class ClassCode extends PciDevice.ClassCode {

		protected ClassCode(int cc) {
			super(cc);
		}

		@Override
		public String getClassDefinition() {
			return "Encryption / Decryption Controller";
		}

		@Override
		public String getDeviceType() {
			// Only subclasses 0x00, 0x10 and 0x80 are named; any other, such as 0x01, reaches the
			// fallback below.
			switch (subClass) {
				case 0x00:
					return "Network and computing crypto controller";
				case 0x10:
					return "Entertainment crypto controller";
				case 0x80:
					return "Other crypto controller";
			}

			return "Unknown crypto controller: 0x" + Integer.toHexString(cc);
		}

	}

}
