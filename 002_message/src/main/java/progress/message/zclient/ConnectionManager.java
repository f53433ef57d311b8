package progress.message.zclient;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;

/**
 * This class is used to manage multiple connections on a per JVM basis.  The
 * only Connection to register with the connection manager is the primary
 * tunnel-less Connection.  Tunneled connections will obtain a reference to this
 * connection, for delegating connect operations, and add themselves to be
 * automatically reconnected if the network connection is dropped.
 *
 * In order to reliably reconnect all Connections in the JVM, this class
 * maintains a timed thread that periodically checks the status of the
 * registered connections and reconnects ones which are no longer connected.
 * Connection managed by this class MUST be connected using one of the
 * ConnectionManager's connect methods.  This ensures that the connection can be
 * reestablished once the underlying network connection has been reestablished.
 */
public class ConnectionManager extends DebugThread
{
  /**
   * Null means the primary connection is not to be restored; reconnect passes skip it until
   * requestConnect sets it again.
   */
  private String[]   connectArgs        = null;
  private boolean    keepSessionAlive   = false;
  private boolean    requireSecure      = false;
  int[]              brokerIndexes      = null;
  ClientData         clientData         = null;

  /**
   * applicationId -> Tunneled Connection
   */
  private Hashtable  tunnelConnections   = new Hashtable();
  /**
   * applicationId -> Tunnel Ping Interval
   */
  private Hashtable  tunnelIntervals     = new Hashtable();
  private Hashtable  pendingTunnels      = new Hashtable();
  /**
   * Connection -> ConnectionListener
   */
  private Hashtable  connectionListeners = new Hashtable();
  private Connection brokerConnection    = null;
  /**
   * -1 means unset. A reconnect reapplies the interval only when it is above zero.
   */
  private long       pingInterval        = -1;
  private boolean    reconnecting        = false;
  /**
   * Sleep in ms before each reconnect pass. A reconnectTimeout of 0 means retry without end.
   */
  private long       reconnectInterval   = 30000;
  private long       reconnectTimeout    = 0;

  /**
   * Main connection class contructor.
   *
   * @param c is the Primary Connection object.
   */
  public ConnectionManager(Connection c)
  {
    super("ConnectionManager");
    brokerConnection = c;
    /*
     * Since we will be (re)establishing this connection and caring
     * about what exceptions are thrown, we don't want it to throw connect
     * errors.
     */
    brokerConnection.setDisableConnectException(true);
    brokerConnection.setFollowRedirect(true);
  }

  /**
   * Returns true if reconnect timout has been exceeded since last connection, false otherwise.
   * If reconnectTimeput is set to zero (the default), then return false as well.
   * @param lastConnectionAt the epoch time of the last connection
   * @return true if timeout exceeded, false otherwise
   */
  private boolean isReconnectTimedOut(long lastConnectionAt)
  {
    // Times out only after more than reconnectTimeout ms: with 60000, 60001 ms since the last good
    // pass gives true and exactly 60000 gives false.
    if (this.reconnectTimeout == 0) return false;

    if ((System.currentTimeMillis() - lastConnectionAt) > this.reconnectTimeout) {
      return true;
    }

    return false;
  }

  public long getReconnectInterval()
  {
    return reconnectInterval;
  }
  public long getReconnectTimeout()
  {
    return reconnectTimeout;
  }

  private void bindToBrokerConnection(Connection c)
  {
    c.copySettingsFrom(brokerConnection);
  }

  /**
   * Connects the primary Broker connection and uses the reconnect logic
   * offered by the ConnectionManager.  Tunneled connections which have been
   * previously connected will be able to reconnect once this connection has
   * been reestablished.  At the connect completion, the configured
   * ConnectionListener will be notified that the connection was established.
   *
   * @param obInstanceGroup the connect argument for the broker connection
   * @return whether the connection was established
   */
  public synchronized boolean requestConnect(String obInstanceGroup) throws EAlreadyConnected,
                              EUnusableConnection,
                              EParameterIsNull,
                              ECredentialInUse,
                              EUnknownBrokerHost,
                              EUserAlreadyConnected,
                              EBrokerVersionMismatch,
                              EInauthenticClient,
                              EInauthenticBroker,
                              EAnonymousConnectionDisallowed,
                              EConnectionLimitExceeded,
                              ENetworkFailure,
                              EPasswordExpired,
                              ESecurityPolicyViolation,
                              ESecurityGeneralException,
                              EBrokerRedirected,
                              EGeneralException
  {
    // The one-argument form resets the other options, so later reconnects use the five-argument
    // connect with this one group and default settings.
    connectArgs        = new String[1];
    connectArgs[0]     = obInstanceGroup;

    keepSessionAlive   = false;
    requireSecure      = false;
    brokerIndexes      = null;
    clientData         = null;

    boolean connected = brokerConnection.connect(connectArgs[0]);
    if (connected) {
      // The version check throws before the listener is told and before the thread is started.
      if (brokerConnection.getBrokerSessionVer() < 23) {
        throw new EBrokerVersionMismatch(
                                prAccessor.getString("VERSION_MISMATCH"),
                                brokerConnection.getBrokerSessionVer(),
                                SessionConfig.SESSION_VER);
      }

      ConnectionListener listener =
                           (ConnectionListener)connectionListeners.get(brokerConnection);
      if (listener != null) listener.connected(brokerConnection);
    }

    // Started even when the connect failed, so the thread keeps retrying it.
    startReconnectThread();

    return connected;
  }

  /**
   * Connects the primary Broker connection and uses the reconnect logic
   * offered by the ConnectionManager.  Tunneled connections which have been
   * previously connected will be able to reconnect once this connection has
   * been reestablished.  At the connect completion, the configured
   * ConnectionListener will be notified that the connection was established.
   *
   * @param obInstanceGroups       the connect arguments for the broker connection
   * @param keepSessionAlive       the flag indicating whether to keep the
   *                               session alive when the connection is lost.
   * @param requireSecure          the flag indicating whether the client
   *                               should force the connection to be secured
   * @param brokerIndexes          the list of indexes of instance groups
   * @param clientData             the client data + arguments
   *
   * @exception EAlreadyConnected  thrown if this object is currently connected.
   * @exception EUnusableConnection
   * @exception EParameterIsNull
   * @exception ECredentialInUse
   * @exception EUnknownBrokerHost if the broker hosts entry is missing from
   *                               the opened properties, or the hostname
   *                               could not be resolved.
   * @exception EUserAlreadyConnected thrown if this user is already connected
   *                               somewhere on the broker.
   * @exception EBrokerVersionMismatch thrown broker version doesn't match client.
   * @exception EInauthenticClient thrown if broker has rejected the client.
   * @exception EInauthenticBroker thrown if client is rejecting the broker.
   * @exception ENetworkFailure    thrown if a low-level network error occurs.
   * @exception EPasswordExpired   the password is expired
   * @exception ESecurityPolicyViolation  a security policy has been violated
   * @exception ESecurityGeneralException a security error occurred
   * @exception EBrokerRedirected
   * @exception EAnonymousConnectionDisallowed if anonymous connections to broker
   *                                  are not allowed.
   * @exception EConnectionLimitExceeded if broker limit for connections exceeded.
   * @exception EGeneralException
   */
  public synchronized void requestConnect(String[]   obInstanceGroups,
                                          boolean    keepSessionAlive,
                                          boolean    requireSecure,
                                          int[]      brokerIndexes,
                                          ClientData clientData)
                               throws EAlreadyConnected,
                                      EUnusableConnection,
                                      EParameterIsNull,
                                      ECredentialInUse,
                                      EUnknownBrokerHost,
                                      EUserAlreadyConnected,
                                      EBrokerVersionMismatch,
                                      EInauthenticClient,
                                      EInauthenticBroker,
                                      EAnonymousConnectionDisallowed,
                                      EConnectionLimitExceeded,
                                      ENetworkFailure,
                                      EPasswordExpired,
                                      ESecurityPolicyViolation,
                                      ESecurityGeneralException,
                                      EBrokerRedirected,
                                      EGeneralException
  {
    connectArgs        = obInstanceGroups;
    this.keepSessionAlive = keepSessionAlive;
    this.requireSecure    = requireSecure;
    this.brokerIndexes    = brokerIndexes;
    this.clientData       = clientData;

    // The result is not used; the listener is told only if the connection is actually up.
    brokerConnection.connect(connectArgs,
                             this.keepSessionAlive,
                             this.requireSecure,
                             this.brokerIndexes,
                             this.clientData);

    if (brokerConnection.getBrokerSessionVer() < 23) {
      throw new EBrokerVersionMismatch(
                              prAccessor.getString("VERSION_MISMATCH"),
                              brokerConnection.getBrokerSessionVer(),
                              SessionConfig.SESSION_VER);
    }

    ConnectionListener listener =
                            (ConnectionListener)connectionListeners.get(brokerConnection);
    if (listener != null && brokerConnection.isConnected())
      listener.connected(brokerConnection);

    startReconnectThread();
  }

  /**
   * Disconnects the primary Broker connection and all tunneled connections
   * associated with this ConnectionManager instance.  At the disconnect
   * completion, the configured ConnectionListener will be notified that the
   * connection was closed.
   *
   * @param cleanClose boolean specifying if the connection should be removed
   *                   cleanly.
   *
   * @see ConnectionListener
   */
  public synchronized void requestDisconnect(boolean cleanClose)
                   throws ENotConnected,
                          ENetworkFailure,
                          ESecurityPolicyViolation,
                          EGeneralException
  {
    // The args and tunnel tables are cleared first so the reconnect thread restores nothing that
    // is being torn down.
    connectArgs = null;
    tunnelConnections.clear();
    tunnelIntervals.clear();

    try
    {
      // ENotConnected skips the listener call; the thread is stopped either way.
      brokerConnection.disconnect(cleanClose);
      ConnectionListener listener =
        (ConnectionListener)connectionListeners.get(brokerConnection);
      if (listener != null)
        listener.disconnected(brokerConnection, null, 0);
    }
    catch (ENotConnected e) { /* ignore */ }
    finally
    {
      stopReconnectThread();
    }
  }

  /**
   * Set the connection heartbeat interval.  It is applied to the primary
   * Broker connection now if connected, and again when it is reestablished.
   *
   * @param inter The desired heartbeat interval.
   */
  public synchronized void requestSetPingInterval(long inter)
  {
    // Stored first so a later reconnect reapplies it even when not connected now.
    pingInterval = inter;
    if (brokerConnection.isConnected() == true)
      brokerConnection.setPingInterval(pingInterval);
  }

  /**
   * Requests that a tunnel-less Connection be moved through a tunnel on the
   * main Broker connection.
   *
   * @param c The connection to tunnel.
   */
  public synchronized void requestTunnel(Connection c)
                   throws EAlreadyConnected,
                          EAnonymousConnectionDisallowed,
                          EConnectionLimitExceeded,
                          EGeneralException,
                          ENetworkFailure,
                          ENoSubscribersFound,
                          ESecurityPolicyViolation,
                          EUserAlreadyConnected
  {
    bindToBrokerConnection(c);
    // Tunnels are keyed by application id, so registering another connection with the same id
    // replaces the earlier one. Removing the interval makes reconnects use the plain connect.
    tunnelIntervals.remove(c.getApplicationId());
    tunnelConnections.put(c.getApplicationId(), c);
    if (brokerConnection.isConnected())
    {
      // A network failure is ignored. The connection stays registered and the reconnect thread
      // retries it once the primary is up.
      try { c.connect(brokerConnection); }
      catch (ENetworkFailure nfe) {}
    }

    ConnectionListener listener =
      (ConnectionListener)connectionListeners.get(c);

    if (listener != null && c.isConnected() == true)
      listener.connected(c);
  }

  /**
   * Reqesters that a connectionless Connection be moved through a tunnel on
   * the main Broker connection and be connected.
   *
   * @param c The connection to tunnel.
   * @param interval The heartbeat interval for the tunneled connection.
   */
  public synchronized void requestTunnel(Connection c, long interval)
                   throws EAlreadyConnected,
                          EUnusableConnection,
                          EParameterIsNull,
                          ECredentialInUse,
                          EUnknownBrokerHost,
                          EUserAlreadyConnected,
                          EBrokerVersionMismatch,
                          EInauthenticClient,
                          EInauthenticBroker,
                          EAnonymousConnectionDisallowed,
                          EConnectionLimitExceeded,
                          ENetworkFailure,
                          EPasswordExpired,
                          ESecurityPolicyViolation,
                          ESecurityGeneralException,
                          EGeneralException
  {
    bindToBrokerConnection(c);
    // The stored interval is used when a reconnect pass restores this tunnel.
    tunnelIntervals.put(c.getApplicationId(), new Long(interval));
    tunnelConnections.put(c.getApplicationId(), c);
    if (brokerConnection.isConnected())
    {
      try { c.connect(brokerConnection, interval); }
      catch (ENetworkFailure nfe) {}
    }

    ConnectionListener listener =
      (ConnectionListener)connectionListeners.get(c);

    if (listener != null && c.isConnected() == true)
      listener.connected(c);
  }

  /**
   * Request that a previously-established tunnel be shut down.
   * This operation sends an explicit protocol command on the tunnel,
   * asking the broker for permission to close.  If clean is false, then break
   * the tunnel without asking the broker.  If clean is true, and the broker
   * refuses to allow disconnect, then the broker will disconnect the client as
   * part of the broker refusing to allow disconnect.
   *
   * @param app Tunneled/virtual Connection object.
   * @param clean Boolean as to wether to clean disconnect or not
   */
  public synchronized void requestTunnelClosed(Connection app, boolean clean)
                   throws ENotConnected,
                          ENetworkFailure,
                          ESecurityPolicyViolation,
                          EGeneralException
  {
    synchronized (this)
    {
      // Unregistered before disconnecting so the reconnect thread cannot bring it back.
      tunnelConnections.remove(app.getApplicationId());
      tunnelIntervals.remove(app.getApplicationId());
    }

    try
    {
      app.disconnect(clean);
      ConnectionListener listener =
        (ConnectionListener)connectionListeners.get(app);
      // The listener is told only after the disconnect succeeded.
      if (listener == null) return;
      listener.disconnected(app, null, 0);
    }
    catch (ENotConnected e) { /* ignore */ }
  }

  /**
   * Associates a ConnectionListener with a Broker connection.
   *
   * @param l ConnectionListener to associate with the connection.
   * @param c Broker Connection.
   *
   * @see ConnectionListener
   */
  public synchronized void setConnectionListener(ConnectionListener l, Connection c)
  {
    // One listener per connection; a later call replaces the earlier one.
    connectionListeners.put(c, l);
  }
  
  /**
   * Set how often in milliseconds the connection manager will attempt to reconnect to the broker
   * @param milliseconds the reconnect intervall in milliseconds
   */
  public void setReconnectInterval(long milliseconds)
  {
    // Read at each sleep, so a change applies from the next pass.
    reconnectInterval = milliseconds;
  }
  
  /**
   * Set how long the reconnect logic in the connection manager should
   * continue to attemp reconnect. If not used the value is 0 and 
   * the reconnect logic will keep trying for as long as the Connection
   * Manager exists.
   * @param milliseconds The timeout value in milliseconds
   */
  public void setReconnectTimeout(long milliseconds)
  {
    reconnectTimeout = milliseconds;
  }

  /**
   * A thread can be started only once, so the flag guards start(). After stopReconnectThread, a
   * second start() throws IllegalThreadStateException.
   */
  synchronized void startReconnectThread()
  {
    if (reconnecting == false)
    {
      reconnecting = true;
      start();
    }
  }

  /**
   * ConnectionManager is reconnecting all registered connections.
   * Use this method to halt the reconnection thread.
   */
  public synchronized void stopReconnectThread()
  {
    // Cleared before the interrupt so the woken thread sees false and returns. join waits at most
    // one second.
    reconnecting = false;
    try
    {
      interrupt();
      join(1000);
    }
    catch (InterruptedException ie)
    { }
  }

  public void threadMain()
  {
    // Start of the timeout window. It moves forward on each pass that finds the primary connected.
    long okAsOfTime = System.currentTimeMillis();
    while (reconnecting == true)
    {
      try
      {
        // The first pass comes a full interval after start.
        Thread.sleep(reconnectInterval);   // blocking call
        synchronized (this)
        {
          // Re-checked under the lock because a stop may have happened during the sleep.
          if (reconnecting == false)
            return;

          // Sync on table
          Enumeration keys = tunnelConnections.keys();
          // Only the primary is reconnected here; tunnels wait until it is up.
          if (connectArgs != null && brokerConnection.isConnected() == false)
          {
            brokerConnection.connect(connectArgs,
                                     keepSessionAlive,
                                     requireSecure,
                                     brokerIndexes,
                                     clientData);
            if (brokerConnection.getBrokerSessionVer() < 23) {
              throw new EBrokerVersionMismatch(
                                prAccessor.getString("VERSION_MISMATCH"),
                                brokerConnection.getBrokerSessionVer(),
                                SessionConfig.SESSION_VER);
            }

            if (brokerConnection.isConnected() == true && pingInterval > 0)
              brokerConnection.setPingInterval(pingInterval);

            ConnectionListener listener = (ConnectionListener)connectionListeners.get(brokerConnection);
            if (listener != null && brokerConnection.isConnected() == true)
              listener.connected(brokerConnection);
          }

          // While the primary is still down, a pass either reports the timeout or tries again
          // after the next sleep.
          if (brokerConnection.isConnected() == false) {
            if (isReconnectTimedOut(okAsOfTime)) {
              // failure, we need to inform caller
              throw new EGeneralException(-1, 
                                          prAccessor.getString("CONNECTION_MANAGER_TIMEOUT"));
            }
            continue;
          }

          okAsOfTime = System.currentTimeMillis();

          // The pass holds this monitor, and every change to the tunnel tables takes it too, so
          // the enumerated entries stay present. Tunnels without a stored interval use the plain
          // connect.
          while (keys.hasMoreElements())
          {
            String id              = (String)keys.nextElement();
            Connection app         = (Connection)tunnelConnections.get(id);
            Long       tunnelInter = (Long)tunnelIntervals.get(id);
            if (brokerConnection.isConnected() &&
                app.isConnected() == false)
            {
              if (tunnelInter == null) app.connect(brokerConnection);
              else                     app.connect(brokerConnection, tunnelInter.longValue());

              ConnectionListener listener = (ConnectionListener)connectionListeners.get(app);
              if (listener != null && app.isConnected() == true)
                listener.connected(app);
            }
          }
        }
      }
      catch (InterruptedException ie)
      {
        // An interrupt while still reconnecting just starts another pass.
        if (reconnecting == false) return;
      }
      catch (ENetworkFailure nfe)    { }
      catch (EGeneralException ge)
      {
        // okAsOfTime does not move while the primary stays down, so after a timeout every later
        // failed pass reports again with code -1. threadMain declares no exceptions, so any
        // checked connect error ends up in one of these handlers.
        ConnectionListener listener =
          (ConnectionListener)connectionListeners.get(brokerConnection);
        if (listener != null)
          listener.disconnected(brokerConnection, ge.getMessage(), -1);
      }
    }
  }
}
