/*
 * Tests XTcpSocket against a loopback server. After connect it records the remote address and port
 * and its own local port. send returns the bytes written, receive returns what the peer sent, and
 * isBroken turns true once the peer closes. A refused port makes connect return false and leaves
 * the socket not open.
 */
package com.bixolon.commonlib.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XTcpSocketTest
{
	@Test
	public void roundTripThenBrokenOncePeerCloses() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			XTcpSocket socket = new XTcpSocket();
			assertTrue(socket.connect("127.0.0.1", server.getLocalPort(), true, 3000));
			Socket peer = server.accept();
			assertEquals("127.0.0.1", socket.remoteAddress);
			assertEquals(server.getLocalPort(), socket.remotePort);
			// The client's port as seen by the server is the client socket's local port.
			assertEquals(peer.getPort(), socket.localPort);

			assertEquals(3, socket.send(new byte[] {1, 2, 3}));
			byte[] sent = new byte[3];
			new DataInputStream(peer.getInputStream()).readFully(sent);
			assertArrayEquals(new byte[] {1, 2, 3}, sent);

			peer.getOutputStream().write(new byte[] {4, 5});
			assertArrayEquals(new byte[] {4, 5}, socket.receive(3000, 2));
			// Both bytes were taken by receive, so nothing is left and the link still counts as
			// whole.
			assertEquals(0, socket.available());
			assertFalse(socket.isBroken());

			peer.close();
			// The short sleep gives the peer's close time to reach the client before isBroken is
			// checked.
			Thread.sleep(100);
			assertTrue(socket.isBroken());
			socket.disconnect(false);
			socket.destroy();
		}
	}

	@Test
	public void refusedPortGivesFalse() throws Exception
	{
		int closedPort;
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			closedPort = server.getLocalPort();
		}
		XTcpSocket socket = new XTcpSocket();
		// A refused connect must leave no open socket behind, yet destroy is still called to
		// release the object.
		assertFalse(socket.connect("127.0.0.1", closedPort, false, 1000));
		assertFalse(socket.isOpen());
		socket.destroy();
	}
}
