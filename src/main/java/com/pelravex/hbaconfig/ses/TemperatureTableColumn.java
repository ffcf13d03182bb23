/*
 * Adds the reading and health columns for temperature elements after the standard columns, at
 * indices 3 and 4. A cell is empty when the condition has no valid attributes or the element is
 * not enabled; isOn is always true for TempStatus, so only enabled matters.
 */
package com.pelravex.hbaconfig.ses;

enum TemperatureTableColumn implements SesTableModel.Column<TempStatus> {
    VALUE {
        @Override
        public String toString() {
            return "Temperature";
        }

        @Override
        public Class<?> getAttrClass() {
            return Number.class;
        }

        @Override
        public Object getValue(TempStatus e) {
            if(e.getCondition().hasValidAttrs()) {
                return e.isOn() && e.isEnabled() ? e.getValue() : null;
            } else {
                return null;
            }
        }
    },
    HEALTH {
        @Override
        public String toString() {
            return "Health";
        }

        @Override
        public Class<?> getAttrClass() {
            return RangeStatus.class;
        }

        @Override
        public RangeStatus getValue(TempStatus e) {
            if(e.getCondition().hasValidAttrs()) {
                return e.isOn() && e.isEnabled() ? e.getHealth() : null;
            } else {
                return null;
            }
        }
    };

    @Override
    public int getIndex() {
        return SesTableModel.StandardColumn.values().length + ordinal();
    }
}
