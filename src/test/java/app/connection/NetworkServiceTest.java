/*
 * Tests NetworkService against a real loopback ServerSocket standing in for a printer. The cases
 * are a byte round trip, the error codes for a bad host, for use while unconnected and for a
 * refused port, ping-driven link dropping, and the disconnected event when the peer closes. The
 * static printer and events helpers are shared with the Bluetooth and USB tests.
 */
package app.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import event.EventDispatcher;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	public static ServerSocket printer() throws Exception
	{
		// Port 0 picks any free port, a backlog of 1 fits the single client, and binding to
		// loopback keeps the tests off the network.
		return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	/** Sets a dispatcher and a handler on a link; the handler's events land in the queue. */
	public static LinkedBlockingQueue<String> events(ConnectionBase connection)
	{
		LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
		connection.eventDispatcher = new EventDispatcher();
		// Each event becomes text such as "1000 false" on connect. Events arrive on the dispatcher
		// thread, so the blocking queue lets the test wait for them with a timeout.
		connection.stateHandler = (id, connectionLost) -> events.add(id + " " + connectionLost);
		return events;
	}

	@Test
	public void bytesGoBothWaysOverTcp() throws Exception
	{
		try (ServerSocket server = printer())
		{
			NetworkService service = new NetworkService(context);
			// connect2 can return 0 before accept runs, because the server's backlog holds the
			// pending connection until accept below.
			assertEquals(0, service.connect2("127.0.0.1", server.getLocalPort(), 3000, false));
			try (Socket peer = server.accept())
			{
				assertEquals(0, service.write2("LABEL".getBytes()));
				byte[] sent = new byte[5];
				new DataInputStream(peer.getInputStream()).readFully(sent);
				assertArrayEquals("LABEL".getBytes(), sent);

				peer.getOutputStream().write("OK".getBytes());
				assertArrayEquals("OK".getBytes(), service.readWithTimeout(3000));
				assertEquals(0, service.disconnect());
			}
		}
	}

	@Test
	public void errorCodes() throws Exception
	{
		NetworkService service = new NetworkService(context);
		// The failed connect leaves the service unconnected, which is why the next two calls both
		// report 1006.
		assertEquals(1004, service.connect2("", 9100, 1000, false));
		assertEquals(1006, service.write2(new byte[] {1}));
		assertEquals(1006, service.disconnect());

		// Opening and then closing a server frees a port that is very likely to refuse
		// connections. The refused connect gives 1000 and leaves the state at 0.
		int closedPort;
		try (ServerSocket server = printer())
		{
			closedPort = server.getLocalPort();
		}
		assertEquals(1000, service.connect2("127.0.0.1", closedPort, 1000, false));
		assertEquals(0, service.getState());
	}

	@Test
	public void failedPingsDropTheLink() throws Exception
	{
		try (ServerSocket server = printer())
		{
			NetworkService service = new NetworkService(context);
			// A 50 ms interval with at most three failures lets a dead host be noticed soon after
			// its pings start failing.
			service.pingEnabled = true;
			service.pingInterval = 50;
			service.maxFailCount = 3;
			assertEquals(0, service.connect2("127.0.0.1", server.getLocalPort(), 3000, false));
			try (Socket peer = server.accept())
			{
				// Half a second of successful pings to loopback must leave the link connected, in
				// state 2.
				Thread.sleep(500);
				assertEquals(2, service.getState());

				// The host stops answering pings: its name no longer resolves.
				LinkedBlockingQueue<String> events = events(service);
				// A name that does not resolve makes each ping fail at once, so after maxFailCount
				// failures the link drops with connectionLost true.
				service.address = "[no-such-host";
				assertEquals("1001 true", events.poll(5, TimeUnit.SECONDS));
			}
		}
	}

	@Test
	public void lostLinkReportsDisconnected() throws Exception
	{
		try (ServerSocket server = printer())
		{
			NetworkService service = new NetworkService(context);
			// The handler is attached before connecting so that the 1000 event is captured too.
			LinkedBlockingQueue<String> events = events(service);
			assertEquals(0, service.connect2("127.0.0.1", server.getLocalPort(), 3000, false));
			assertEquals("1000 false", events.poll(5, TimeUnit.SECONDS));
			// Accepting and then closing at once ends the stream from the printer side. No read is
			// called, so the 1001 true event shows the service detecting the loss by itself.
			server.accept().close();
			assertEquals("1001 true", events.poll(5, TimeUnit.SECONDS));
		}
	}
}
