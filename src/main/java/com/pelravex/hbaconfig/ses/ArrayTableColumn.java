/*
 * Supplies the two array-specific table columns. Each reads its cell from an ArrayStatus and
 * yields null when the element's condition has no valid attributes.
 */
package com.pelravex.hbaconfig.ses;

enum ArrayTableColumn implements SesTableModel.Column<ArrayStatus> {

	ARRAY_STATUS {
		@Override
		public String toString() {
			return "Array Status";
		}

		@Override
		public Class<?> getAttrClass() {
			return RangeStatus.class;
		}

		@Override
		public RangeStatus getValue(ArrayStatus e) {
			return e.getCondition().hasValidAttrs() ? e.getArrayStatus() : null;
		}
	},

	OPERATION {
		@Override
		public String toString() {
			return "Operation";
		}

		@Override
		public Class<?> getAttrClass() {
			return String.class;
		}

		@Override
		public String getValue(ArrayStatus e) {
			// The operation shows only while the element is on; otherwise the cell is null and
			// displays as N/A.
			return e.getCondition().hasValidAttrs() && e.isOn() ? e.getOperation() : null;
		}
	};

	@Override
	public int getIndex() {
		// With N standard columns, ARRAY_STATUS reads model index N and OPERATION reads N+1.
		return SesTableModel.StandardColumn.values().length + ordinal();
	}
}
