/*
 * Supplies the single slot column for device elements. It sits after all standard columns and is
 * null when the condition has no valid attributes.
 */
package com.pelravex.hbaconfig.ses;

enum DeviceTableColumn implements SesTableModel.Column<DeviceStatus> {

	SLOT {
		@Override
		public String toString() {
			return "Slot";
		}

		@Override
		public Class<?> getAttrClass() {
			return Number.class;
		}

		@Override
		public Number getValue(DeviceStatus e) {
			return e.getCondition().hasValidAttrs() ? e.getSlot() : null;
		}
	};

	@Override
	public int getIndex() {
		return SesTableModel.StandardColumn.values().length + ordinal();
	}

}
