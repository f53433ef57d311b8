/*
 * Tunnels a socket's byte stream over repeated HTTP POST requests to an agent. The constructor
 * reads settings from a Hashtable or Applet parameter source, builds the /SC/New URL and calls
 * connectTunnel. connectTunnel posts one byte, takes a connection id from the reply, derives the
 * ReqData, Exist and Close URLs, creates the send and receive streams, and starts the daemon
 * requester thread (run) and a pinger thread. run keeps posting to ReqData and queues each 200
 * reply body into receiveBuffer; close posts to the Close URL, sets closed and releases the
 * receive stream. Helper classes reach the shared fields (closed, lastReceiveTime, header tables)
 * through the static accessors, and every connection opened by any instance passes through one
 * static lock.
 */
package progress.message.net.http.client.tunnel;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements Runnable because the instance itself is the body of the requester thread that
 * connectTunnel starts.
 */
public class HttpClientSocket extends Socket implements Runnable {

  /**
   * These paths are resolved against connectUrl, so every request keeps the handshake's scheme,
   * host and port and changes only the path.
   */
  public static final String NEW_CONNECTION_URI = "/SC/New";
  public static final String EXISTIN_CONNECTION_URI = "/SC/Exist";
  public static final String CLOSE_CONNECTION_URI = "/SC/Close";
  public static final String REQUEST_DATA_URI = "/SC/ReqData";

  /**
   * Used by connectTunnel, openConnection and run as the number of tries per operation;
   * HTTP_RETRY_ATTEMPTS overrides the default of 3.
   */
  private int retryAttempts = 3;
  /**
   * Not used for reading here; it reaches the send side through getMaxPostSize. HTTP_REQUEST_SIZE
   * overrides it.
   */
  private int requestSize = 65536;
  private boolean allowInteraction = true;
  private boolean mapHostToIp = true;
  private boolean debugRead = false;
  private boolean debugSend = false;
  private boolean debugConnect = false;
  private boolean debugThread = false;

  /**
   * Only a Hashtable or an Applet yields values in getParameter; null or any other object makes
   * every parameter absent, so all defaults apply.
   */
  private Object parameters = null;

  /**
   * Non-null only from construction until close. Setting it to null ends the requester loop, makes
   * getPort return -1 and makes a second close return at once. It is volatile because the
   * requester thread reads it.
   */
  private volatile URL connectUrl = null;
  private URL requestDataUrl = null;
  private URL existUrl = null;
  private URL closeUrl = null;

  private TunnelInputStream receiveBuffer = null;
  private OutputStream sendStream = null;
  /**
   * Stays -1 until the handshake reply supplies the id; after that it is sent as the ConnectionId
   * header on every request.
   */
  private int connectionId = -1;
  private Thread requester = null;
  /**
   * Set by closeRemote before the Close request and read from other threads by the requester loop
   * and isBlockingRead, hence volatile.
   */
  private volatile boolean closed = false;

  public static final String PING_REQUEST_HDR = "SONIC_CLIENT_PING";
  private Thread pinger = null;

  /**
   * Static, so openConnection calls from all instances in the JVM run one at a time.
   */
  private static Object lock = new Object();

  /**
   * Caps each read buffer: a 20000-byte body is read in pieces of at most 8192, 8192 and 3616
   * bytes.
   */
  private static final int READ_CHUNK_SIZE = 8192;

  /**
   * Written by run in milliseconds on each 200 reply; the helper classes read it through
   * getLastReceiveTime.
   */
  private long lastReceiveTime = 0;

  /**
   * The constructor's headers without Content-Length; closeRemote and run clone it as the template
   * for their own requests.
   */
  private Hashtable baseHeaders = null;
  private Hashtable savedHeaders = null;
  private Hashtable cachedHeaders = null;
  /**
   * Built lazily on the requester thread and then reused unchanged, apart from the debug
   * SequenceNumber, for every ReqData request.
   */
  private Hashtable requestHeaders = null;

 /**
  * Default constructor
  */
  public HttpClientSocket() {
  }

  /**
   * Numeric parameters go through Integer.parseInt, so a non-numeric HTTP_REQUEST_SIZE,
   * HTTP_RETRY_ATTEMPTS or HTTP_CUSTOM_HEADER_COUNT throws NumberFormatException from here.
   * Boolean parameters are true only for "true" in any case; any other text gives false, not the
   * default. The constructor returns only after a successful handshake, with both threads already
   * running.
   */
  public HttpClientSocket(String serverName, int serverPort, Object parameters)
      throws UnknownHostException, IOException {
    this.parameters = parameters;
    // get the HTTP_REQUEST_SIZE parameter
    String requestSizeStr = getParameter("HTTP_REQUEST_SIZE");
    if (requestSizeStr != null) {
      requestSize = Integer.parseInt(requestSizeStr);
    }
    // get the HTTP_RETRY_ATTEMPTS parameter
    String retryAttemptsStr = getParameter("HTTP_RETRY_ATTEMPTS");
    if (retryAttemptsStr != null) {
      retryAttempts = Integer.parseInt(retryAttemptsStr);
    }
    // get the HTTP_DEBUG_READ parameter
    String debugReadParam = getParameter("HTTP_DEBUG_READ");
    if (debugReadParam != null) {
      debugRead = Boolean.valueOf(debugReadParam).booleanValue();
    }
    // get the HTTP_DEBUG_CONNECT parameter
    String debugConnectParam = getParameter("HTTP_DEBUG_CONNECT");
    if (debugConnectParam != null) {
      debugConnect = Boolean.valueOf(debugConnectParam).booleanValue();
    }
    // get the HTTP_DEBUG_SEND parameter
    String debugSendParam = getParameter("HTTP_DEBUG_SEND");
    if (debugSendParam != null) {
      debugSend = Boolean.valueOf(debugSendParam).booleanValue();
    }
    // get the HTTP_ALLOW_INTERACTION parameter
    String allowInteractionParam = getParameter("HTTP_ALLOW_INTERACTION");
    if (allowInteractionParam != null) {
      allowInteraction = Boolean.valueOf(allowInteractionParam).booleanValue();
    }
    // get the HTTP_MAP_HOST_TO_IP parameter
    String mapHostToIpParam = getParameter("HTTP_MAP_HOST_TO_IP");
    if (mapHostToIpParam != null) {
      mapHostToIp = Boolean.valueOf(mapHostToIpParam).booleanValue();
    }

    // Connection defaults to keep-alive and Content-type to application/octet-stream unless the
    // matching parameters override them.
    Hashtable headers = new Hashtable();
    // get the HTTP_CONNECTION_HEADER parameter
    headers.put("Connection", getParameterOrDefault("HTTP_CONNECTION_HEADER", "keep-alive"));
    // get the HTTP_CONTENT_TYPE_HEADER parameter
    headers.put("Content-type", getParameterOrDefault("HTTP_CONTENT_TYPE_HEADER", "application/octet-stream"));

    // get additional HTTP headers parameters
    String numCustomHeadersStr = getParameterOrDefault("HTTP_CUSTOM_HEADER_COUNT", "0");
    // Custom headers are numbered from 1. A count of 2 reads HTTP_CUSTOM_HEADER_1 with
    // HTTP_CUSTOM_HEADER_VALUE_1, then the same pair for 2. A pair with either part missing is
    // skipped, and a custom header with a default's name replaces that default.
    int numCustomHeaders = Integer.parseInt(numCustomHeadersStr);
    String header = null;
    String value = null;
    for (int i = 0; i < numCustomHeaders; i++) {
      header = getParameter("HTTP_CUSTOM_HEADER_" + (i+1));
      value = getParameter("HTTP_CUSTOM_HEADER_VALUE_" + (i+1));
      if (header != null && value != null) {
        headers.put(header, value);
      }
    }

    // The non-short-circuit | on booleans gives the same result as ||.
    if (debugRead | debugSend | debugConnect) {
      System.out.println("HTTP_DEBUG: Creating HttpClientSocket  Protocol is " + getProtocol());
    }


    // get the connection URL
    if (mapHostToIp) {
      // The name is resolved once here, so all tunnel URLs carry the numeric address; an unknown
      // host throws UnknownHostException before any request is made.
      InetAddress serverIp = InetAddress.getByName(serverName);
      this.connectUrl = createUrl(getProtocol(), serverIp.getHostAddress(), serverPort, NEW_CONNECTION_URI);
    } else {
      this.connectUrl = createUrl(getProtocol(), serverName, serverPort, NEW_CONNECTION_URI);
    }

    // The copy is taken before connectTunnel adds Content-Length, so the base set never carries it.
    // closeRemote and run add their own.
    baseHeaders = (Hashtable) headers.clone();
    
    // Must follow the assignment of this.connectUrl, because connectTunnel refuses to run while
    // that field is null.
    connectTunnel(this.connectUrl, headers);
  }

  public HttpClientSocket(InetAddress agentAddress, int serverPort, Object parameters)
      throws IOException {
    // Turns the address into a host name; the main constructor maps it back to an IP when
    // HTTP_MAP_HOST_TO_IP is true.
    this(agentAddress.getHostName(), serverPort, parameters);
  }

  /**
   * Reads and discards the rest of a reply body; a null stream is ignored. With contentLength
   * above zero it first reads that many bytes or stops at end of stream. Then, only if bytes are
   * available without blocking, it reads single bytes until end of stream or until it has consumed
   * a CR LF CR LF sequence.
   */
  private void drainStream(InputStream in, int contentLength, boolean closeStream)
      throws IOException {
    
    if (in == null) {
      return;
    }

    // drain until end of input stream or until contentLength is reached
    int c = 0;
    byte byteArr[] = null;
    // if the content length is set then drain until contentLength bytes
    // have been read. Note that if contentLength is zero then this code
    // is skipped.
    if ( contentLength > 0 ) {
      byteArr = new byte[Math.min(contentLength, READ_CHUNK_SIZE)];
      int remaining = contentLength;
      int bytesRead = 0;
      // With contentLength 10000 this reads up to 8192 bytes, then up to 1808; a read of -1 ends
      // the loop early with remaining still positive.
      while (remaining > 0 && (bytesRead = in.read(byteArr, 0, Math.min(byteArr.length, remaining))) >= 0) {
        remaining -= bytesRead;
      }
    }
   // if content length is not set then try to drain until the end
   if ( in.available() > 0 )
     while ( ((c=in.read()) >= 0 ) && ( c != '\r' || in.read() != '\n' || in.read() != '\r' || in.read() != '\n'));

    // run passes false and leaves its stream open; connectTunnel and the 204 branch of run pass
    // true.
    if ( closeStream )
      in.close();
  }

  /**
   * Synchronized and guarded by connectUrl, so only the first call sends the Close request.
   * connectUrl is cleared in the finally block even when closeRemote throws, so a failed close is
   * not attempted again.
   */
  public synchronized void close() throws IOException {
    if (connectUrl == null) {
      return;
    }
    try {
      closeRemote();
    } catch (IOException ioe) {
      throw ioe;
    } finally {
      connectUrl = null;
    }
  }

  /**
   * Puts an end marker into receiveBuffer. It is called on every exit path of the requester thread
   * and by closeRemote, so threads waiting on receiveBuffer are woken.
   */
  void releaseStream(){
    receiveBuffer.addEndMarker();
  }
  
  /**
   * Performs the handshake: one posted byte, a required 200 reply and a connection id taken from
   * it. Only after success are the other URLs, both streams and both threads created, so a failed
   * handshake leaves them null.
   */
  protected void connectTunnel(URL connectUrl, Hashtable headers) throws IOException {
    // check if socket was previously connected
    if (this.connectUrl == null) {
      // Fails with IllegalStateException while this.connectUrl is null, for example after close.
      throw new IllegalStateException(prAccessor.getString("STR004"));
    }

    URLConnection connection = null;
    int attempt = 0;
    // This matches the single byte written below.
    headers.put("Content-Length", "1");
    // Each IOException closes the failed connection and tries again, up to retryAttempts tries;
    // with 3, the third failure is rethrown. The headers map passed in is changed in place by the
    // Content-Length put above.
    do {
      attempt++;
      try {
        connection = openConnection(this.connectUrl, headers);
        if (debugConnect) {
          System.out.println("HTTP_DEBUG_CONNECT: In connect(), connection is of type: " + connection.getClass());
        }
        OutputStream out = connection.getOutputStream();
        out.write(1);
        out.flush();
        out.close();
        InputStream in = connection.getInputStream();
        // 200 is the only accepted status; any other becomes an IOException and counts as a failed
        // try.
        int responseCode = getResponseCode(connection);
        if (responseCode != HttpURLConnection.HTTP_OK) {
          throw new IOException(prAccessor.getString("STR001"));
        }
        // print received headers
        if (debugConnect) {
          String headerValue = null;
          String headerKey = null;
          int index = 0;
          for ( ; ; ) {
            headerValue = connection.getHeaderField(index);
            headerKey = connection.getHeaderFieldKey(index);
            if ( headerValue == null && headerKey == null)  {
              break;
            }
            System.out.println("HTTP_DEBUG_CONNECT: response headers were: " + headerKey + ":" + headerValue);
            index++;
          }
        }
        // There are two reply formats. An HttpURLConnection carries the id in the ConnectionId
        // header, and its body is drained; a missing or non-numeric header makes parseInt throw,
        // and that is not retried. The else branch, reachable only when a subclass overrides
        // getResponseCode, reads the id as the first four body bytes, big-endian.
        if (connection instanceof HttpURLConnection) {
          String connectionIdStr = connection.getHeaderField("ConnectionId");
          this.connectionId = Integer.parseInt(connectionIdStr);
          drainStream(in, connection.getContentLength(), true);
        } else {
          connection.getContentLength();
          byte[] connIdArr = new byte[4];
          in.read(connIdArr);
          // Only the top byte keeps its sign; the others are masked with 0xff. Bytes 00 00 01 80
          // give 1*256 + 128 = 384, not a negative value.
          this.connectionId = (connIdArr[0] << 24) | ((connIdArr[1] & 0xff) << 16) | ((connIdArr[2] & 0xff) << 8) | (connIdArr[3] & 0xff);
        }
        if (debugConnect) {
          System.out.println("HTTP_DEBUG_CONNECT: In connect(), connection id = " + this.connectionId);
        }
        if (debugThread) {
          String agentId = connection.getHeaderField("AgentId");
          System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread().getName() + " received CONNECT response from agent " + agentId + ", connection id = " + this.connectionId);
        }

        break;
      } catch (NumberFormatException nfe) {
        if (debugConnect) {
          nfe.printStackTrace();
        }
        throw new IOException(prAccessor.getString("STR001"));
      } catch (IOException ioe) {
        closeConnection(connection);
        if (attempt == retryAttempts) {
          if (debugThread || debugConnect) { System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread() + " exiting ... failed to connect to the broker: " + ioe);
            ioe.printStackTrace();
          }
          throw ioe;
        }
      }
    } while (attempt < retryAttempts);

    // create the URLs for future sends and receives and start the receive thread
    this.requestDataUrl = createUrl(this.connectUrl, REQUEST_DATA_URI);
    this.existUrl = createUrl(this.connectUrl, EXISTIN_CONNECTION_URI);
    this.closeUrl = createUrl(this.connectUrl, CLOSE_CONNECTION_URI);
    // The streams exist before the requester starts, because run enqueues into receiveBuffer and
    // calls releaseStream on it.
    this.sendStream = new PostOutputStream(this, this.connectionId);
    this.receiveBuffer = new TunnelInputStream(this);
    this.requester = new Thread(this);
    this.requester.setName("HttpClientSocket$Requester" + this.connectionId);
    this.requester.setDaemon(true);
    this.requester.start();
    // The pinger is already running when it gets its name.
    this.pinger = startPinger();
    this.pinger.setName("HttpClientSocket$Pinger" + this.connectionId);
  }

  /**
   * A connection that was never opened is null, and getInputStream throws again for a failed
   * request; neither has a stream to close.
   */
  protected void closeConnection(URLConnection connection) throws IOException {
    if (connection == null) {
      return;
    }
    InputStream in = null;
    try {
      in = connection.getInputStream();
    } catch (IOException ioe) {
      // the failed request's own error, already met by the caller: no stream to close
    }
    if (in != null) {
      in.close();
    }
  }

  /**
   * Sends the Close request, then shuts the local streams. closed is set first, so the requester
   * loop stops at its next check and isBlockingRead turns false. Any failure of the Close request
   * is swallowed, so the local release below always runs.
   */
  private void closeRemote() throws IOException {
    if (debugConnect || debugThread) {
      System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread() + " closing socket, connection id = " + this.connectionId);
    }
    closed = true;

    URLConnection connection = null;
    try {
      // A clone of baseHeaders with the connection id added, Connection: close overriding the
      // configured value, and Content-Length 1 for the single posted byte.
      Hashtable headers = (Hashtable)baseHeaders.clone();
      headers.put("ConnectionId", String.valueOf(this.connectionId));
      headers.put("Connection", "close");
      headers.put("Content-Length", "1");
      connection = openConnection(this.closeUrl, headers);
      OutputStream out = connection.getOutputStream();
      out.write(1);
      out.flush();
      out.close();
      InputStream in = connection.getInputStream();
      // The status is read but not checked; any reply counts as a completed close.
      getResponseCode(connection);
      if (debugThread) {
        String agentId = connection.getHeaderField("AgentId");
        System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread().getName() + " received CLOSE response from agent " + agentId + ", connection id = " + this.connectionId);
      }
      in.close();
    } catch ( Exception e ) {
    } finally {
      try {
        closeConnection(connection);
      } catch (Exception e) {
      }
    }

    // Runs whether or not the Close request succeeded.
    releaseStream();
    receiveBuffer.close();
    sendStream.close();
  }

  /**
   * Leaves the connection unconnected; the request is sent when the caller first asks for its
   * streams.
   */
  protected URLConnection openConnection(URL url, Hashtable customHeaders) throws IOException {
    return openConnection(url, customHeaders, false);
  }

  /**
   * Opens a URLConnection, copies the given headers onto it, enables input and output, disables
   * caching and optionally connects. With customHeaders null, only a ConnectionId header is set.
   * Opening is retried up to retryAttempts times inside the static lock, so a slow open delays
   * every other instance.
   */
  protected URLConnection openConnection(URL url, Hashtable customHeaders, boolean connect) throws IOException {
    if (url == null) {
      // A null URL fails at once with IOException, for example closeUrl before the handshake has
      // finished.
      throw new IOException(prAccessor.getString("STR003"));
    }
    URLConnection connection = null;
    if (debugRead | debugSend | debugConnect) {
      System.out.println("HTTP_DEBUG: Opening " + url + " connection to host = " + url.getHost() + " (" + InetAddress.getByName(url.getHost()) + ")");
    }

    int attempt = 0;
    synchronized (lock) {
      do {
        attempt++;
        try {
          connection = url.openConnection();
          if (debugRead | debugSend | debugConnect) {
            System.out.println("HTTP_DEBUG: Creating a URL connection of " + connection.getClass());
          }
          if (customHeaders != null) {
            Enumeration keys = customHeaders.keys();
            while (keys.hasMoreElements()) {
              String key = (String)keys.nextElement();
              if (debugRead | debugSend | debugConnect) {
                System.out.println("HTTP_DEBUG: Setting custom header:: " + key + ": " + (String)customHeaders.get(key));
              }
              connection.setRequestProperty(key, (String)customHeaders.get(key));
            }
          } else {
            connection.setRequestProperty("ConnectionId", String.valueOf(this.connectionId));
          }
          connection.setDoInput(true);
          connection.setDoOutput(true);
          connection.setAllowUserInteraction(allowInteraction);
          connection.setUseCaches(false);
          if (connect) {
            connection.connect();
          }
          break;
        } catch (IOException ioe) {
          if (attempt == retryAttempts) {
            throw ioe;
          }
        }
      } while (attempt < retryAttempts);
    }

    return connection;
  }

  /**
   * Overridable hook; run takes the body length from it, where -1 means the length is unknown.
   */
  protected int getContentLength(URLConnection c) throws IOException{
    return c.getContentLength();
  }
  
  /**
   * Returns the host's numeric address, or the host name unchanged if it cannot be resolved.
   */
  private String resolveAddress(String host) throws IOException {
    InetAddress[] addresses = null;
    try {
      addresses = InetAddress.getAllByName(host);
    } catch (UnknownHostException uhe) {
      return host;
    }
    for (int i=0; i<addresses.length; i++) {
      addresses[i].getHostAddress();
    }
    return InetAddress.getByName(host).getHostAddress();
  }

  /**
   * Resolves the host of connectUrl on every call; returns null when the name does not resolve.
   */
  public InetAddress getInetAddress() {
    try {
      return InetAddress.getByName(this.connectUrl.getHost());
    } catch (UnknownHostException uhe) {
      return null;
    }
  }

  /**
   * Both streams are null until connectTunnel has finished, and stay the same objects afterwards.
   */
  public InputStream getInputStream() {
    return receiveBuffer;
  }

  public OutputStream getOutputStream() {
    return sendStream;
  }

  /**
   * Returns -1 once the socket is closed.
   */
  public int getPort() {
    if (connectUrl == null) {
      return -1;
    }
    return connectUrl.getPort();
  }

  /**
   * Hashtable values are cast to String, so a non-String value throws ClassCastException; an
   * Applet answers through its own getParameter.
   */
  private String getParameter(String paramName) {
    if (this.parameters == null) {
      return null;
    } else if (this.parameters instanceof Hashtable) {
      return (String) ((Hashtable)this.parameters).get(paramName);
    } else if (this.parameters instanceof Applet) {
      return ((Applet)this.parameters).getParameter(paramName);
    } else {
      return null;
    }
  }

  private String getParameterOrDefault(String paramName, String defaultValue) {
    String tmp = getParameter(paramName);
    if (tmp == null) {
      return defaultValue;
    }
    return tmp;
  }

  /**
   * Called from the constructor for every URL, so overriding it changes the scheme of all tunnel
   * requests.
   */
  protected String getProtocol() {
    return "http";
  }

  /**
   * Casts to HttpURLConnection, so any other connection type throws ClassCastException unless a
   * subclass overrides this.
   */
  protected int getResponseCode(URLConnection connection) throws IOException {
    return ((HttpURLConnection) connection).getResponseCode();
  }

  /**
   * Needs the requester thread, which exists only after a successful handshake.
   */
  boolean isRequesterAlive() {
    return this.requester.isAlive();
  }

  /**
   * Reads block while the socket is open. Once it is closed an empty queue means end of stream.
   */
  boolean isBlockingRead() {
    return !closed;
  }

  // Field access for PostOutputStream, PingTask and TunnelInputStream.

  static URL getConnectUrl(HttpClientSocket s) {
    return s.connectUrl;
  }

  static URL getExistUrl(HttpClientSocket s) {
    return s.existUrl;
  }

  static int getConnectionId(HttpClientSocket s) {
    return s.connectionId;
  }

  static int getRetryAttempts(HttpClientSocket s) {
    return s.retryAttempts;
  }

  static int getMaxPostSize(HttpClientSocket s) {
    return s.requestSize;
  }

  static boolean isDebugSend(HttpClientSocket s) {
    return s.debugSend;
  }

  static boolean isDebugThread(HttpClientSocket s) {
    return s.debugThread;
  }

  static boolean isDebugConnect(HttpClientSocket s) {
    return s.debugConnect;
  }

  static boolean isClosed(HttpClientSocket s) {
    return s.closed;
  }

  static long getLastReceiveTime(HttpClientSocket s) {
    return s.lastReceiveTime;
  }

  static void setLastReceiveTime(HttpClientSocket s, long time) {
    s.lastReceiveTime = time;
  }

  static Hashtable getBaseHeaders(HttpClientSocket s) {
    return s.baseHeaders;
  }

  static Hashtable getCachedHeaders(HttpClientSocket s) {
    return s.cachedHeaders;
  }

  static void setCachedHeaders(HttpClientSocket s, Hashtable headers) {
    s.cachedHeaders = headers;
  }

  static Hashtable getSavedHeaders(HttpClientSocket s) {
    return s.savedHeaders;
  }

  static void setSavedHeaders(HttpClientSocket s, Hashtable headers) {
    s.savedHeaders = headers;
  }

  /**
   * Lets the helper classes in the package run the private drainStream against this socket.
   */
  static void drainStreamOf(HttpClientSocket s, InputStream in, int contentLength, boolean closeStream)
      throws IOException {
    s.drainStream(in, contentLength, closeStream);
  }

  /**
   * Empty hook; run calls it after each 204 or 200 reply has been drained.
   */
  protected void onResponseRead(URLConnection connection) throws IOException {
    
  }
  
  /**
   * Overridable URL factories; the constructor and connectTunnel build every tunnel URL through
   * them.
   */
  protected URL createUrl(String protocol, String host, int port, String file)  throws MalformedURLException {
    return new URL(protocol, host, port, file);
  }
  
  protected URL createUrl(URL url, String file)  throws MalformedURLException {
    return new URL(url, file);
  }

  /**
   * Posts one byte to ReqData on each iteration and handles the reply. 204 means no data, 200
   * carries data to enqueue, and any other status ends the thread. Each exit path releases the
   * receive stream.
   */
  public void run() {
    int sequenceNumber = 0;
    int retries = 0;
    URLConnection connection = null;
    if (debugRead) {
      System.out.println("HTTP_DEBUG_READ: HttpClientSocket requester thread starting");
    }

    // Base headers plus ConnectionId, and Content-Length 1 for the single byte posted each time.
    if (requestHeaders == null) {
      requestHeaders = (Hashtable)baseHeaders.clone();
      requestHeaders.put("ConnectionId", String.valueOf(this.connectionId));
      requestHeaders.put("Content-Length", "1");
    }

    // Checked only between requests, so a request already in progress finishes before the thread
    // sees close.
    loop: while (connectUrl != null && !closed) {
      if (debugThread) {
        // SequenceNumber is sent only in thread-debug mode and numbers the requests from 1.
        requestHeaders.put("SequenceNumber", String.valueOf(++sequenceNumber));
        System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread().getName() + " receiving data, sequence number " + sequenceNumber);
      }
      try {
        connection = openConnection(this.requestDataUrl, requestHeaders);
        if (debugRead) {
          System.out.println("HTTP_DEBUG_READ: In run(), connection class is of type: " + connection.getClass());
        }
        OutputStream out = connection.getOutputStream();
        out.write(1);
        out.flush();
        out.close();
        if (debugRead) {
          System.out.println("HTTP_DEBUG_READ: ConnId = " + this.connectionId + " posting " + REQUEST_DATA_URI + " request");
        }
        InputStream in = connection.getInputStream();
        int responseCode = getResponseCode(connection);
        int contentLength = 0;
        if (debugRead) {
          System.out.println("HTTP_DEBUG_READ: ConnId = " + this.connectionId + " response code to request POST was: " + responseCode);
          String headerValue = null;
          String headerKey = null;
          // Starts at 1 because index 0 of an HttpURLConnection is the status line, which has no
          // key; the loop stops at the first header with a missing key or value.
          int index = 1;
          for ( ; ; ) {
            headerValue = connection.getHeaderField(index);
            headerKey = connection.getHeaderFieldKey(index);
            if (headerValue == null || headerKey == null)  {
              break;
            }
            System.out.println("HTTP_DEBUG_READ: ConnId = " + this.connectionId + " response headers were: " + headerKey + ":" + headerValue);
            index++;
          }
        }
        // The body is drained and closed, and the loop posts the next request without sleeping.
        if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
          // no new data is available from the agent. Just wait.
          drainStream(in, connection.getContentLength(), true);
          onResponseRead(connection);
          continue loop;
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
          if (debugThread) {
            String agentId = connection.getHeaderField("AgentId");
            System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread() + " exiting ... response status = " + responseCode + " for sequence number " + sequenceNumber + " from agent " + agentId);
          }
          // Any status other than 200 or 204 ends the thread through the generic Exception
          // handler, without retry.
          throw new Exception("HttpClientSocket received response code of " + responseCode);
        }
        if (debugThread) {
          String agentId = connection.getHeaderField("AgentId");
          System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread().getName() + " received data for sequence number " + sequenceNumber + " from agent " + agentId);
        }
        this.lastReceiveTime = System.currentTimeMillis();

        // retries counts consecutive failures, so it resets only on a 200 reply.
        retries = 0;
        contentLength = getContentLength(connection);
        // -1 means the reply had no Content-Length; that also ends the thread.
        if (contentLength < 0) {
          throw new Exception("HttpClientSocket received content length of " + contentLength);
        }
        // A zero length gives an empty buffer and skips the read below; a length of 5000 gives a
        // 5000-byte buffer filled by one or more reads.
        byte byteArr[] = new byte[Math.min(contentLength, READ_CHUNK_SIZE)];
        ByteArrayOutputStream received = new ByteArrayOutputStream(byteArr.length);
        int totalBytesRead = 0;
        int bytesRead = 0;
        int remaining = contentLength;
        if ( debugRead )
          System.out.println("HTTP_DEBUG_READ : ConnId = " + this.connectionId + " getdata response contentLength = " + contentLength);
        // if Content-Length is zero bytes then there's nothing to read
        if ( contentLength != 0 ) {
          // Ends when contentLength bytes have arrived or at end of stream; a short body is
          // enqueued with whatever did arrive.
          while ((bytesRead = in.read(byteArr, 0, Math.min(byteArr.length, remaining))) >= 0) {
            if ( bytesRead > 0 ) {
              received.write(byteArr, 0, bytesRead);
              totalBytesRead += bytesRead;
              remaining -= bytesRead;
            }
            if ( debugRead )
              System.out.println("HTTP_DEBUG_READ: ConnId = " + this.connectionId + " read " + totalBytesRead + " of " + contentLength + " from response input stream");
            
            if( remaining <= 0)
              break;
          }
          // Each reply becomes one array in the queue; an empty reply is not queued.
          if ( totalBytesRead > 0 ) {
            receiveBuffer.enqueue(received.toByteArray());
          }
        }
          
        // drain until end of input stream
        drainStream(in, 0, false);
        onResponseRead(connection);
      } catch ( FileNotFoundException fnf ) {
        // if the HTTP server handling the Requester thread returns HTTP error 404
        // then wake up threads waiting on 'receiveBuffer' and stop.
        if ( debugRead ) {
          System.out.println("HTTP_DEBUG_READ: ConnId = " + this.connectionId + " Requester thread received Exception: " + fnf.getMessage());
          fnf.printStackTrace(System.out);
        }
        // This handler comes before the IOException one because FileNotFoundException is an
        // IOException; a 404 therefore stops the thread at once instead of being retried.
        try {
          releaseStream();
          closeConnection(connection);
        } catch ( IOException ioe ) {}
        return;
      } catch (IOException ioe) {
        try {
          closeConnection(connection);
        } catch (Exception e) {
        }
        // With retryAttempts 3, the first three consecutive failures each wait one second and
        // retry; the fourth releases the stream and ends the thread.
        retries++;
        if (retries <= retryAttempts) {
          try {
            // wait at least 1 second before retrying to prevent the client
            // from bombarding the server with retries
            Thread.sleep(1000);
          } catch (Exception e) {
          }
        } else {
          if (debugConnect || debugThread) {
            System.out.println("HTTP_DEBUG_THREAD: " + Thread.currentThread().getName() + " exiting ... failed to retrieve data from the broker: " + ioe);
          }
          releaseStream();
          return;
        }
      } catch (Exception e) {
        if (debugRead) {
          System.out.println("HTTP_DEBUG_READ: ConnId = " + this.connectionId + " Requester thread received Exception: " + e.getMessage());
          e.printStackTrace(System.out);
        }
        // handle other exceptions for more graceful close.
        try {
          releaseStream();
          closeConnection(connection);
        } catch ( IOException ioe ) {
        }
        return;
      } catch (Error e) {
        if (debugRead) {
          System.out.println("HTTP_DEBUG_READ: ConnId = " + this.connectionId + " Requester thread received Error: " + e.getClass());
        }
        // The Error is rethrown after the stream is released, so the thread dies with it.
        try {
          releaseStream();
          closeConnection(connection);
        } catch (IOException ioe) {
        }
        throw e;
      }
    }

    // Reached when close has cleared connectUrl or closeRemote has set closed.
    releaseStream();
    if (connection != null) {
      try {
        closeConnection(connection);
      } catch (IOException ioe) {
      }
    }

  }

 /**
   * Starts the daemon thread running the ping task.
   *
   * @return	Thread	started thread
   */
  private Thread startPinger() {
    // The ping task gets this socket and runs on a daemon thread, so it does not keep the JVM
    // alive.
    Thread t = new Thread(new PingTask(this));
    t.setDaemon(true);
    t.start();
    return t;
  }
}
