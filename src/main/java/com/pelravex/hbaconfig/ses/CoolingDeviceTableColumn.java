/*
 * Supplies the speed and rate columns for cooling elements. Each yields null, shown as N/A, unless
 * the element's condition has valid attributes.
 */
package com.pelravex.hbaconfig.ses;

enum CoolingDeviceTableColumn implements SesTableModel.Column<CoolingStatus> {
	
	SPEED {
		@Override
		public String toString() {
			return "Speed";
		}

		@Override
		public Class<?> getAttrClass() {
			// Number does not select a special renderer; ColumnModelFactory gives this column its
			// RPM renderer explicitly.
			return Number.class;
		}

		@Override
		public Object getValue(CoolingStatus e) {
			return e.getCondition().hasValidAttrs() ? e.getSpeed() : null;
		}
	},

	RATE {
		@Override
		public String toString() {
			return "Rate";
		}

		@Override
		public Class<?> getAttrClass() {
			return Object.class;
		}

		@Override
		public Object getValue(CoolingStatus e) {
			return e.getCondition().hasValidAttrs() ? e.getRate() : null;
		}
	};

	@Override
	public int getIndex() {
		return SesTableModel.StandardColumn.values().length + ordinal();
	}
}
