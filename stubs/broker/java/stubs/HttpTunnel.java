package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import progress.message.net.http.client.ProgressHttpSocket;
import progress.message.net.http.client.tunnel.HttpClientSocket;

/**
 * HTTP front end of the broker stand-in: the server side of the client's HTTP tunnel
 * (HttpClientSocket). Every request is a POST. /SC/New opens a tunnel and answers its id in the
 * ConnectionId header, or with the ping header is a ping; /SC/Exist carries client bytes in
 * SequenceNumber order; /SC/ReqData is held open until the broker has bytes for the client (200)
 * or a while has passed (204); /SC/Close ends the tunnel. Each tunnel becomes a socket that the
 * broker serves like a TCP one. It is served over http, or over https.
 */
public class HttpTunnel implements HttpHandler
{
  /** How long a /SC/ReqData request waits for the broker's bytes before a 204. */
  static final long HOLD = 5000;

  private final Broker broker;
  private final HttpServer server;
  /** String connection id -> Tunnel. */
  private final Hashtable tunnels = new Hashtable();
  private int nextId = 1;

  public HttpTunnel(Broker broker, int port) throws IOException
  {
    this(broker, port, false);
  }

  /**
   * With tls, the tunnel is served over https, with the key that the javax.net.ssl.keyStore and
   * keyStorePassword system properties give.
   */
  public HttpTunnel(Broker broker, int port, boolean tls) throws IOException
  {
    this.broker = broker;
    InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("localhost"), port);
    if (tls)
    {
      HttpsServer https = HttpsServer.create(address, 0);
      try
      {
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new IOException(e);
      }
      server = https;
    }
    else
      server = HttpServer.create(address, 0);
    server.createContext("/SC/", this);
    // Each request on its own thread, as /SC/ReqData requests are held open.
    server.setExecutor(new Executor() {
      public void execute(Runnable r)
      {
        Thread t = new Thread(r, "Broker http");
        t.setDaemon(true);
        t.start();
      }
    });
  }

  public void start()
  {
    server.start();
  }

  /** Stops listening and ends every tunnel. */
  public void stop()
  {
    server.stop(0);
    for (Enumeration e = ((Hashtable) tunnels.clone()).elements(); e.hasMoreElements(); )
      ((Tunnel) e.nextElement()).close();
  }

  public void handle(HttpExchange x) throws IOException
  {
    try
    {
      String path = x.getRequestURI().getPath();
      Headers h = x.getRequestHeaders();
      byte[] body = readAll(x.getRequestBody());
      String ping = h.getFirst(HttpClientSocket.PING_REQUEST_HDR);
      if (path.equals(HttpClientSocket.NEW_CONNECTION_URI) && ping == null)
      {
        Tunnel t;
        synchronized (this)
        {
          t = new Tunnel(String.valueOf(nextId++));
        }
        tunnels.put(t.id, t);
        broker.serve(new ProgressHttpSocket(t));
        x.getResponseHeaders().set("ConnectionId", t.id);
        x.sendResponseHeaders(200, -1);
        return;
      }
      Tunnel t = (Tunnel) tunnels.get(ping != null ? ping : String.valueOf(h.getFirst("ConnectionId")));
      if (t == null)
        x.sendResponseHeaders(404, -1);
      else if (path.equals(HttpClientSocket.NEW_CONNECTION_URI))
        x.sendResponseHeaders(200, -1);
      else if (path.equals(HttpClientSocket.EXISTIN_CONNECTION_URI))
      {
        boolean open = t.fromClient.accept(Integer.parseInt(h.getFirst("SequenceNumber")), body);
        x.sendResponseHeaders(open ? 200 : 404, -1);
      }
      else if (path.equals(HttpClientSocket.REQUEST_DATA_URI))
      {
        byte[] data = t.toClient.take(HOLD);
        if (data == null)
        {
          // The broker closed the tunnel and everything was sent: the client's reader ends.
          tunnels.remove(t.id);
          x.sendResponseHeaders(404, -1);
        }
        else if (data.length == 0)
          x.sendResponseHeaders(204, -1);
        else
        {
          x.sendResponseHeaders(200, data.length);
          x.getResponseBody().write(data);
        }
      }
      else if (path.equals(HttpClientSocket.CLOSE_CONNECTION_URI))
      {
        tunnels.remove(t.id);
        t.close();
        x.sendResponseHeaders(200, -1);
      }
      else
        x.sendResponseHeaders(404, -1);
    }
    finally
    {
      x.close();
    }
  }

  static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) > 0; )
      out.write(b, 0, n);
    return out.toByteArray();
  }

  /** One tunnel as a socket: the client's posted bytes are its input, its output goes to ReqData. */
  class Tunnel extends Socket
  {
    final String id;
    final Pipe fromClient = new Pipe();
    final Pipe toClient = new Pipe();
    private final InputStream in = new PipeInput(fromClient);

    /**
     * Tunnel is a Socket that never connects, so isConnected() stays false and getInetAddress()
     * gives null, unlike java.net.Socket on a TCP connection.
     */
    Tunnel(String id)
    {
      this.id = id;
    }

    public InputStream getInputStream()
    {
      return in;
    }

    public OutputStream getOutputStream()
    {
      return toClient;
    }

    /**
     * This close() does not call Socket.close(), so isClosed() stays false after it, unlike
     * java.net.Socket, where close() makes isClosed() true.
     */
    public void close()
    {
      fromClient.close();
      toClient.close();
    }
  }

  /** Bytes going one way through a tunnel: written by one side, taken by the other. */
  static class Pipe extends OutputStream
  {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int nextSequence;
    private boolean closed;

    public void write(int b) throws IOException
    {
      write(new byte[] {(byte) b}, 0, 1);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
      if (closed)
        throw new IOException("tunnel closed");
      pending.write(b, off, len);
      notifyAll();
    }

    /**
     * Takes a posted chunk once: a repeat of an accepted sequence number is dropped. False once
     * the pipe is closed.
     */
    synchronized boolean accept(int sequence, byte[] b) throws IOException
    {
      if (closed)
        return false;
      if (sequence == nextSequence)
      {
        write(b, 0, b.length);
        nextSequence++;
      }
      return true;
    }

    /**
     * Waits up to ms (0: without limit) for bytes and takes all that are pending: an empty array
     * when none came in time, null once the pipe is closed and empty.
     */
    synchronized byte[] take(long ms) throws IOException
    {
      long end = System.currentTimeMillis() + ms;
      try
      {
        while (pending.size() == 0 && !closed)
        {
          long left = end - System.currentTimeMillis();
          if (ms > 0 && left <= 0)
            return new byte[0];
          wait(ms > 0 ? left : 0);
        }
      }
      catch (InterruptedException e)
      {
        throw new IOException("interrupted");
      }
      if (pending.size() == 0)
        return null;
      byte[] b = pending.toByteArray();
      pending.reset();
      return b;
    }

    public synchronized void close()
    {
      closed = true;
      notifyAll();
    }
  }

  /** Reads a pipe as a stream, blocking until bytes come; end of stream once it is closed. */
  static class PipeInput extends InputStream
  {
    private final Pipe pipe;
    private byte[] chunk = new byte[0];
    private int pos;

    PipeInput(Pipe pipe)
    {
      this.pipe = pipe;
    }

    public int read() throws IOException
    {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    /**
     * When the current chunk is used up, a read with len 0 still waits for bytes, unlike
     * InputStream, which returns 0 at once when len is 0.
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
      if (pos == chunk.length)
      {
        byte[] next = pipe.take(0);
        if (next == null)
          return -1;
        chunk = next;
        pos = 0;
      }
      int n = Math.min(len, chunk.length - pos);
      System.arraycopy(chunk, pos, b, off, n);
      pos += n;
      return n;
    }
  }
}
