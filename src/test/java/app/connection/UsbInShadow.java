/*
 * Robolectric shadow for UsbDeviceConnection. Transfers on endpoints that are not IN go to the
 * stock shadow, while IN transfers are answered from a queue that a test fills. Each IN transfer
 * waits up to 20 ms for one queued array and copies all of it into the caller's buffer.
 */
package app.connection;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Robolectric's connection sends every bulk transfer out, whatever the endpoint's direction; this
 * one answers transfers on an IN endpoint from the bytes a test puts into incoming.
 */
@Implements(UsbDeviceConnection.class)
public class UsbInShadow extends ShadowUsbDeviceConnection
{
	public final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
	{
		if(endpoint.getDirection() != UsbConstants.USB_DIR_IN)
		{
			return super.bulkTransfer(endpoint, buffer, length, timeout);
		}
		try
		{
			// The short wait returns 0 bytes when nothing is queued, so a reader polling in a loop
			// keeps looping instead of hanging.
			byte[] data = incoming.poll(20, TimeUnit.MILLISECONDS);
			if(data == null)
			{
				return 0;
			}
			// The queued array must be no longer than the caller's buffer, because all of it is
			// copied.
			System.arraycopy(data, 0, buffer, 0, data.length);
			return data.length;
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so the reading thread can still see it and stop.
			Thread.currentThread().interrupt();
			return 0;
		}
	}
}
