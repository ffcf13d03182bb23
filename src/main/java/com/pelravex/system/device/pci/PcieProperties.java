/*
 * Immutable value holding a PCI Express device's current and maximum link width and transfer rate,
 * as reported through PciePropertySupport. Comparing each current value with its maximum shows
 * whether the link runs below its capability. Check a width for 0, meaning unknown, before using
 * it in such a comparison.
 */
package com.pelravex.system.device.pci;

/**
 * The negotiated and maximum link width and speed of a PCI Express device.
 * A width of 0 means unknown.
 */
public class PcieProperties
{
    private final int curLinkWidth;
    private final int maxLinkWidth;
    private final PciTransferRate curTransferRate;
    private final PciTransferRate maxTransferRate;

    public PcieProperties(int curLinkWidth, int maxLinkWidth,
            PciTransferRate curTransferRate, PciTransferRate maxTransferRate)
    {
        this.curLinkWidth = curLinkWidth;
        this.maxLinkWidth = maxLinkWidth;
        this.curTransferRate = curTransferRate;
        this.maxTransferRate = maxTransferRate;
    }

    public int getCurLinkWidth()
    {
        return curLinkWidth;
    }

    public int getMaxLinkWidth()
    {
        return maxLinkWidth;
    }

    public PciTransferRate getCurTransferRate()
    {
        return curTransferRate;
    }

    public PciTransferRate getMaxTransferRate()
    {
        return maxTransferRate;
    }
}
