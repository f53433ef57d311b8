package progress.message.net.http.client.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * Buffers written bytes and posts them to the exist URL in chunks of at most the socket's max post
 * size. Each accepted chunk carries the next SequenceNumber.
 */
class PostOutputStream extends OutputStream
{

    PostOutputStream(HttpClientSocket httpclientsocket, int i)
    {
        socket = httpclientsocket;
        buffer = null;
        sequenceNumber = 0;
        connection = null;
        outputStream = null;
        chunkSize = i;
    }

    public void close()
        throws IOException
    {
        // Does nothing once the connect URL is null, so buffered bytes are not sent.
        if(HttpClientSocket.getConnectUrl(socket) != null)
        {
            flush();
            if(connection != null)
                socket.closeConnection(connection);
        }
    }

    protected void closeAndFinalize()
        throws Throwable
    {
        close();
        super.finalize();
    }

    public synchronized void flush()
        throws IOException
    {
        // An empty or never-created buffer sends no request.
        if(buffer == null || buffer.size() <= 0)
            return;
        if(HttpClientSocket.getConnectUrl(socket) == null)
            throw new IOException(prAccessor.getString("STR003"));
        // Sends from a copy and resets the buffer first, so the buffer is empty for the next
        // write.
        byte data[] = buffer.toByteArray();
        buffer.reset();
        int i = 0;
        int j = 0;
        Object o = null;
        while(i < data.length) 
            try
            {
                // With a max post size of 8192 and 20000 bytes, chunks are 8192, 8192 and 3616.
                int k = Math.min(HttpClientSocket.getMaxPostSize(socket), data.length - i);
                // Headers are built once per socket with the ConnectionId. SequenceNumber and
                // Content-Length are overwritten for every chunk.
                if(HttpClientSocket.getCachedHeaders(socket) == null)
                {
                    HttpClientSocket.setCachedHeaders(socket, (Hashtable)HttpClientSocket.getBaseHeaders(socket).clone());
                    HttpClientSocket.getCachedHeaders(socket).put("ConnectionId", String.valueOf(HttpClientSocket.getConnectionId(socket)));
                }
                HttpClientSocket.getCachedHeaders(socket).put("SequenceNumber", String.valueOf(sequenceNumber));
                HttpClientSocket.getCachedHeaders(socket).put("Content-Length", String.valueOf(k));
                connection = socket.openConnection(HttpClientSocket.getExistUrl(socket), HttpClientSocket.getCachedHeaders(socket));
                if(HttpClientSocket.isDebugSend(socket))
                {
                    System.out.println((new StringBuffer("HTTP_DEBUG_SEND: ConnId = ")).append(HttpClientSocket.getConnectionId(socket)).append(" posting ").append("/SC/Exist").append(" request").toString());
                    System.out.println((new StringBuffer("HTTP_DEBUG_SEND: ConnectionId = ")).append(String.valueOf(HttpClientSocket.getConnectionId(socket))).toString());
                    System.out.println((new StringBuffer("HTTP_DEBUG_SEND: SequenceNumber = ")).append(String.valueOf(sequenceNumber)).toString());
                    System.out.println((new StringBuffer("HTTP_DEBUG_SEND: Content-Length = ")).append(String.valueOf(k)).toString());
                }
                outputStream = connection.getOutputStream();
                outputStream.write(data, i, k);
                outputStream.flush();
                outputStream.close();
                InputStream inputstream = connection.getInputStream();
                if(HttpClientSocket.isDebugSend(socket))
                    System.out.println((new StringBuffer("HTTP_DEBUG_SEND: ConnId = ")).append(HttpClientSocket.getConnectionId(socket)).append(" ").append("/SC/Exist").append(" getting response code  ").toString());
                int l = socket.getResponseCode(connection);
                if(HttpClientSocket.isDebugSend(socket))
                    System.out.println((new StringBuffer("HTTP_DEBUG_SEND: ConnId = ")).append(HttpClientSocket.getConnectionId(socket)).append(" ").append("/SC/Exist").append(" response code was ").append(l).toString());
                if(HttpClientSocket.isDebugThread(socket))
                {
                    String s = connection.getHeaderField("AgentId");
                    System.out.println((new StringBuffer("HTTP_DEBUG_THREAD: ")).append(Thread.currentThread().getName()).append(" received put response from agent ").append(s).append(", response status = ").append(l).toString());
                }
                // A 204 drains the response but advances neither the offset nor the sequence
                // number. The same chunk is posted again with the same SequenceNumber, and it is
                // not counted as a failure.
                if(l == 204)
                {
                    HttpClientSocket.drainStreamOf(socket, inputstream, connection.getContentLength(), false);
                    socket.onResponseRead(connection);
                } else
                {
                    // Any status other than 200 or 204 goes to the retry path.
                    if(l != 200)
                        throw new Exception((new StringBuffer("flush() received response code of ")).append(l).toString());
                    // Counts as a receive, so PingTask postpones its next ping.
                    HttpClientSocket.setLastReceiveTime(socket, System.currentTimeMillis());
                    int contentLength = connection.getContentLength();
                    HttpClientSocket.drainStreamOf(socket, inputstream, contentLength, false);
                    // Only a 200 moves on to the next chunk.
                    i += k;
                    if(HttpClientSocket.isDebugSend(socket))
                    {
                        // Lists headers from index 1 and stops at the first missing key or value.
                        int headerIndex = 1;
                        do
                        {
                            String s1 = connection.getHeaderField(headerIndex);
                            String s2 = connection.getHeaderFieldKey(headerIndex);
                            if(s1 == null || s2 == null)
                                break;
                            System.out.println((new StringBuffer("HTTP_DEBUG_SEND: ConnId = ")).append(HttpClientSocket.getConnectionId(socket)).append(" response headers were: ").append(s2).append(":").append(s1).toString());
                            headerIndex++;
                        } while(true);
                    }
                    sequenceNumber++;
                    socket.onResponseRead(connection);
                }
            }
            catch(Exception e)
            {
                if(HttpClientSocket.isDebugSend(socket))
                {
                    System.out.println((new StringBuffer("HTTP_DEBUG_SEND: ConnId = ")).append(HttpClientSocket.getConnectionId(socket)).append(" SEND ATTEMPT ").append(j + 1).append(" of ").append(HttpClientSocket.getRetryAttempts(socket)).append("  FAILED: ").append(e.getMessage()).toString());
                    e.printStackTrace();
                }
                try
                {
                    socket.closeConnection(connection);
                }
                catch(Exception ignored) { }
                // If the connect URL was cleared meanwhile, flush returns without error and the
                // remaining chunks are not sent.
                if(HttpClientSocket.getConnectUrl(socket) == null)
                    return;
                j++;
                // j counts failures within this flush call only. With 3 retry attempts, the third
                // failure throws.
                if(j == HttpClientSocket.getRetryAttempts(socket))
                {
                    if(HttpClientSocket.isDebugThread(socket))
                        System.out.println((new StringBuffer("HTTP_DEBUG_THREAD: ")).append(Thread.currentThread().getName()).append(" failed to send data : ").append(e).toString());
                    throw new IOException(e.getMessage());
                }
                try
                {
                    // Waits 500 ms before posting the same chunk again.
                    Thread.sleep(500L);
                }
                catch(Exception ignored) { }
            }
            catch(Error error)
            {
                // Errors close the connection and are rethrown without retry.
                try
                {
                    socket.closeConnection(connection);
                }
                catch(Exception ignored) { }
                throw error;
            }
    }

    public void write(int i)
        throws IOException
    {
        if(singleByte == null)
            singleByte = new byte[1];
        singleByte[0] = (byte)i;
        write(singleByte, 0, 1);
    }

    public void write(byte data[])
        throws IOException
    {
        write(data, 0, data.length);
    }

    public synchronized void write(byte data[], int i, int j)
        throws IOException
    {
        // Writes fail once the connect URL is null.
        if(HttpClientSocket.getConnectUrl(socket) == null)
            throw new IOException(prAccessor.getString("STR003"));
        // The buffer is created on first write, sized to the max post size.
        if(buffer == null)
            buffer = new ByteArrayOutputStream(HttpClientSocket.getMaxPostSize(socket));
        // A length of zero or less writes nothing.
        if(j > 0)
        {
            int k;
            for(int l = 0; l < j; l += k)
            {
                // Copies in slices no larger than the max post size and flushes only once the
                // buffer exceeds it. With 8192 as the max, writing 10000 bytes buffers 8192
                // without sending, then 1808 more, then flushes all 10000 as two chunks.
                k = Math.min(HttpClientSocket.getMaxPostSize(socket), j - l);
                buffer.write(data, i + l, k);
                if(buffer.size() > HttpClientSocket.getMaxPostSize(socket))
                    flush();
            }

        }
    }

    private final HttpClientSocket socket;
    private ByteArrayOutputStream buffer;
    private int sequenceNumber;
    private int chunkSize;
    private byte singleByte[];
    private URLConnection connection;
    private OutputStream outputStream;
}
