/*
 * Adds two power-supply columns after the standard SES columns, each reading a RangeStatus from a
 * PowerSupplyStatus: thermal state for TEMPERATURE and output state for OUTPUT. A cell is empty
 * when the element's condition has no valid attributes.
 */
package com.pelravex.hbaconfig.ses;

enum PowerSupplyTableColumn implements SesTableModel.Column<PowerSupplyStatus> {
    TEMPERATURE {
        @Override
        public String toString() {
            return "Temperature";
        }

        @Override
        public Class<?> getAttrClass() {
            return RangeStatus.class;
        }

        @Override
        public RangeStatus getValue(PowerSupplyStatus e) {
            if(e.getCondition().hasValidAttrs()) {
                RangeStatus value = e.getThermalStatus();
                // A supply that is off and reads NORMAL shows an empty cell, so a powered-off
                // supply only shows warnings or failures.
                return !e.isOn() && value == RangeStatus.NORMAL ? null : value;
            } else {
                return null;
            }
        }
    },
    OUTPUT {
        @Override
        public String toString() {
            return "Output";
        }

        @Override
        public Class<?> getAttrClass() {
            return RangeStatus.class;
        }

        @Override
        public RangeStatus getValue(PowerSupplyStatus e) {
            if(e.getCondition().hasValidAttrs()) {
                RangeStatus value = e.getOutput();
                return !e.isOn() && value == RangeStatus.NORMAL ? null : value;
            } else {
                return null;
            }
        }
    };

    @Override
    public int getIndex() {
        // With the three standard columns, TEMPERATURE gets index 3 and OUTPUT gets index 4.
        return SesTableModel.StandardColumn.values().length + ordinal();
    }
}
