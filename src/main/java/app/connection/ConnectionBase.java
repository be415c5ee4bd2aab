/*
 * Holds the state shared by both connection types: adapter and device, address, packet and delay
 * settings, connection state, a single-thread executor, event dispatcher, handlers and a receive
 * buffer. Subclasses implement connect2, disconnect and write2. Their I/O threads push bytes
 * through storeReceived, and callers drain them with readBuffered or readWithTimeout. Every
 * receive-buffer access locks the buffer itself, so reader threads and callers never touch it at
 * the same moment. reset returns the object to state 0 with an empty buffer, and shutdownExecutor
 * and stopThread give bounded waits for worker threads to end.
 */
package app.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bixolon.commonlib.log.LogService;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import buffer.ReceiveBuffer;
import event.ErrorHandler;
import event.EventDispatcher;
import event.EventTask;
import event.ReadHandler;
import event.StateHandler;

/**
 * Defines internal methods and variables
 */
public abstract class ConnectionBase
{
	public Context context = null;
	public BluetoothAdapter adapter = null;
	public BluetoothDevice device = null;
	public String address = "";
	public int mode = 0;

	public MonitorThread readThread = null;
	public WriteThread writeThread = null;

	public ReceiveBuffer receiveBuffer = null;

	/**
	 * maxPacketSize caps each Bluetooth write piece. delayTime is slept between pieces and
	 * writeDelay after the last, and a positive chunkSize makes the Bluetooth write2 split data
	 * before writing.
	 */
	public int maxPacketSize = 2048;
	public int delayTime = 0;
	public int chunkSize = 0;
	public int writeDelay = 0;

	/**
	 * 0 after reset or disconnect, 1 while a Bluetooth connect is running, and 2 once connected;
	 * every send and read path checks for 2.
	 */
	public int state = 0;

	/**
	 * Created by reset when null, and set back to null by shutdownExecutor.
	 */
	public ExecutorService executor = null;

	/**
	 * Set before a failure-driven disconnect, so event 1001 can tell a lost link from a requested
	 * close; each successful connect2 sets it to false.
	 */
	public boolean connectionLost = false;

	public EventDispatcher eventDispatcher = null;
	public ReadHandler readHandler = null;
	public StateHandler stateHandler = null;
	public ErrorHandler errorHandler = null;

	public ConnectionBase(Context context)
	{
		this.context = context;
		receiveBuffer = new ReceiveBuffer();
	}

	public void storeReceived(byte[] data)
	{
		synchronized(receiveBuffer)
		{
			receiveBuffer.add(data);
		}
	}

	public void clearReceived()
	{
		synchronized(receiveBuffer)
		{
			receiveBuffer.clear();
		}
	}

	/**
	 * Overwrites every byte first with 0xFF and then with 0; a null array is ignored.
	 */
	public void wipe(final byte[] data)
	{
		if(data != null)
		{
			Arrays.fill(data, (byte)0xFF);
			Arrays.fill(data, (byte)0);
		}
	}

    public abstract int connect2(final String address, final int mode, final int timeout, final boolean secure);

	public abstract int disconnect();

	/**
	 * Does nothing while no dispatcher is set. reset clears the dispatcher, so callers must post
	 * before resetting.
	 */
	public void postEvent(final int id, final boolean connectionLost)
	{
		if(eventDispatcher != null)
		{
			EventTask event = new EventTask(this, id, connectionLost);
			eventDispatcher.post(event);
		}
	}

	public int getAvailableCount()
	{
		synchronized(receiveBuffer)
		{
			return receiveBuffer.size();
		}
	}

	public int getState()
	{
		return this.state;
	}

	/**
	 * Each thread gets up to 5000 ms to stop, and the read, state and error handlers are dropped
	 * whether or not it did.
	 */
	public void releaseThreads()
	{
		this.stopThread(readThread, 5000);
		this.stopThread(writeThread, 5000);

		this.readHandler = null;
		this.stateHandler = null;
		this.errorHandler = null;
	}
	
	/**
	 * Subclasses stop their own threads and close their sockets first, then call this last. A new
	 * executor is created only if shutdownExecutor left the field null.
	 */
	public void reset()
	{
		this.releaseThreads();

		if(executor == null)
		{
			executor = Executors.newSingleThreadExecutor();
		}

		this.clearReceived();
        this.eventDispatcher = null;


        this.state = 0;
		this.address = "";
		this.mode = 0;
	}

	/**
	 * reset() for connect2: the dispatcher and state handler that the caller set stay.
	 */
	public void resetKeepingHandlers()
	{
		// Saved first because reset nulls the state handler through releaseThreads and the
		// dispatcher directly.
		EventDispatcher dispatcher = eventDispatcher;
		StateHandler handler = stateHandler;
		this.reset();
		eventDispatcher = dispatcher;
		stateHandler = handler;
	}

	public byte[] readBuffered()
	{
		synchronized(receiveBuffer)
		{
			if(receiveBuffer.size() > 0)
			{
				return receiveBuffer.readAll();
			}
		}
		return null;
	}
	
	/**
	 * Polls the buffer every 50 ms and returns all buffered bytes as soon as any arrive, or null
	 * after timeout ms; for example, 200 gives about four checks. The body runs once even when
	 * timeout is 0 or negative. While a readHandler is set, it returns null at once.
	 */
	public byte[] readWithTimeout(int timeout)
	{
		String message = "";
		
		if(readHandler != null)
		{
			message = "Not support read mode";
			LogService.LogE(1, "ConnectivityManager", message);
			return null;
		}
		
		if(receiveBuffer == null)
		{
			message = "Invalid read queue object";
			LogService.LogE(1, "ConnectivityManager", message);
			return null;
		}
			
		long start = System.currentTimeMillis();
		
		do	{
			try
			{
				if(getAvailableCount() > 0)
				{
					return readBuffered();
				}
				Thread.sleep(50);
			}
			catch (Exception ex)
			{
				message = "No response data";
				LogService.LogE(1, "ConnectivityManager", message);
				return null;
			}

		}while((System.currentTimeMillis() - start) < timeout); 
		
		return null;
	}
	
	/**
	 * Only logs and stores the value; no event is posted here.
	 */
	public void setState(int state)
	{
		LogService.LogD(1, "ConnectivityManager", "ConnectionState : " + this.state + " -> " + state);
		this.state = state;
	}

    public void setDelayTime(int delayTime)
    {
        LogService.LogD(1, "ConnectivityManager", "++ setDelayTime : " +delayTime);
        this.delayTime = delayTime;
    }

    public void setMaxPacketSize(int maxPacketSize)
    {
        LogService.LogD(1, "ConnectivityManager", "++ setMaxPacketSize : " +maxPacketSize);
        this.maxPacketSize = maxPacketSize;
    }

	public class MonitorThread extends Thread
	{
	}
	
	public class WriteThread extends Thread
	{
	}


	/**
	 * Lets the executor finish within 1000 ms, then forces it with shutdownNow and polls every 100
	 * ms for up to 5000 ms more, logging if it is still running. executor ends up null in every
	 * case, so reset must recreate it before the next submit.
	 */
	public void shutdownExecutor()
	{
	    try
	    {
		    executor.shutdown();
			executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
	    }
	    catch (InterruptedException ex)
	    {
            LogService.LogE(1, "ConnectivityManager", "shutdownExecutor : " + ex.toString());
	    }
		finally
		{
			if(!executor.isTerminated())
			{
				executor.shutdownNow(); 
				long start = System.currentTimeMillis();
				
				while(!executor.isTerminated())
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					if((System.currentTimeMillis() - start) > 5000)
					{
						LogService.LogE(3, "ConnectivityManager", "Failed to terminate thread pool");
						break;
					}
				}
			}
			executor = null;
		}
	}
	
	/**
	 * Interrupts a live thread and polls isAlive every 100 ms until it ends or timeout ms pass. It
	 * only logs on timeout and never throws, and a null or finished thread returns at once.
	 */
	public void stopThread(final Thread thread, final int timeout)
	{
		if (thread != null)
		{
			if (thread.isAlive())
			{
				thread.interrupt();

				long start = System.currentTimeMillis();
				
				while (true)
				{
					if(!thread.isAlive())
					{
						break;
					}
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					if((System.currentTimeMillis() - start) > timeout)
					{
						LogService.LogE(2, "ConnectivityManager", "Fail to ShutdownThread(timeout)");
						break;
					}
				}
			}
		}
	}

	public abstract int write2(final byte[] data);
}
