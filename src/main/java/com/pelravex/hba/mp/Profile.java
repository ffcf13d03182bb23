/*
 * Holds a single profile constant for the driver to report.
 */
package com.pelravex.hba.mp;

/**
 * Target-specific multipath behaviour reported by the driver.
 */
public enum Profile
{
	HP_EVA
}
