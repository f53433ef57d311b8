/*
 * Buffers bytes written for a tunnel socket and posts them to the socket's exist URL as HTTP
 * requests, each no larger than the socket's maximum post size. Writes collect in memory and
 * trigger a flush once the buffer grows past that size, and close flushes the rest. Each chunk
 * carries a SequenceNumber header that advances only on a 200 reply; a 200 also refreshes the
 * socket's last receive time, which delays the next ping. Write and flush are synchronized on the
 * stream, while the header table is shared through the socket.
 */
package progress.message.net.http.client.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Hashtable;

class PostOutputStream extends OutputStream
{

    /**
     * The buffer and connection start empty and are created on first use; sequence numbers begin
     * at 0.
     */
    PostOutputStream(HttpClientSocket socket, int connectionId)
    {
        this.socket = socket;
        buffer = null;
        sequenceNumber = 0;
        connection = null;
        outputStream = null;
        this.connectionId = connectionId;
    }

    public void close()
        throws IOException
    {
        // With the connect URL cleared, close returns without sending buffered bytes.
        if(HttpClientSocket.getConnectUrl(socket) != null)
        {
            flush();
            if(connection != null)
                socket.closeConnection(connection);
        }
    }

    /**
     * Runs close before the superclass finalize; an exception from close skips the finalize call.
     */
    protected void closeAndFinalize()
        throws Throwable
    {
        close();
        super.finalize();
    }

    public synchronized void flush()
        throws IOException
    {
        // An empty or never-created buffer makes flush a no-op, even after the socket has closed.
        if(buffer == null || buffer.size() <= 0)
            return;
        if(HttpClientSocket.getConnectUrl(socket) == null)
            throw new IOException(prAccessor.getString("STR003"));
        // The buffer is copied and emptied before any request, so new writes start fresh and bytes
        // still unsent when flush throws or returns early are not kept.
        byte data[] = buffer.toByteArray();
        buffer.reset();
        int offset = 0;
        int failures = 0;
        // offset advances only on a 200 reply, so the loop posts the same chunk again until it is
        // accepted or the failure limit is reached.
        while(offset < data.length) 
            try
            {
                // Example with a 1000-byte limit and 2500 buffered bytes: chunks of 1000, 1000 and
                // 500 are posted with consecutive sequence numbers.
                int chunkLength = Math.min(HttpClientSocket.getMaxPostSize(socket), data.length - offset);
                // The cached table is created once per socket from a clone of the base headers
                // plus ConnectionId; later chunks only overwrite SequenceNumber and
                // Content-Length.
                if(HttpClientSocket.getCachedHeaders(socket) == null)
                {
                    HttpClientSocket.setCachedHeaders(socket, (Hashtable)HttpClientSocket.getBaseHeaders(socket).clone());
                    HttpClientSocket.getCachedHeaders(socket).put("ConnectionId", String.valueOf(HttpClientSocket.getConnectionId(socket)));
                }
                HttpClientSocket.getCachedHeaders(socket).put("SequenceNumber", String.valueOf(sequenceNumber));
                HttpClientSocket.getCachedHeaders(socket).put("Content-Length", String.valueOf(chunkLength));
                // A new connection per chunk; the field keeps it so close and the error paths can
                // release it.
                connection = socket.openConnection(HttpClientSocket.getExistUrl(socket), HttpClientSocket.getCachedHeaders(socket));
                if(HttpClientSocket.isDebugSend(socket))
                {
                    System.out.println("HTTP_DEBUG_SEND: ConnId = " + HttpClientSocket.getConnectionId(socket) + " posting " + "/SC/Exist" + " request");
                    System.out.println("HTTP_DEBUG_SEND: ConnectionId = " + HttpClientSocket.getConnectionId(socket));
                    System.out.println("HTTP_DEBUG_SEND: SequenceNumber = " + sequenceNumber);
                    System.out.println("HTTP_DEBUG_SEND: Content-Length = " + chunkLength);
                }
                outputStream = connection.getOutputStream();
                outputStream.write(data, offset, chunkLength);
                outputStream.flush();
                outputStream.close();
                InputStream in = connection.getInputStream();
                if(HttpClientSocket.isDebugSend(socket))
                    System.out.println("HTTP_DEBUG_SEND: ConnId = " + HttpClientSocket.getConnectionId(socket) + " " + "/SC/Exist" + " getting response code  ");
                int responseCode = socket.getResponseCode(connection);
                if(HttpClientSocket.isDebugSend(socket))
                    System.out.println("HTTP_DEBUG_SEND: ConnId = " + HttpClientSocket.getConnectionId(socket) + " " + "/SC/Exist" + " response code was " + responseCode);
                if(HttpClientSocket.isDebugThread(socket))
                {
                    String agentId = connection.getHeaderField("AgentId");
                    System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread().getName() + " received put response from agent " + agentId + ", response status = " + responseCode);
                }
                // A 204 reply drains the body and hands the connection back without advancing
                // offset or the sequence number, so the same chunk is posted again, and it does
                // not count as a failure.
                if(responseCode == HttpURLConnection.HTTP_NO_CONTENT)
                {
                    HttpClientSocket.drainStreamOf(socket, in, connection.getContentLength(), false);
                    socket.onResponseRead(connection);
                } else
                {
                    // Any other status falls into the catch below and counts as a failure.
                    if(responseCode != HttpURLConnection.HTTP_OK)
                        throw new Exception("flush() received response code of " + responseCode);
                    // A 200 counts as traffic received, which lets the ping task wait longer
                    // before pinging.
                    HttpClientSocket.setLastReceiveTime(socket, System.currentTimeMillis());
                    int contentLength = connection.getContentLength();
                    HttpClientSocket.drainStreamOf(socket, in, contentLength, false);
                    offset += chunkLength;
                    if(HttpClientSocket.isDebugSend(socket))
                    {
                        // The dump starts at header index 1 and stops at the first index with no
                        // key or value.
                        int headerIndex = 1;
                        do
                        {
                            String headerValue = connection.getHeaderField(headerIndex);
                            String headerKey = connection.getHeaderFieldKey(headerIndex);
                            if(headerValue == null || headerKey == null)
                                break;
                            System.out.println("HTTP_DEBUG_SEND: ConnId = " + HttpClientSocket.getConnectionId(socket) + " response headers were: " + headerKey + ":" + headerValue);
                            headerIndex++;
                        } while(true);
                    }
                    sequenceNumber++;
                    socket.onResponseRead(connection);
                }
            }
            catch(Exception e)
            {
                // failures is never reset inside the loop, so errors on different chunks of the
                // same flush add up.
                if(HttpClientSocket.isDebugSend(socket))
                {
                    System.out.println("HTTP_DEBUG_SEND: ConnId = " + HttpClientSocket.getConnectionId(socket) + " SEND ATTEMPT " + (failures + 1) + " of " + HttpClientSocket.getRetryAttempts(socket) + "  FAILED: " + e.getMessage());
                    e.printStackTrace();
                }
                try
                {
                    socket.closeConnection(connection);
                }
                catch(Exception ignored) { }
                // If the socket was closed meanwhile, flush returns quietly and the remaining
                // chunks are not sent.
                if(HttpClientSocket.getConnectUrl(socket) == null)
                    return;
                failures++;
                // Only failures within this flush call count. With 3 retry attempts, the third
                // failure throws.
                if(failures == HttpClientSocket.getRetryAttempts(socket))
                {
                    if(HttpClientSocket.isDebugThread(socket))
                        System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread().getName() + " failed to send data : " + e);
                    // Only the message of the cause is carried into the IOException.
                    throw new IOException(e.getMessage());
                }
                try
                {
                    // Half a second passes before the same chunk is tried again.
                    Thread.sleep(500L);
                }
                catch(Exception ignored) { }
            }
            catch(Error error)
            {
                // Errors are not retried: the connection is released and the error rethrown.
                try
                {
                    socket.closeConnection(connection);
                }
                catch(Exception ignored) { }
                throw error;
            }
    }

    public void write(int b)
        throws IOException
    {
        // The one-byte array is allocated once and reused for every single-byte write.
        if(singleByte == null)
            singleByte = new byte[1];
        singleByte[0] = (byte)b;
        write(singleByte, 0, 1);
    }

    public void write(byte data[])
        throws IOException
    {
        write(data, 0, data.length);
    }

    public synchronized void write(byte data[], int off, int len)
        throws IOException
    {
        // Writing after the connect URL is cleared fails with the localized STR003 message.
        if(HttpClientSocket.getConnectUrl(socket) == null)
            throw new IOException(prAccessor.getString("STR003"));
        // Created with the post size limit as its initial capacity.
        if(buffer == null)
            buffer = new ByteArrayOutputStream(HttpClientSocket.getMaxPostSize(socket));
        if(len > 0)
        {
            int slice;
            // Copying in slices of at most the post size lets a flush fire between them. Example
            // with a 1000-byte limit and a 2500-byte write: after the second slice the buffer
            // holds 2000 bytes, exceeds the limit and is posted as two chunks; the last 500 bytes
            // stay buffered.
            for(int copied = 0; copied < len; copied += slice)
            {
                slice = Math.min(HttpClientSocket.getMaxPostSize(socket), len - copied);
                buffer.write(data, off + copied, slice);
                // The test is strictly greater, so a buffer holding exactly the limit waits for
                // the next write or an explicit flush.
                if(buffer.size() > HttpClientSocket.getMaxPostSize(socket))
                    flush();
            }

        }
    }

    private final HttpClientSocket socket;
    private ByteArrayOutputStream buffer;
    /**
     * Sent as SequenceNumber; counts the chunks accepted with a 200 over the stream's life.
     */
    private int sequenceNumber;
    private int connectionId;
    private byte singleByte[];
    /**
     * Most recent post connection, closed on error and by close.
     */
    private URLConnection connection;
    private OutputStream outputStream;
}
