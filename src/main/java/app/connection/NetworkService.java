/*
 * Manages a TCP connection through XTcpSocket on top of ConnectionBase. connect2 opens the socket,
 * sets state 2, posts event 1000 and starts a NetworkReadThread that polls the socket into the
 * shared receive buffer, plus a PingThread when pingEnabled is set. write2 sends through the read
 * thread's writeData on the caller's thread. The read thread, the ping thread and writeData mark
 * the link lost and call disconnect when the socket reports broken, a read fails or pings fail too
 * often. disconnect posts event 1001 and resets.
 */
package app.connection;

import android.content.Context;

import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.network.XTcpSocket;

import ping.PingUtil;

/**
 * It supports network connection.
 */
public class NetworkService extends ConnectionBase
{
	/**
	 * The constructor.
	 */
	public NetworkService(Context context)
	{
		super(context);
        this.reset();
	}

	/**
	 * Created anew by each connect2, and disconnected, destroyed and cleared in reset.
	 */
	public XTcpSocket socket = null;

    public NetworkReadThread readThread2 = null;
	public PingThread pingThread = null;
	/**
	 * Read while the ping thread runs: pingInterval is the sleep in ms after each ping, and
	 * maxFailCount is the number of consecutive failures that ends the connection.
	 */
	public boolean pingEnabled = false;
	public long maxFailCount = 0;
    public long pingInterval = 0;

	/**
	 * Reads incoming bytes in the background; its writeData runs on whichever thread calls write2.
	 */
	public class NetworkReadThread extends Thread
	{
		public boolean running = false;

		public int writeData(byte[] data)
		{
			if((socket == null) || (NetworkService.this.getState() != 2))
			{
				return 1006;
			}

			// When socket.isBroken() is true the link counts as lost: it is closed and 4 returned.
			if(socket.isBroken())
			{
				LogService.LogE(2, "NetworkService", "Device connection loss");
				connectionLost = true;
				disconnect();
				return 4;
			}

			// A short send returns 50 without disconnecting, unlike the broken-socket case above.
			int sentLen = socket.send(data);
			if(sentLen != data.length)
			{
                return 50;
			}

			LogService.DumpTx("[HOST->" + address + "]", data, data.length);
			return 0;
		}

		@Override
		public void run()
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            running = true;

			while (!Thread.currentThread().isInterrupted())
			{
				try
				{
                    if((socket == null) || (NetworkService.this.getState() != 2))
                    {
                        return;
                    }

					if(socket.isBroken())
					{
						LogService.LogE(2, "NetworkService", "SessionTerminated : BrokenPipe");
						connectionLost = true;
						disconnect();
						return;
					}
					// Requests only the bytes already reported available, with a 3000 ms receive
					// timeout. After data is stored, the loop continues at once instead of
					// sleeping 100 ms.
					int available = socket.available();
					if(available > 0)
					{
						byte[] data = socket.receive(3000, available);
						if((data != null) && (data.length > 0))
						{
							storeReceived(data);
							LogService.DumpRx("[" + address + "->HOST]", data, data.length);
							// wipe device data
							wipe(data);
							continue;
						}
					}
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					LogService.LogE(2, "NetworkService", "ReadThread Exception : " + e.toString());
					// A failure while still connected is a lost link; an interrupt is disconnect().
					if(!(e instanceof InterruptedException) && (NetworkService.this.getState() == 2))
					{
						connectionLost = true;
						disconnect();
					}
					break;
				}
			}
            running = false;
		}
	}

    /**
     * Pings address once per pass and counts consecutive failures; a successful ping resets the
     * count to 0.
     */
    public class PingThread extends Thread
    {
        public boolean running = false;
        public final int ping()
        {
            return PingUtil.ping(address, 1);
        }

        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            running = true;
            int failCount = 0;
            while (!Thread.currentThread().isInterrupted())
            {
                // counts as a failure unless the ping succeeds
                int result = 1;
                try
                {
                    if((socket == null) || (NetworkService.this.getState() != 2))
                    {
                        return;
                    }

                    if(socket.isBroken())
                    {
                        LogService.LogE(2, "NetworkService", "SessionTerminated : BrokenPipe");
                        connectionLost = true;
                        disconnect();
                        return;
                    }

                    result = ping();

                    Thread.sleep(pingInterval);
                }
                catch (Exception e)
                {
                    LogService.LogE(2, "NetworkService", "PingThread Exception : " + e);
                    connectionLost = true;
                    break;
                }
                finally
                {
                    // Runs on every pass, including the early returns and exceptions above, and
                    // each of those counts as a failure because result keeps its initial 1. With
                    // maxFailCount 3, three failures in a row reach failCount 3, which is above 2,
                    // and disconnect; with 0 or 1, the first failure already does.
                    if (result != 0) {
                        failCount++;
                        LogService.LogE(2, "NetworkService", "ping failed result : " + result + " count : " + failCount);
                        if (failCount > maxFailCount - 1) {
                            connectionLost = true;
                            disconnect();
                        }
                    } else {
                        failCount = 0;
                    }
                }
            }
            running = false;
        }
    }

    /**
     * @see ConnectionBase#connect2()
     */
    @Override
    public int connect2(String ipAddr, int port, int timeout, boolean option)
    {
    	synchronized(this)
    	{
			if(getState() == 2)
			{
				LogService.LogE(2, "NetworkService", "Device already opened");
				return 1;
			}

			if ((ipAddr == null) || (ipAddr.isEmpty()))
	        {
	            LogService.LogE(2, "NetworkService", "Invalid parameter");
	            return 1004;
	        }

	        LogService.LogD(2, "NetworkService", "Network Connect to : " + ipAddr + ", " + port + ", " + timeout);
			// Clears any earlier socket and threads but keeps the caller's dispatcher and state
			// handler, so event 1000 below still reaches them.
			resetKeepingHandlers();

			socket = new XTcpSocket();

			// A failed connect resets everything, including the dispatcher, and returns 1000.
			if(! socket.connect(ipAddr, port, true, timeout))
			{
				reset();
				return 1000;
			}

	        this.address = ipAddr;
	        // The port is kept in mode.
	        this.mode = port;
	        connectionLost = false;
	        // State becomes 2 before the threads start, since both leave their loops on any other
	        // state.
	        setState(2);
	        postEvent(1000, connectionLost);
	        readThread2 = new NetworkReadThread();
	        readThread2.start();

	        if(pingEnabled)
			{
				pingThread = new PingThread();
				pingThread.start();
			}

			return 0;
    	}
    }

	@Override
	public int disconnect()
	{
    	if (this.getState() != 2)
    	{
    		LogService.LogE(1, "NetworkService", "Device not connected");
    		return 1006;
    	}
    	
    	synchronized(this)
    	{
			// Checked again under the lock, since another thread may have disconnected meanwhile.
			if (this.getState() != 2)
			{
				return 1006;
			}
			LogService.LogD(2, "NetworkService", "Disconnect to " + address);
			// The event is posted before reset because reset clears the dispatcher.
			this.setState(0);
			postEvent(1001, connectionLost);
			this.reset();
			
			return 0;
		}
	}

	/**
	 * Stops the read and ping threads, giving each up to 5000 ms, then disconnects and destroys
	 * the socket. The finally block clears the thread fields and runs the base reset even if
	 * closing throws.
	 */
	@Override
	public void reset()
	{
		try
		{
            this.stopThread(readThread2, 5000);
            this.stopThread(pingThread, 5000);

			if(this.socket != null)
			{
				this.socket.disconnect(false);
				this.socket.destroy();
				this.socket = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			pingThread = null;
			readThread2 = null;
            super.reset();
		}
	}

	/**
	 * Holds the monitor, so sends do not overlap connect2 or disconnect. Returns 1006 when not
	 * connected or when there is no read thread, 1004 for null or empty data, and writeData's
	 * result otherwise.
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
			if (readThread2 == null)
			{
				return 1006;
			}

            if ((data == null) || (data.length == 0))
            {
                return 1004;
            }

    		return readThread2.writeData(data);
		}
	}
}
