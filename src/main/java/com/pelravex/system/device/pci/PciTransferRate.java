/*
 * Lists link transfer rates, each with a display label. valueOf(int) turns a numeric rate code
 * into a constant, and toString returns the label.
 */
package com.pelravex.system.device.pci;

public enum PciTransferRate
{
    UNKNOWN("Unknown"), _2_5_GTS("2.5 GT/s"), _5_0_GTS("5.0 GT/s"), _8_0_GTS("8.0 GT/s"), _16_0_GTS("16 GT/s");

    private final String string;

    PciTransferRate(final String string)
    {
        this.string = string;
    }

    @Override
    public String toString()
    {
        // Printing a constant shows its label, for example "8.0 GT/s", while name() still returns
        // "_8_0_GTS".
        return string;
    }

    /**
     * Overloads the generated valueOf(String) and maps codes 1 to 4 to rates. Zero, negatives and
     * anything above 4 give UNKNOWN instead of throwing.
     */
    public static PciTransferRate valueOf(final int val)
    {
        switch (val)
        {
            case 1:
                return _2_5_GTS;
            case 2:
                return _5_0_GTS;
            case 3:
                return _8_0_GTS;
            case 4:
                return _16_0_GTS;
            default:
                return UNKNOWN;
        }
    }
}
