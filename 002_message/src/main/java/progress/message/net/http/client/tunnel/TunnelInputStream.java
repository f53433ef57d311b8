/*
 * Presents incoming tunnel data as one InputStream by taking byte arrays from a queue filled
 * through enqueue and reading each through a ByteArrayInputStream. A null or empty array marks the
 * end: read returns -1 and a null is put back, so every later read ends too. Whether a read waits
 * for data depends on the socket's blocking-read setting.
 */
package progress.message.net.http.client.tunnel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

class TunnelInputStream extends InputStream
{
	private final HttpClientSocket socket;
	private int position;
	private InputStream currentStream;
	private SafeQueue queue;
	
	
	TunnelInputStream(HttpClientSocket socket)
	{
		this.socket = socket;
		queue = new SafeQueue();
		currentStream = null;
		position = 0;
	}
	
	
	public int available() throws IOException
	{
		// Passing false never takes from the queue, so with no array in progress this reports -1
		// instead of waiting.
		InputStream stream = nextStream(false);
		if (stream == null)
		{
			return -1;
		}
		return stream.available();
	}

	public void close() throws IOException
	{
		// Pending data is discarded before the end marker is queued, so readers see end of stream
		// next.
		do
			if ( queue.removeNonBlocking() == null )
				break;
		while (true);
		enqueue(null);
	}

	void addEndMarker()
	{
		queue.add(null);
	}

	private InputStream nextStream(boolean take) throws IOException
	{
		if (currentStream != null)
		{
			return currentStream;
		}
		byte data[];
		if (take)
		{
			if (socket.isBlockingRead())
				data = (byte[])queue.remove();
			else
				data = (byte[])queue.removeNonBlocking();
		}
		else
		{
			return null;
		}
		if (data != null && data.length > 0)
		{
			currentStream = new ByteArrayInputStream(data);
			return currentStream;
		}
		else
		{
			// The end marker is put back so the next read also returns -1.
			enqueue(null);
			return null;
		}
	}

	protected void enqueue(byte data[]) throws IOException
	{
		if (HttpClientSocket.isDebugThread(socket))
		{
			if (data == null)
			{
				System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread() + " adding null to incoming queue.");
			}
			else
			if (data.length == 0)
			{
				System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread() + " adding 0 bytes to incoming queue.");
			}
		}
		queue.add(data);
	}

	public int read()
		throws IOException
	{
		byte data[] = new byte[1];
		switch (read(data, 0, 1))
		{
		case 1:
			// Masking gives the unsigned value 0 to 255, keeping -1 free for end of stream.
			return data[0] & 0xff;

		default:
			return -1;
		}
	}

	public int read(byte data[])
		throws IOException
	{
		return read(data, 0, data.length);
	}

	public int read(byte data[], int off, int len)
		throws IOException
	{
		if (nextStream(true) == null)
			return -1;
		int n = currentStream.read(data, off, len);
		// An array at its end is dropped and the next one is read; a read of length 0 keeps it.
		if (n < 0)
		{
			currentStream.close();
			currentStream = null;
			return read(data, off, len);
		}
		// Dropping an exhausted array here lets the next read take a fresh one from the queue.
		if (currentStream.available() <= 0)
		{
			currentStream.close();
			currentStream = null;
		}
		return n;
	}


}
