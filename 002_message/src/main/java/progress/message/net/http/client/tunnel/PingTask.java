package progress.message.net.http.client.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * Keeps the tunnel alive by posting a one-byte ping to the connect URL whenever nothing has been
 * received for pingInterval ms, and closes the socket once pings keep failing.
 */
final class PingTask implements Runnable
{
    private final HttpClientSocket socket;
    long pingInterval;


    PingTask(HttpClientSocket socket)
    {
        this.socket = socket;
        pingInterval = 30000L;
    }

    public void run()
    {
        String s = String.valueOf(HttpClientSocket.getConnectionId(socket));
        // Ping headers are built once per socket and reused. Content-Length is 1 to match the
        // single byte written below.
        if(HttpClientSocket.getSavedHeaders(socket) == null)
        {
            HttpClientSocket.setSavedHeaders(socket, (Hashtable)HttpClientSocket.getBaseHeaders(socket).clone());
            HttpClientSocket.getSavedHeaders(socket).put("Content-Length", "1");
            HttpClientSocket.getSavedHeaders(socket).put("SONIC_CLIENT_PING", s);
        }
        long l = pingInterval;
        int i = 0;
        URLConnection urlconnection = null;
        while(true)
        {
            try
            {
                // An interrupt only cuts the sleep short. The loop ends only when the connect URL
                // is null or the socket is closed.
                Thread.sleep(l);
            }
            catch(InterruptedException ignored) { }
            if(HttpClientSocket.getConnectUrl(socket) == null || HttpClientSocket.isClosed(socket))
                break;
            long l1 = System.currentTimeMillis() - HttpClientSocket.getLastReceiveTime(socket);
            // Recent traffic postpones the ping. With a 30000 ms interval and the last receive
            // 12000 ms ago, it sleeps 18000 ms and checks again.
            if(l1 < pingInterval)
            {
                l = pingInterval - l1;
            } else
            {
                l = pingInterval;
                try
                {
                    urlconnection = socket.openConnection(HttpClientSocket.getConnectUrl(socket), HttpClientSocket.getSavedHeaders(socket));
                    OutputStream outputstream = urlconnection.getOutputStream();
                    outputstream.write(1);
                    outputstream.flush();
                    outputstream.close();
                    InputStream inputstream = urlconnection.getInputStream();
                    int j = socket.getResponseCode(urlconnection);
                    if(HttpClientSocket.isDebugThread(socket))
                    {
                        String s1 = urlconnection.getHeaderField("AgentId");
                        System.out.println((new StringBuffer("HTTP_DEBUG_THREAD: ")).append(Thread.currentThread().getName()).append(" ping response from agent ").append(s1).append(", response status = ").append(j).append(j == 200 ? "" : " , exiting ...").toString());
                    }
                    // A status other than 200 is thrown as an IOException so it takes the retry
                    // path below.
                    if(j != 200)
                        throw new IOException((new StringBuffer(String.valueOf(String.valueOf(Thread.currentThread())))).append(" exiting, status = ").append(j).toString());
                    // A successful ping resets the consecutive failure count.
                    i = 0;
                    HttpClientSocket.drainStreamOf(socket, inputstream, urlconnection.getContentLength(), true);
                    socket.onResponseRead(urlconnection);
                }
                catch(IOException ioexception)
                {
                    try
                    {
                        socket.closeConnection(urlconnection);
                    }
                    catch(IOException ignored) { }
                    i++;
                    // Retries after 1 s. With 3 retry attempts, failures 1 to 3 retry and the
                    // fourth consecutive failure closes the socket.
                    if(i <= HttpClientSocket.getRetryAttempts(socket))
                    {
                        l = 1000L;
                        continue;
                    }
                    if(HttpClientSocket.isDebugConnect(socket) || HttpClientSocket.isDebugThread(socket))
                        System.out.println((new StringBuffer("HTTP_DEBUG_THREAD: ")).append(Thread.currentThread().getName()).append(" exiting ... failed to ping the broker: ").append(ioexception).toString());
                    try
                    {
                        socket.close();
                    }
                    catch(IOException ignored) { }
                    return;
                }
                catch(Exception exception)
                {
                    // Failures other than IOException close the socket at once, without retry.
                    if(HttpClientSocket.isDebugConnect(socket) || HttpClientSocket.isDebugThread(socket))
                        System.out.println((new StringBuffer("HTTP_DEBUG_THREAD: ")).append(Thread.currentThread().getName()).append(" exiting ... failed to ping the broker: ").append(exception).toString());
                    try
                    {
                        socket.closeConnection(urlconnection);
                    }
                    catch(IOException ignored) { }
                    try
                    {
                        socket.close();
                    }
                    catch(IOException ignored) { }
                    return;
                }
            }
        }
        try
        {
            // Only the last opened connection is closed here.
            if(urlconnection == null)
                return;
            socket.closeConnection(urlconnection);
        }
        catch(Exception ignored) { }
    }
}
