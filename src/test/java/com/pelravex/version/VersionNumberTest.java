/*
 * Checks that VersionNumber.createVersionNumber picks a subclass from the string's format, what
 * build number and control code each format yields, and how versions compare.
 */
package com.pelravex.version;

import static org.junit.Assert.*;

import java.text.ParseException;

import org.junit.Test;

public class VersionNumberTest
{
	@Test
	public void parsesEachFormatAndOrdersByMajorThenMinor() throws Exception
	{
		VersionNumber microsoft = VersionNumber.createVersionNumber("17.0.15");
		assertTrue(microsoft instanceof MicrosoftVersionNumber);
		assertEquals(15, microsoft.getBuildNumber());

		VersionNumber apple = VersionNumber.createVersionNumber("3.20b5");
		assertTrue(apple instanceof AppleVersionNumber);
		assertEquals('b', apple.getControlCode());
		assertEquals(5, apple.getBuildNumber());
		assertEquals("3.20b5", apple.toString());

		// 3.21 ranks above 3.20b5 on the minor part alone.
		assertTrue(VersionNumber.createVersionNumber("3.21").compareTo(apple) > 0);
		assertTrue(apple.compareTo(microsoft) < 0);
		// Comparison stops at major and minor, so the build part does not count: 3.20.1 equals
		// 3.20b5.
		assertEquals(0, VersionNumber.createVersionNumber("3.20.1").compareTo(apple));
		// null input gives an object rather than an exception, and its toString is null.
		assertNull(VersionNumber.createVersionNumber(null).toString());
	}

	@Test(expected = NoSuchFieldException.class)
	public void noBuildNumberWithoutOne() throws Exception
	{
		// "4.1" has no build part, so getBuildNumber throws NoSuchFieldException instead of
		// returning a default.
		VersionNumber.createVersionNumber("4.1").getBuildNumber();
	}

	@Test(expected = ParseException.class)
	public void refusesText() throws Exception
	{
		VersionNumber.createVersionNumber("unknown");
	}
}
