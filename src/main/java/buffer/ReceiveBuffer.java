/*
 * Collects device bytes in arrival order in one growing stream. add appends them, and readAll
 * hands back everything gathered so far and empties the buffer in the same call.
 */
package buffer;

import java.io.ByteArrayOutputStream;

/**
 * Bytes received from a device, kept in arrival order. add keeps its own copy, so the caller may
 * wipe its array afterwards.
 */
public class ReceiveBuffer
{
	public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void add(byte[] data)
	{
		bytes.write(data, 0, data.length);
	}

	public void clear()
	{
		bytes.reset();
	}

	public int size()
	{
		return bytes.size();
	}

	/**
	 * Returns every buffered byte and empties the buffer.
	 */
	public byte[] readAll()
	{
		byte[] data = bytes.toByteArray();
		// The stream is reset only after its copy is taken, so the returned array stays whole and
		// the next add starts a new batch.
		bytes.reset();
		return data;
	}
}
