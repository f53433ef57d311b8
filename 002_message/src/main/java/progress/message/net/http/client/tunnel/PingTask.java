/*
 * Keeps an HTTP tunnel alive by posting a one-byte ping to the socket's connect URL once no data
 * has arrived for a full ping interval. Each pass compares the clock with the socket's last
 * receive time, which other senders update, so recent traffic postpones the ping rather than
 * adding one. The ping headers are built once and stored on the socket. Repeated I/O failures
 * beyond the socket's retry count, or any other exception, close the whole socket and end the
 * thread; a closed socket or cleared connect URL ends it quietly.
 */
package progress.message.net.http.client.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Hashtable;

final class PingTask implements Runnable
{
    private final HttpClientSocket socket;
    /**
     * Milliseconds between pings on an idle tunnel; read on every pass, so a new value applies
     * from the next sleep.
     */
    long pingInterval;


    PingTask(HttpClientSocket socket)
    {
        this.socket = socket;
        pingInterval = 30000L;
    }

    public void run()
    {
        String connectionId = String.valueOf(HttpClientSocket.getConnectionId(socket));
        // The saved table is a clone of the base headers, so adding the ping fields leaves the
        // base table unchanged; it is built only when none is stored yet and is reused afterwards.
        if(HttpClientSocket.getSavedHeaders(socket) == null)
        {
            HttpClientSocket.setSavedHeaders(socket, (Hashtable)HttpClientSocket.getBaseHeaders(socket).clone());
            // A Content-Length of 1 matches the single byte written per ping.
            HttpClientSocket.getSavedHeaders(socket).put("Content-Length", "1");
            HttpClientSocket.getSavedHeaders(socket).put("SONIC_CLIENT_PING", connectionId);
        }
        long sleepTime = pingInterval;
        int failures = 0;
        URLConnection connection = null;
        while(true)
        {
            try
            {
                // An interrupt only ends the sleep early; the checks below still decide whether to
                // stop.
                Thread.sleep(sleepTime);
            }
            catch(InterruptedException ignored) { }
            if(HttpClientSocket.getConnectUrl(socket) == null || HttpClientSocket.isClosed(socket))
                break;
            long idleTime = System.currentTimeMillis() - HttpClientSocket.getLastReceiveTime(socket);
            // Example with a 30000 ms interval: data received 12000 ms ago gives a sleep of 18000
            // ms and no ping, so the next check falls when the link has been idle a full interval.
            if(idleTime < pingInterval)
            {
                sleepTime = pingInterval - idleTime;
            } else
            {
                sleepTime = pingInterval;
                try
                {
                    // Each ping opens its own connection, kept in the outer variable so the exit
                    // path can close the last one.
                    connection = socket.openConnection(HttpClientSocket.getConnectUrl(socket), HttpClientSocket.getSavedHeaders(socket));
                    OutputStream out = connection.getOutputStream();
                    out.write(1);
                    out.flush();
                    out.close();
                    InputStream in = connection.getInputStream();
                    int responseCode = socket.getResponseCode(connection);
                    if(HttpClientSocket.isDebugThread(socket))
                    {
                        String agentId = connection.getHeaderField("AgentId");
                        System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread().getName() + " ping response from agent " + agentId + ", response status = " + responseCode + (responseCode == HttpURLConnection.HTTP_OK ? "" : " , exiting ..."));
                    }
                    // Any status but 200 goes to the retry handling below as an IOException.
                    if(responseCode != HttpURLConnection.HTTP_OK)
                        throw new IOException(Thread.currentThread() + " exiting, status = " + responseCode);
                    // A successful ping resets the count, so only consecutive failures lead to
                    // closing.
                    failures = 0;
                    HttpClientSocket.drainStreamOf(socket, in, connection.getContentLength(), true);
                    socket.onResponseRead(connection);
                }
                catch(IOException ioe)
                {
                    try
                    {
                        socket.closeConnection(connection);
                    }
                    catch(IOException ignored) { }
                    failures++;
                    // With a retry count of 3, failures one to three each retry after 1000 ms and
                    // the fourth closes the socket; the idle check runs again first, so traffic
                    // received in the meantime skips the retry ping.
                    if(failures <= HttpClientSocket.getRetryAttempts(socket))
                    {
                        sleepTime = 1000L;
                        continue;
                    }
                    if(HttpClientSocket.isDebugConnect(socket) || HttpClientSocket.isDebugThread(socket))
                        System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread().getName() + " exiting ... failed to ping the broker: " + ioe);
                    try
                    {
                        socket.close();
                    }
                    catch(IOException ignored) { }
                    return;
                }
                catch(Exception e)
                {
                    // Non-I/O exceptions are not retried: the connection and the socket are closed
                    // at once.
                    if(HttpClientSocket.isDebugConnect(socket) || HttpClientSocket.isDebugThread(socket))
                        System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread().getName() + " exiting ... failed to ping the broker: " + e);
                    try
                    {
                        socket.closeConnection(connection);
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
            // Reached only when the loop breaks on a closed socket or cleared URL; the most recent
            // ping connection is closed if one was opened.
            if(connection == null)
                return;
            socket.closeConnection(connection);
        }
        catch(Exception ignored) { }
    }
}
