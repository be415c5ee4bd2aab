/*
 * Tests UsbService with the shadow USB manager and the UsbInShadow connection. The fake device is
 * a printer-class interface with one bulk endpoint in each direction. It can be connected by
 * device name once permission is granted, by a hex product id in either case, or with no address
 * as the first device found. Each write is checked after the single zero byte that connect2 sends
 * first, and reads come from bytes queued on the shadow.
 */
package app.connection;

import static app.connection.NetworkServiceTest.events;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class UsbServiceTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/** A printer-class device of the first vendor id with a bulk endpoint each way. */
	private static UsbDevice printer(String name, int productId)
	{
		// Interface class 7, subclass 1 and protocol 2 mark a USB printer. The endpoints are a
		// 64-byte bulk OUT at 0x01 and a 64-byte bulk IN at 0x81, where the high bit marks the IN
		// direction.
		UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
		printerInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
		configuration.setInterfaces(new Parcelable[] {printerInterface});
		return new UsbDevice.Builder(name, 5380, productId, 0, 0, 0, "maker", "printer", "1.0",
				new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	/** What the device received: the zero byte connect2 sends, then the data. */
	private static void assertReceived(UsbService service, String data) throws Exception
	{
		// The array has one extra byte for the leading zero. readFully blocks until all of them
		// have arrived, so the check cannot run early.
		byte[] received = new byte[data.length() + 1];
		new DataInputStream(shadowOf(service.connection).getOutgoingDataStream()).readFully(received);
		assertArrayEquals(("\0" + data).getBytes(), received);
	}

	@Test
	public void usbLinkByNameAndByProductId() throws Exception
	{
		UsbService service = new UsbService(context);
		UsbDevice device = printer("/dev/bus/usb/001/002", 0x1A2B);
		// The device is first added without permission, so the connect by name below fails with
		// 1000.
		shadowOf(service.usbManager).addOrUpdateUsbDevice(device, false);
		assertEquals(1000, service.connect2(device.getDeviceName(), 0, 3000, false));

		// Granting permission for the same device turns the same connect2 call into a success.
		shadowOf(service.usbManager).addOrUpdateUsbDevice(device, true);
		assertEquals(0, service.connect2(device.getDeviceName(), 0, 3000, false));
		assertEquals(0, service.write2("LABEL".getBytes()));
		assertReceived(service, "LABEL");
		((UsbInShadow) Shadow.extract(service.connection)).incoming.add("OK".getBytes());
		assertArrayEquals("OK".getBytes(), service.readWithTimeout(3000));
		assertEquals(0, service.disconnect());

		// Handlers are attached here, so the first event queued is this connect by product id.
		LinkedBlockingQueue<String> events = events(service);
		assertEquals(0, service.connect2("1a2b", 0, 3000, false));
		assertEquals("1000 false", events.poll(5, TimeUnit.SECONDS));
		// The address becomes PID_ followed by the product id in four upper-case hex digits, so
		// "1a2b" is stored as PID_1A2B.
		assertEquals("PID_1A2B", service.address);
		assertEquals(0, service.write2("AB".getBytes()));
		assertReceived(service, "AB");
		assertEquals(0, service.disconnect());

		// A product id that no attached device has finds nothing and gives 1000.
		assertEquals(1000, service.connect2("1A2C", 0, 3000, false));

		// Without an address the first printer found is taken.
		shadowOf(service.usbManager).addOrUpdateUsbDevice(printer("/dev/bus/usb/001/003", 0x3C4D), true);
		// The first entry of the manager's device map is read here, because the map's order
		// decides which of the two printers counts as first.
		UsbDevice first = service.usbManager.getDeviceList().values().iterator().next();
		assertEquals(0, service.connect2(null, 0, 3000, false));
		assertEquals(String.format("PID_%04X", first.getProductId()), service.address);
		assertEquals(0, service.disconnect());
	}
}
