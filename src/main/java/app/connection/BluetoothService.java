/*
 * Opens, drives and tears down an RFCOMM link to a Bluetooth device on top of ConnectionBase.
 * connect2 runs a ConnectTask on the inherited single-thread executor and waits for it, with an
 * optional timeout. On success it registers mReceiver for ACL disconnect broadcasts, sets state 2
 * and starts a BluetoothIoThread, which polls the input stream into the shared receive buffer.
 * write2 hands data to that thread's writeData, which runs on the caller's thread. The I/O thread,
 * the receiver and writeData all end a failed link through disconnect, which posts event 1001 and
 * calls reset to close the streams and the socket.
 */
package app.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bixolon.commonlib.common.BXLHelper;
import com.bixolon.commonlib.log.LogService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * It supports bluetooth connection.
 */
public class BluetoothService extends ConnectionBase
{
	/**
	 * Service UUID given to every RFCOMM socket this class creates, both in the ConnectTask
	 * constructor and in its reflection retry.
	 */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Socket and streams are filled by ConnectTask on the executor thread and cleared in reset.
	 * The input stream is polled by the I/O thread, and the output stream is written by writeData.
	 */
	public BluetoothSocket socket = null;
	public InputStream inputStream = null;
	public OutputStream outputStream = null;

	public ConnectTask connectTask = null;

	/**
	 * Started only after a successful connect; while it is null, write2 refuses to send and
	 * returns 1006.
	 */
	public BluetoothIoThread ioThread = null;

	
	/**
	 * reset here looks up the default adapter and, through the base reset, creates the executor
	 * that connect2 submits to.
	 */
	public BluetoothService(Context context)
	{
		super(context);
		this.reset();
	}
	
	/**
	 * It opens a connection to the specified device.
	 * @param devName address
	 * @param port device is not used.
	 * @param timeout timeout milliseconds
	 * @param secure secure connection
	 * @return 0(success), otherwise error
	 */
    @Override
    public int connect2(String devName, int port, int timeout, boolean secure)
    {
    	// The whole connect sequence holds the monitor, so write2 and the locked part of
    	// disconnect wait until it finishes. The checks below run in order, and the first one that
    	// matches decides the return code.
    	synchronized(this)
    	{
			if (adapter == null)
			{
				LogService.LogE(2, "BluetoothService", "Bluetooth is not available");
				return 1021;
			}
			if (!adapter.isEnabled())
			{
				LogService.LogE(2, "BluetoothService", "Bluetooth is not enabled");
				return 1022;
			}

			if (this.getState() == 2)
			{
				LogService.LogE(2, "BluetoothService", "Device already opened");
				return 1;
			}

			if ((devName == null) || (devName.isEmpty()))
			{
				LogService.LogE(2, "BluetoothService", "Invalid parameter");
				return 1004;
			}

			LogService.LogD(2, "BluetoothService", "Bluetooth Connect to : " + devName + ", " + timeout + ", " + secure);
			// Closes any leftover socket and creates the executor again, since the previous
			// connect2 shut it down. The caller's dispatcher and state handler are kept.
			this.resetKeepingHandlers();
			
			try
			{
				// getRemoteDevice accepts only upper-case hex addresses, so the name is
				// upper-cased first. An invalid address throws, and the outer catch turns that
				// into 1000.
				device = adapter.getRemoteDevice(devName.toUpperCase(Locale.getDefault()));
				boolean result = false;
				// Constructing the task already creates the socket. If creation fails, socket
				// stays null, call() returns false and connect2 returns 1000.
				connectTask = new ConnectTask(secure); 
				
				try
				{
					// State 1 marks the attempt in progress, so every check for state 2 still
					// treats the device as not open.
					this.setState(1);
					// A positive timeout bounds the wait: for example, 5000 gives up after five
					// seconds with a TimeoutException that the catch below logs, and result stays
					// false. Zero or a negative value waits as long as the task runs.
					if (timeout > 0)
					{
						result = executor.submit(connectTask).get(timeout, TimeUnit.MILLISECONDS);
					}
					else
					{
						result = executor.submit(connectTask).get();
					}
				}
				catch (Exception e)
				{
					LogService.LogE(2, "BluetoothService", "Connection fail : " + e);
				}
				
				// Runs after every attempt, success or not, and leaves executor null; the next
				// connect2 gets a new one through resetKeepingHandlers.
				shutdownExecutor();

		    	if (!result)
		    	{
		   			// On failure, reset closes whatever the task opened, drops the dispatcher and
		   			// handlers, and puts state back to 0.
		   			this.reset();
					return 1000;
		    	}

		    	// Registered only after a successful connect, and unregistered by disconnect. The
		    	// receiver matches broadcasts against address, which is set just below.
		    	IntentFilter filter = new IntentFilter();
		    	filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		    	filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		    	context.registerReceiver(mReceiver, filter);

		    	this.setState(2);
		    	
		    	address = device.getAddress();
		    	
				// Started after state becomes 2, since its loop stops as soon as state is anything
				// else.
				ioThread = new BluetoothIoThread();
				ioThread.start();
				connectionLost = false;
				// Event 1000 goes to the dispatcher if one was kept; false is passed as the
				// connection-lost flag.
				postEvent(1000, false);
		    	
				return 0;
			}
			catch (Exception e)
			{
				LogService.LogE(2, "BluetoothService", "Connection fail : " + e);
				return 1000;
			}
    	}
    }
	
	/**
	 * It disconnects to the bluetooth device.
	 * @return 0(success), otherwise error
	 */
    @Override
	public int disconnect()
	{
    	// An unlocked pre-check that returns 1006 quickly when nothing is open, including when a
    	// thread reports a loss after the link was already closed.
    	if (this.getState() != 2)
    	{
    		LogService.LogE(1, "BluetoothService", "Device not connected");
    		return 1006;
    	}
    	
    	synchronized(this)
    	{
			// Checked again under the lock, since another thread may have disconnected meanwhile.
			if (this.getState() != 2)
			{
				return 1006;
			}
			LogService.LogD(2, "BluetoothService", "Disconnect to " + address);
			// State drops to 0 before reset, so the I/O thread's loop, which checks for state 2,
			// ends while reset waits for it. The event is posted before reset because reset clears
			// the dispatcher.
			this.setState(0);
			postEvent(1001, connectionLost);
			this.reset();

			try
			{
				// A failure here is only logged, and disconnect still returns 0.
				context.unregisterReceiver(mReceiver);
			}
			catch (Exception e)
			{
				LogService.LogE(1, "BluetoothService", "unregisterReceiver : " + e);
			}

			return 0;
		}
	}
	
	/**
	 * Stops the I/O thread, then closes the input stream, the output stream and the socket in that
	 * order. The finally block clears every link field and runs the base reset even when a close
	 * throws and skips the closes after it.
	 */
	@Override
	public void reset()
	{
		try
		{
			// The adapter is looked up once and kept across resets. It stays null when the device
			// has no Bluetooth, which connect2 reports as 1021.
			if(this.adapter == null)
			{
				this.adapter = BluetoothAdapter.getDefaultAdapter();
			}
			if (ioThread != null)
			{
				// Clearing running ends the read loop at its next check, in addition to the
				// interrupt that stopThread sends before it waits up to 5000 ms.
				ioThread.running = false;
			}

			this.stopThread(ioThread, 5000);
			
			if(inputStream != null)
			{
				inputStream.close();
			}
			
			if(outputStream != null)
			{
				outputStream.close();
			}
			
			if(socket != null)
			{
				socket.close();		
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			device = null;
			socket = null;
			inputStream = null;
			outputStream = null;
			connectTask = null;
			ioThread = null;

			super.reset();
		}
	}

	/**
	 * Sends under the monitor, so writes never overlap connect2 or disconnect. With a positive
	 * chunkSize and data shorter than maxPacketSize, the data is copied into chunkSize pieces: for
	 * example, 10 bytes with chunkSize 4 go as 4, 4 and 2. The call returns the first non-zero
	 * writeData result, or the last result.
	 */
	@Override
	public int write2(byte[] data)
	{
		synchronized(this)
		{
			if (this.getState() != 2)
			{
				return 1006;
			}
			if (ioThread == null)
			{
				return 1006;
			}

			if ((data == null) || (data.length == 0))
			{
				return 1004;
			}

			if ((chunkSize > 0) && (data.length < maxPacketSize))
			{
				int index = 0;
				do
				{
					int size = ((data.length - index) > chunkSize) ? chunkSize : (data.length - index);
					byte[] chunk = BXLHelper.Copy(data, data.length, index, size);
					if((chunk == null) || (chunk.length != size))
					{
						// If the copy helper yields no chunk or a chunk of the wrong size, the
						// method stops with 50 and sends nothing further.
						return 50;
					}
					int ret = ioThread.writeData(chunk);
					index += size;
					if ((index >= data.length) || (ret != 0))
					{
						return ret;
					}
				}while(true);
			}
			else
			{
				return ioThread.writeData(data);
			}
		}
	}
	
	/**
	 * Runs on the executor so that connect2 can bound the blocking connect with a timeout. It
	 * writes the socket and the streams straight into the outer fields, which connect2 relies on
	 * once get() returns true.
	 */
	public class ConnectTask implements Callable<Boolean>
	{
		public boolean secure = false;

		public ConnectTask(boolean secure)
		{
			try
			{
				this.secure = secure;
				// secure selects the authenticated, encrypted RFCOMM socket; otherwise the
				// insecure variant is used, which needs neither.
				socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID) : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			}
			catch (Exception ex)
			{
				LogService.LogE(3, "BluetoothService", "Connection Socket : " + ex.toString());
			}
		}

	   	@Override
    	public Boolean call()
    	{
	    	try
	    	{
				if (socket == null)
				{
					return false;
				}

				// Discovery is cancelled first, because an active scan slows down or disrupts
				// connect().
				if (adapter.isDiscovering())
				{
					adapter.cancelDiscovery();
				}

				try
				{
					socket.connect();
				}
				catch (IOException connectException)
				{
					connectException.printStackTrace();
					// The failed socket is closed before the retry replaces it.
					socket.close();

					// retry with a socket created through reflection
					Method m = secure ? device.getClass().getMethod("createRfcommSocketToServiceRecord", UUID.class) : device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
					socket = (BluetoothSocket) m.invoke(device, SPP_UUID);
					socket.connect();
				}
				
				// Streams are taken only after a connect succeeds. Any exception in either attempt
				// returns false.
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
	    	}
	    	catch (Exception e)
	    	{
	    		LogService.LogE(3, "BluetoothService", "Connection Call : " + e.toString());
	    		return false;
	    	}
	    	return true;
    	}
	}
	
	
	/**
	 * Polls the input stream at background priority. Its writeData is called from write2 and runs
	 * on the caller's thread, not on this one.
	 */
	public class BluetoothIoThread extends Thread
	{
		public boolean running = true;

		/**
		 * Writes pieces of at most maxPacketSize, flushing each one and sleeping delayTime between
		 * pieces and writeDelay after the last; for example, 5000 bytes with 2048 go as 2048, 2048
		 * and 904. Returns 0 when all bytes are sent, 4 if state leaves 2 between pieces, and 50
		 * on any exception, which also marks the link lost and disconnects.
		 */
		public int writeData(byte[] data)
		{
			try
			{
				int index = 0;
				do
				{
					int size = ((data.length - index) > maxPacketSize) ? maxPacketSize : (data.length - index);
					outputStream.write(data, index, size);
					outputStream.flush();
					index += size;

					if(index >= data.length)
					{
						Thread.sleep(writeDelay);
						LogService.DumpTx("[HOST->" + address + "]", data, data.length);
						return 0;
					}

					Thread.sleep(delayTime);
				}while(BluetoothService.this.getState() == 2);

				LogService.LogE(2, "BluetoothService", "Device connection loss");
				return 4;
			}
			catch (Exception ex)
			{
				LogService.LogE(2, "BluetoothService", "Write fail : " + ex);
				connectionLost = true;
				disconnect();
				return 50;
			}
		}
	
		public void run()
		{
			running = true;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			while (!Thread.currentThread().isInterrupted() && running)
			{
				try
				{
					if((inputStream == null) || (BluetoothService.this.getState() != 2))
					{
						break;
					}
					// available() sizes the buffer, so each pass reads exactly what was ready and
					// does not block when nothing is.
					int available = inputStream.available();
					if((inputStream != null) && (available > 0))	
					{
						int totalSize = 0;
						byte[] data = new byte[available];

						while(running)
						{
							// read can return fewer bytes than asked for, so the loop keeps
							// filling from totalSize until available bytes have arrived.
							totalSize += inputStream.read(data, totalSize, available - totalSize);
							if(totalSize >= available)
							{
								storeReceived(data);
								LogService.DumpRx("[" + address + "->HOST]", data, available);
								// wipe device data
								wipe(data);
								break;
							}
						}
					}
					else
					{
						// Idle poll of 50 ms while no bytes are ready.
						Thread.sleep(50);
					}
				}
				catch (Exception e)
				{
					LogService.LogE(2, "BluetoothService", "ReadThread Exception : " + e.toString());

					// An interrupt, or a state other than 2, means disconnect or reset is already
					// stopping this thread, so it only exits. Any other error marks the link lost
					// and disconnects.
					if((e instanceof InterruptedException) || (BluetoothService.this.getState() != 2))
					{
						break;
					}

					connectionLost = true;
					disconnect();
					break;
				}
			}
		}
	}	
	
	/**
	 * Handles the ACL broadcasts registered in connect2 and ignores those for any other device
	 * address. A disconnect request is only logged. ACL_DISCONNECTED marks the link lost and calls
	 * disconnect, which posts 1001 with connectionLost true and unregisters this receiver.
	 */
	public final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			BluetoothDevice pairedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if	(! address.equals(pairedDevice.getAddress()) )
			{
				return;
			}

			if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action))
			{
				LogService.LogV(1, "BluetoothService", "mReceiver action : android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
			}
			else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
			{
				LogService.LogE(1, "BluetoothService", "mReceiver action : android.bluetooth.device.action.ACL_DISCONNECTED");
				LogService.LogE(1, "BluetoothService", "Device Address : " + pairedDevice.getAddress());
				LogService.LogE(1, "BluetoothService", "Device connection was lost");

				connectionLost = true;
				disconnect();
			}
		}
	};
	
}
