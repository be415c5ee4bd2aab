/*
 * Checks that SLCSEmul's Add methods queue text commands ending in CR LF, that AddPrints returns
 * the whole queued length, and that PopAll hands the commands over once and leaves the queue
 * empty.
 */
package com.bixolon.commonlib.emul;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SLCSEmulTest
{
	@Test
	public void commandsArePoppedOnce()
	{
		SLCSEmul emul = SLCSEmul.getInstance();
		// "SW832" plus CR LF is 7 characters, which is the value returned.
		assertEquals(7, emul.AddSetPaperWidth(832));
		emul.AddSetMargin(10, 0);
		emul.AddSetPaperLength(1200, 24, 0, 1);
		// The font name and the text are each cut to their given length of 5, so "Arial Bold"
		// becomes 'Arial' and "Hello world" becomes 'Hello'.
		emul.AddDeviceFont(0, 1, (byte) 0, 2, 1, "Arial Bold", 5, (byte) 1, (byte) 2, (byte) 3, "Hello world", 5);
		emul.AddGetInformation(3);
		long total = emul.AddPrints(1, 2);

		String expected = "SW832\r\nSM10,0\r\nSL1200,24,0,1\r\n"
				+ "T0,1,0,2,1,'Arial',5,1,2,3,'Hello',5\r\n^I3\r\nP1,2\r\n";
		assertEquals(expected.length(), total);
		assertEquals(expected, new String(emul.PopAll(), StandardCharsets.US_ASCII));
		assertEquals(0, emul.PopAll().length);
	}
}
