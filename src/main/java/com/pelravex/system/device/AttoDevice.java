package com.pelravex.system.device;

/**
 * Marks the adapters and devices this program manages.
 */
public interface AttoDevice {
}
