/*
 * Robolectric tests of BluetoothService using the shadow adapter and socket. Connecting gives 1022
 * while the adapter is off and succeeds once it is on, with the address rewritten in upper case.
 * Chunked writes arrive intact, and fed bytes come back from a read. Only an ACL disconnect for
 * the connected device drops the link, and a failing input stream also drops it with a
 * lost-connection event.
 */
package app.connection;

import static app.connection.NetworkServiceTest.events;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void sppLinkWritesChunksReadsAndDropsOnAclDisconnect() throws Exception
	{
		BluetoothService service = new BluetoothService(context);
		shadowOf(service.adapter).setEnabled(false);
		assertEquals(1022, service.connect2("00:11:22:33:aa:bb", 0, 3000, true));

		shadowOf(service.adapter).setEnabled(true);
		// Handlers are attached only after the refused attempt, so the first event queued is the
		// successful connect.
		LinkedBlockingQueue<String> events = events(service);
		assertEquals(0, service.connect2("00:11:22:33:aa:bb", 0, 3000, true));
		assertEquals("1000 false", events.poll(5, TimeUnit.SECONDS));
		assertEquals("00:11:22:33:AA:BB", service.address);
		ShadowBluetoothSocket socket = shadowOf(service.socket);

		// A chunk size of 2 makes the five-byte label cross chunk boundaries. Reading all five
		// bytes back from the sink shows they arrive complete and in order.
		service.chunkSize = 2;
		assertEquals(0, service.write2("LABEL".getBytes()));
		byte[] sent = new byte[5];
		new DataInputStream(socket.getOutputStreamSink()).readFully(sent);
		assertArrayEquals("LABEL".getBytes(), sent);

		socket.getInputStreamFeeder().write("OK".getBytes());
		assertArrayEquals("OK".getBytes(), service.readWithTimeout(3000));

		// A disconnect broadcast naming a different device must leave the state at 2, the value
		// this service reports while connected.
		BluetoothDevice other = service.adapter.getRemoteDevice("00:11:22:33:44:55");
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, service.getState());

		// The same broadcast naming the connected device drops the link, so the state becomes 0
		// and a 1001 event arrives with connectionLost true.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, service.device));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, service.getState());
		assertEquals("1001 true", events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void readFailureDropsTheLink() throws Exception
	{
		BluetoothService service = new BluetoothService(context);
		shadowOf(service.adapter).setEnabled(true);
		assertEquals(0, service.connect2("00:11:22:33:aa:bb", 0, 3000, true));
		LinkedBlockingQueue<String> events = events(service);
		// No read is called after this replacement, so the 1001 event must come from the service
		// noticing the stream failure by itself. Both available and read throw, whichever one it
		// uses.
		service.inputStream = new InputStream()
		{
			@Override
			public int available() throws IOException
			{
				throw new IOException("Broken pipe");
			}

			@Override
			public int read() throws IOException
			{
				throw new IOException("Broken pipe");
			}
		};
		assertEquals("1001 true", events.poll(5, TimeUnit.SECONDS));
		assertEquals(0, service.getState());
	}
}
