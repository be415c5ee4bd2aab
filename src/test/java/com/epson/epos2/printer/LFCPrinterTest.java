/*
 * Tests LFCPrinter over a loopback TCP target. After connect the status reports connection and
 * online as 1, sendLFCData fires the send-complete, print-complete and status-change listeners in
 * that order, and disconnect sets connection to 0. The second test maps failures to Epos2Exception
 * statuses: 1 for a null or Bluetooth target, 2 for a refused port, 6 for sending while
 * unconnected, 15 for beginTransaction and setInterval, and 5 after finalize.
 */
package com.epson.epos2.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LFCPrinterTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private static void assertStatus(int status, ThrowingRunnable call)
	{
		// The call must throw Epos2Exception, and its status must equal the expected value.
		assertEquals(status, assertThrows(Epos2Exception.class, call).getErrorStatus());
	}

	@Test
	public void sendReachesEveryListener() throws Throwable
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			LFCPrinter printer = new LFCPrinter(LFCPrinter.TM_L100, 0, context);
			List<String> events = new ArrayList<>();
			printer.setSendCompleteEventListener((p, type, code, status) ->
					events.add("send " + code + " connection " + status.getConnection()));
			printer.setPrintCompleteEventListener((p, type) -> events.add("print"));
			printer.setStatusChangeEventListener((p, type) -> events.add("status " + type));

			// The target string is "TCP:", then the host, a colon and the port. The server's
			// backlog holds the connection until accept.
			printer.connect("TCP:127.0.0.1:" + server.getLocalPort(), 3000);
			server.accept();
			assertEquals(1, printer.getStatus().getConnection());
			assertEquals(1, printer.getStatus().getOnline());

			printer.sendLFCData(100, 0);
			// The listeners run synchronously within sendLFCData, since the list is checked right
			// after it returns, and the send event carries code 0 and a status snapshot showing
			// connection 1.
			assertEquals(Arrays.asList("send 0 connection 1", "print",
					"status " + LFCPrinter.EVENT_REMOVAL_WAIT_PAPER), events);

			printer.disconnect();
			assertEquals(0, printer.getStatus().getConnection());
			// finalize is called directly to release the printer at the end of the test.
			printer.finalize();
		}
	}

	@Test
	public void errorStatuses() throws Throwable
	{
		int closedPort;
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			closedPort = server.getLocalPort();
		}
		LFCPrinter printer = new LFCPrinter(LFCPrinter.TM_L90LFC, 0, context);
		assertStatus(1, () -> printer.connect(null, 1000));
		assertStatus(1, () -> printer.connect("BT:00:11:22:33:44:55", 1000));
		assertStatus(2, () -> printer.connect("TCP:127.0.0.1:" + closedPort, 1000));
		assertStatus(6, () -> printer.sendLFCData(100, 0));
		// beginTransaction and setInterval give 15, not the 6 that sendLFCData gives while
		// unconnected.
		assertStatus(15, printer::beginTransaction);
		assertStatus(15, () -> printer.setInterval(500));

		printer.finalize();
		// Status 5 is what checkHandle throws when the handle is 0.
		assertStatus(5, () -> printer.sendLFCData(100, 0));
	}
}
