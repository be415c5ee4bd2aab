/*
 * Checks whether a host is reachable using InetAddress.isReachable, retrying a set number of
 * times.
 */
package ping;

import java.net.InetAddress;

public class PingUtil
{
	public static final int TIMEOUT = 1000;

	/**
	 * Tries up to count times to reach the host within TIMEOUT ms each. Returns 0 when it
	 * answers, 1 when it does not, 2 when the address can't be resolved.
	 */
	public static int ping(String address, int count)
	{
		InetAddress host;
		try
		{
			host = InetAddress.getByName(address);
		}
		catch (Exception e)
		{
			// A failed name lookup gets its own code, 2, so callers can tell it apart from a host
			// that simply does not answer.
			return 2;
		}

		// With count 0 or below, no probe is made and the result is 1.
		for(int i = 0; i < count; i++)
		{
			try
			{
				if(host.isReachable(TIMEOUT))
				{
					return 0;
				}
			}
			catch (Exception e)
			{
				// An I/O error during a probe ends the loop at once with 1 instead of trying
				// again.
				return 1;
			}
		}
		return 1;
	}
}
