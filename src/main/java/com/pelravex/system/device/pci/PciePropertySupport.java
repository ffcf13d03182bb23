/*
 * Implemented by PCI Express devices that report their link properties; reading them can fail with
 * IOException.
 */
package com.pelravex.system.device.pci;

import java.io.IOException;

/**
 * A PCI Express device that reports its link properties.
 */
public interface PciePropertySupport
{
    public PcieProperties getPcieProperties() throws IOException;
}
