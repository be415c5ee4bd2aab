/*
 * Tests BXLHelper's conversions: hex text to bytes in either case, decimal text to int, and signed
 * byte to unsigned. It also tests Copy, which pads with zeros or truncates to the requested length
 * and returns null when the requested range does not fit.
 */
package com.bixolon.commonlib.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BXLHelperTest
{
	@Test
	public void conversions()
	{
		assertArrayEquals(new byte[] {0x1A, 0x2B, (byte) 0xFF}, BXLHelper.HexStr2Hex("1a2BfF"));
		assertEquals(42, BXLHelper.ToInt("42"));
		assertEquals(255, BXLHelper.toUnsigned((byte) -1));
		assertArrayEquals(new byte[] {1, 2, 0, 0}, BXLHelper.Copy(new byte[] {1, 2}, 4));
		assertArrayEquals(new byte[] {1}, BXLHelper.Copy(new byte[] {1, 2}, 1));
		assertArrayEquals(new byte[] {2, 3}, BXLHelper.Copy(new byte[] {1, 2, 3, 4}, 4, 1, 2));
	}

	@Test
	public void copyOutOfRangeGivesNull()
	{
		byte[] source = {1, 2, 3, 4};
		// The second argument bounds the range. In (source, 4, 1, 2) the offset 1 plus count 2
		// reaches 3, which fits 4 and gives {2, 3}. Here 3 plus 2 reaches 5, which is past 4.
		// Below, 1 plus 2 is past 2, and a negative offset is refused.
		assertNull(BXLHelper.Copy(source, 4, 3, 2));
		assertNull(BXLHelper.Copy(source, 2, 1, 2));
		assertNull(BXLHelper.Copy(source, 4, -1, 2));
	}
}
