/*
 * Tests LogService's static settings. Console lines appear only for messages at or below the set
 * level, and level 0 silences everything. With file output and binary logging on, the file gets
 * the info line and a hex dump of sent bytes, but no line for the received-bytes dump under these
 * settings. The After method switches everything off so later tests start silent.
 */
package com.bixolon.commonlib.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest
{
	@After
	public void logNothing()
	{
		LogService.InitDebugLog(false, false, 0);
		LogService.SetBinaryLogEnable(false);
	}

	@Test
	public void consoleLinesUpToTheLevel()
	{
		LogService.InitDebugLog(true, false, 2);
		// With level 2, the level-2 message shows and the level-3 one is dropped, so the level
		// works as an upper bound.
		LogService.LogW(2, "LevelTest", "shown");
		LogService.LogE(3, "LevelTest", "hidden");

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LevelTest");
		assertEquals(1, logs.size());
		assertEquals(Log.WARN, logs.get(0).type);
		assertEquals("shown", logs.get(0).msg);

		LogService.InitDebugLog(true, false, 0);
		// Level 0 drops even a level-1 error, so the count stays at the one earlier line.
		LogService.LogE(1, "LevelTest", "level 0 writes nothing");
		assertEquals(1, ShadowLog.getLogsForTag("LevelTest").size());
	}

	@Test
	public void fileLinesAndHexDumps() throws Exception
	{
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
		LogService.InitDebugLog(false, true, 1, 1, 0, 0, 0, folder.getPath(), "test.log");
		LogService.SetBinaryLogEnable(true);
		LogService.LogI(1, "FileTest", "to the file");
		LogService.DumpTx("FileTest", new byte[] {0x1B, 0x40, 0x0A}, 3);
		LogService.DumpRx("FileTest", new byte[] {0x55}, 1);

		List<String> lines = Files.readAllLines(new File(folder, "test.log").toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).endsWith(" I/FileTest: to the file"));
		// The dump line gives the byte count in parentheses, then each byte as two upper-case hex
		// digits.
		assertTrue(lines.get(1), lines.get(1).endsWith(" D/FileTest: (3 bytes) 1B 40 0A"));
	}
}
