/*
 * Runs one label job from start to finish. The queued SLCSEmul commands are popped into a byte
 * array, then connect2, write2 and readWithTimeout run in turn, each only if the previous code was
 * 0. disconnect runs in every case, and its code is printed as well.
 */
package example;

import android.content.Context;

import app.connection.NetworkService;

import com.bixolon.commonlib.emul.SLCSEmul;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, as a caller writes it: builds a small label, sends it to a printer over
 * TCP and prints what comes back. The printer is -Dprinter.host and -Dprinter.port (9100); without
 * them a listener on 127.0.0.1, opened here, stands for it and sends back what it receives.
 * Run it with: mvn -q test -Dtest=LabelExample
 */
@RunWith(RobolectricTestRunner.class)
public class LabelExample
{
	@Test
	public void run() throws Exception
	{
		SLCSEmul emul = SLCSEmul.getInstance();
		emul.AddSetPaperWidth(832);
		emul.AddSetMargin(10, 0);
		// 14 is the length of "Hello, printer", so the whole text is kept.
		emul.AddDeviceFont(0, 1, (byte) 0, 0, 0, "Mono", 4, (byte) 1, (byte) 1, (byte) 0, "Hello, printer", 14);
		emul.AddPrints(1, 1);
		// getInstance returns a shared emulator, so anything queued earlier and not yet popped is
		// sent along with this label.
		byte[] label = emul.PopAll();

		String host = System.getProperty("printer.host");
		// Integer.getInteger falls back to 9100 when the property is missing or not a number.
		int port = Integer.getInteger("printer.port", 9100);
		ServerSocket echo = null;
		if(host == null)
		{
			echo = startEcho();
			host = "127.0.0.1";
			// The echo server's free port replaces the default, so a printer.port setting is
			// ignored when no host is given.
			port = echo.getLocalPort();
		}

		Context context = RuntimeEnvironment.getApplication();
		NetworkService service = new NetworkService(context);
		int code = service.connect2(host, port, 3000, false);
		System.out.println("connect2(" + host + ", " + port + "): " + code);
		if(code == 0)
		{
			code = service.write2(label);
			System.out.println("write2: " + code + ", sent " + label.length + " bytes: " + text(label));
			if(code == 0)
			{
				// A null answer is possible and is printed below as nothing came back.
				byte[] answer = service.readWithTimeout(3000);
				System.out.println("readWithTimeout: " + (answer == null ? "nothing came back"
						: answer.length + " bytes: " + text(answer)));
			}
		}
		System.out.println("disconnect: " + service.disconnect());

		if(echo != null)
		{
			// Closing the server makes a still-waiting accept throw, which ends the echo thread if
			// no client ever connected.
			echo.close();
		}
	}

	private static String text(byte[] data)
	{
		// CR LF is printed as its escape text, so a whole command list stays on one output line.
		return new String(data, StandardCharsets.US_ASCII).replace("\r\n", "\\r\\n");
	}

	/** A printer stand-in on 127.0.0.1 that sends back every byte it receives. */
	private static ServerSocket startEcho() throws Exception
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The echo serves a single client and writes back each chunk as it is read. The loop ends
		// when the client closes its side, where read returns -1, or when an error occurs.
		Thread thread = new Thread(() -> {
			try (Socket peer = server.accept())
			{
				InputStream in = peer.getInputStream();
				OutputStream out = peer.getOutputStream();
				byte[] buffer = new byte[1024];
				for(int count; (count = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, count);
				}
			}
			catch (Exception e)
			{
				// The example closed the link.
			}
		});
		// A daemon thread, so a thread still blocked in accept or read cannot keep the JVM
		// running.
		thread.setDaemon(true);
		thread.start();
		return server;
	}
}
