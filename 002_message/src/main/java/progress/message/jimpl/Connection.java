/*
 * Wraps a lower-level client connection, built by a ZConnectionFactory, as an abstract JMS
 * connection whose subclasses supply session tracking through contains and getSessions. The
 * constructor checks the credentials, builds the realm and reads the optional connection
 * properties (broker list, load balancing, randomizing, monitor and ping intervals, default
 * persistence). It then connects, following one broker redirect, checks the broker's session
 * version, subscribes to the client prefix and fetches a block of connection IDs; a failure at any
 * step cleans up the client connection and is rethrown as a JMSException. Afterwards
 * nextConnectionID builds IDs from the broker-given prefix and a 16-bit counter. The closing,
 * closed and deliveryStarted flags gate the public methods, and close, start and stop synchronize
 * on the instance.
 */
package progress.message.jimpl;

import java.applet.Applet;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.Credentials;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EBrokerVersionMismatchNoSSL;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.RejectionListener;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.ClientData;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;

public abstract class Connection implements progress.message.jclient.Connection
{

  /**
   * Constructor.
   * applet may be null.
   */
  Connection(String url, String realm, String username, String password,
	     Applet applet, String clientID, Hashtable ncProperties)
    throws JMSException
  {
    // make a clone of the ConnectionProperties -- if it is non-null
    Hashtable ncProp = null;
    // Hashtable.clone is shallow: the table is copied but its keys and values are shared with the
    // caller's table.
    if (ncProperties != null)
      {
        // clone my own copy to defend against caller altering things...
        ncProp = (Hashtable) ncProperties.clone();
      }

    // Every failure below calls cleanUp on clientConnection if it has been created. The original
    // JMSException is rethrown, and each provider exception is mapped to a JMSException or a
    // JMSSecurityException.
    try {
      // Disable "*" wildcard for the username
      // Disable "#" for username
      // Disable '$' for username
      if (username != null &&
	  (username.indexOf("*") != -1 ||
	   username.indexOf("#") != -1 ||
	   username.indexOf("$") != -1))
      {
	// This check runs before the null and '.' handling. Any '$' in the final username can
	// therefore only come from a '.' replaced below. Example: "a.b" becomes "a$b", while "a$b" is
	// rejected here.
	throw new JMSSecurityException(prAccessor.getString("CONN_INVALID_USER"));
      }

      // A null username is taken as the empty one, as the factories do.
      if (username == null)
	username = "";
      // '.' chars in the username are replaced by '$'
      username = username.replace('.', '$');

      // Credentials are built after the '.' to '$' replacement, so the broker sees the rewritten
      // name.
      Credentials credentials = new Credentials(username, password);
      messageHandler = new ConnectionMessageHandler(this);
      if (realm==null)
	realm = "";
      // A null realm becomes "$CONNECTION$"; "sales" becomes "sales$CONNECTION$". This suffixed
      // realm is also the one named in the EUserAlreadyConnected message below.
      realm = realm + "$CONNECTION$";

      // use input clientID if given
      if (clientID != null)
	this.clientID = clientID;
      
      // The factory gets the cloned properties. With null properties it also gets null, and the
      // plain connect below is used.
      connectionFactory = new ZConnectionFactory(this,ncProp);
      clientConnection = connectionFactory.createZConnection(realm, credentials, messageHandler,true);
      // Only this first client connection is added to childConnections here. A connection created
      // after a redirect is not passed to trackChildConnection.
      trackChildConnection(clientConnection);
      // defaultSession comes from the message handler, not from
      // clientConnection.getDefaultSession(), which is used later for the subscribe and the admin
      // requests.
      defaultSession = messageHandler.getSession();

      if (applet != null)
	clientConnection.setApplet(applet); 

      if (ncProp == null)
	{
	  // With no properties the single url is used directly, and no ClientData, broker list or
	  // monitor interval applies.
	  clientConnection.connect(url, false);
	}
      else
	{
	  this.localStoreDirectory = (String)ncProp.get("LocalStoreDirectory");
	  // An explicit brokerURL property overrides the url argument. It is only used as the one
	  // broker when no brokerList is given.
	  String brokerURL = (String)ncProp.get("brokerURL");
	  if (brokerURL == null)
	    brokerURL = url;

	  String lb = (String)ncProp.get("loadBalancing");
	  // Boolean.valueOf is true only for "true" in any case after trimming; any other text, such
	  // as "yes", gives false.
	  boolean loadBalancing = (lb != null ? Boolean.valueOf(lb.trim()).booleanValue() : false);
	  
	  String pd = (String)ncProp.get("persistentDelivery");
	  this.persistentDelivery = (pd != null ? Boolean.valueOf(pd.trim()).booleanValue() : false);
	  
	  String mon = (String)ncProp.get("monitorInterval");
	  // The value is not trimmed, so "30 " fails with NumberFormatException, caught below. Seconds
	  // are turned into milliseconds: "30" gives 30000.
	  Integer monitorInterval = (mon != null ? new Integer(mon) : null); 
	  if (monitorInterval != null)
	    clientConnection.setMonitorInterval(monitorInterval.intValue()*1000);

	  String clientPrefs = (String)ncProp.get("clientData");
	  ClientData cd = new ClientData();
	  cd.setClientPreferences(clientPrefs);
	  // The client ID set here is the one from the constructor argument, or null if none was
	  // given.
	  cd.setClientID(this.clientID);

	  String host;

	  try {
	    host = InetAddress.getLocalHost().getHostName();
	  } catch ( UnknownHostException ex ) {
	    // Name lookup failure is not fatal; the literal "localhost" is reported instead.
	    host = "localhost";
	  }


	  cd.setClientHost(host);
	  // With no brokerList, the result is a one-element array holding brokerURL (see
	  // parseBrokerList).
	  String[] brokerList = parseBrokerList((String)ncProp.get("brokerList"), brokerURL);
	  String rand = (String)ncProp.get("randomizeBrokers");
	  boolean randomize = (rand != null ? Boolean.valueOf(rand.trim()).booleanValue() : false);
	  String randomFactors = (String)ncProp.get("brokerRandomFactors");
	  int[] factors = null;
	  if (randomFactors != null) {
	    factors = parseBrokerRandomFactors(randomFactors);
	    // The mere presence of brokerRandomFactors forces randomizing, even when randomizeBrokers
	    // is false or the factor string has no tokens.
	    randomize = true;
	  }

	  // Handle a broker redirect if it happens
	  try {
	    clientConnection.connect(brokerList, loadBalancing, randomize, factors, cd);
	  } catch (EBrokerRedirected reDirectException) {
		  // Disconnect from the current connection
	    clientConnection.cleanUp();
	    // The redirect rebuilds a fresh client connection with the same realm, credentials and
	    // handler. The monitor interval and applet must be applied again because they were set on
	    // the discarded object. The redirected connect uses the single new URL without the
	    // ClientData or load-balancing settings.
	    clientConnection = connectionFactory.createZConnection(realm, credentials, messageHandler,true);
	    // Reset the monitor interval
	    if (monitorInterval != null)
	      clientConnection.setMonitorInterval(monitorInterval.intValue()*1000);
	    if (applet != null)
	      clientConnection.setApplet(applet);
	    // Connect to the redirected URL
	    clientConnection.connect(reDirectException.getNewBrokerURL(), false);
	  }
	}

      // A broker older than this client's session version is refused. The exception thrown here is
      // caught by its own handler below, which cleans up the connection.
      if (clientConnection.getBrokerSessionVer()<SessionConfig.SESSION_VER)
	throw new EBrokerVersionMismatchNoSSL(prAccessor.getString("VERSION_MISMATCH"),
					      clientConnection.getBrokerSessionVer(), 
					      SessionConfig.SESSION_VER);

      // Subscribe to the reserved client prefix.
      clientConnection.getDefaultSession().subscribe(SessionConfig.getClientPrefix() + "#");
      // These calls need a connected client: fetchConnectionIDs sends an admin request on its
      // default session and sets brokerID and the ID prefix.
      brokerSecure = clientConnection.isSecure();
      fetchConnectionIDs();
      
      // whether selectors are evaluated at the broker
      if (ncProp != null && ncProp.containsKey("isSelectorAtBroker"))
	selectorAtBroker = ((Boolean)ncProp.get("isSelectorAtBroker")).booleanValue();
      
      // set pingInterval
      if (ncProp != null) {
	Long pingInterval;
	String pingIntervalText;
	pingIntervalText = (String)ncProp.get("pingInterval"); 
	// The property is in milliseconds and is passed through unchanged. A non-numeric value fails
	// the connection with a JMSException.
	pingInterval = pingIntervalText != null ? new Long(pingIntervalText) : null; 
	if (pingInterval != null)
	  setPingInterval(pingInterval.longValue()); 
      }
    }
    
    catch (JMSException e) { throw e; }
    catch (EDefaultHandlerNotSet e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    }
    catch (EInvalidSubjectSyntax e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    }
    catch (ENetworkFailure e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    }
    catch (EBrokerVersionMismatch e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    }
    catch (EBrokerVersionMismatchNoSSL e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    }
    catch (EParameterIsNull e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    }
    catch (EConnectionLimitExceeded e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    } 
    catch (ECredentialInUse e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSSecurityException (e);
    }
    catch (EUnknownBrokerHost e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    } 
    catch (EAlreadyConnected e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    } 
    catch (EInauthenticBroker e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSSecurityException (e);
    } 
    catch (EUserAlreadyConnected e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(
          prMessageFormat.format(prAccessor.getString("CONN_ALREADY_EXISTS"), 
				 new Object[] {realm, username}
				 ), 
          e);
    } 
    catch (EAnonymousConnectionDisallowed e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    } 
    catch (EInvalidApplicationId e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    } 
    catch (EInvalidUserId e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw new JMSSecurityException (prAccessor.getString("CONN_INVALID_USER"));
    } 
    catch (EPasswordExpired e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSSecurityException (e);
    } 
    catch (EUnusableConnection e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    } 

    catch (ESecurityPolicyViolation e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSSecurityException (e);
    } 

    catch (ESecurityGeneralException e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSSecurityException (e);
    }
    catch (EGeneralException e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    }
    catch (IOException e) {
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    }
    catch (NumberFormatException e) {
      // a non-numeric monitorInterval or pingInterval
      if (clientConnection!=null)
	clientConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException (e);
    }
 
  }

  /**
   * childConnections never holds the same connection twice; adding one already present does
   * nothing.
   */
  void trackChildConnection(progress.message.zclient.Connection conn)
  {
    if(!childConnections.contains(conn))
      childConnections.addElement(conn);
  }

  protected void checkNotClosed() throws JMSException
  {
    // Holds only once close has finished; compare checkNotClosing, which also refuses while close
    // is running.
    if (isClosed())
        throw createClosedException();
  }

  protected void checkNotClosing() throws JMSException
  {
    // closing is set at the start of close and never cleared, so this also throws after close
    // completes or after a close that failed.
    if (isClosing())
        throw createClosedException();
  }

  public void checkPersistence(String methodName)
    throws JMSException
  {
    if (isPersistenceEnabled())
      {
	// Throws when the factory has a local store enabled; methodName is put into the message.
	throw new javax.jms.IllegalStateException(prMessageFormat.format(prAccessor.getString("SF_NOT_ALLOWED"),
							    new Object[] {methodName}));
      }    
  }

  /**
   * Closes the connection and disconnects it from the broker.
   *
   * @exception JMSException if a JMS error occurs
   */

  public synchronized void close() throws JMSException
  {
    // Repeat calls return at once only after a fully successful close. If disconnect throws,
    // closed stays false, so a later call tries to disconnect again.
    if (closed) return;
    closing = true;

    // The main connection is untracked before disconnecting, so disconnectChildConnections will
    // not disconnect it a second time.
    untrackChildConnection(clientConnection);

    try {
      // ENotConnected is ignored, since a connection that is not connected needs no disconnect;
      // the other failures are mapped to JMSException.
      clientConnection.disconnect(true);
    }
    catch (ENotConnected e) {
    }  
    catch (ENetworkFailure e) 
      { throw JMSExceptionUtil.createJMSException(e); }
		catch (ESecurityPolicyViolation e)
  		{ throw JMSExceptionUtil.createJMSException(e); }
    catch(EGeneralException e) 
      { throw JMSExceptionUtil.createJMSException(e); }

    closed = true;
  }

  void disconnectChildConnections()
  {
    // iterate over a copy, since untracking removes from the vector
    Enumeration childConns = ((Vector) childConnections.clone()).elements();
    // Each failure is swallowed so one bad child does not stop the rest from being disconnected.
    // Here disconnect is called with false, while close passes true.
    while(childConns.hasMoreElements())
      {
	progress.message.zclient.Connection conn = 
	  (progress.message.zclient.Connection)childConns.nextElement();
	try{
	  if(conn != null)
	    {
	      untrackChildConnection(conn);
	      conn.disconnect(false);
	    }
	}
	catch(Exception e)
	  {
	  }
      }
  }

  abstract boolean contains(Session session);


  progress.message.zclient.Session getInternalSession() 
  {
    return defaultSession;
  }

  public long getBrokerID()
  {
    return brokerID;
  }

  String getProviderKind() { return ""; }

  public byte getBrokerSessionVer()
  {
    // Before the client connection exists, the client's own session version is reported.
    if (clientConnection==null) 
      return SessionConfig.SESSION_VER;
    else return clientConnection.getBrokerSessionVer();
  }

  public String getBrokerURL()
  {
    return clientConnection.getBrokerURL();
  }

  /**
   * Gets the client identifier for this connection. This value is
   * specific to the JMS provider. It is either preconfigured by an
   * administrator in a ConnectionFactory or assigned dynamically
   * by the application by calling the setClientID method.
   *
   * @return the unique client identifier
   */
  public String getClientID() throws JMSException
  {
    checkNotClosed();

    return clientID;
  }

  public String getConnectID()
  {
    return clientConnection.getApplicationId();
  }

  long getConnectionIDPrefix() {
     return connectionIDPrefix;
   }

  public javax.jms.Session getDefaultJSession()
  {
     return defaultJSession;

  }
  /**
   * Gets the exception listener for this connection.
   *
   * @return the global JMS Exception Listener
   * @exception JMSException if a JMS error occurs.
   */
  public ExceptionListener getExceptionListener() throws JMSException
  {
      checkNotClosed();
      return exceptionListener;
  }

  JMSException createClosedException()
  {
    // The JMS error code is the string "-22".
    return new javax.jms.IllegalStateException(prAccessor.getString("CONNECTION_CLOSED"),
					       new Integer(-22).toString());
  }

  public String getLocalStoreDirectory()
  {
    return this.localStoreDirectory;
  }

  /**
   * Gets the meta-data for this connection. 
   *
   * @return the connection metadata
   * @exception JMSException if a JMS error occurs.
   */
  public ConnectionMetaData getMetaData() throws JMSException
  {
      checkNotClosed();
      // A new metadata object is built on every call.
      return new ConnectionMetaDataImpl();
  }

  public long getNewConnectionID()
    throws EGeneralException  {
    // This sends the same admin request as fetchConnectionIDs but does not change any field. The
    // first long, which fetchConnectionIDs stores as brokerID, is skipped and the second is
    // returned. If reading fails, the trace is printed and 0 is returned.
    progress.message.zclient.Message req = new progress.message.zclient.Message(SessionConfig.getAdminPrefix(clientConnection.getEffectiveUid(), clientConnection.getApplicationId()) + ".getConnectionID");
    progress.message.zclient.Message reply = clientConnection.getDefaultSession().request(req);
    long aid = 0;
    try {
      reply.readLong();
      aid = reply.readLong();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return aid;
  }

  /**
   * Returns the next ID, refetching a new prefix first once the counter passes MAX_ID_COUNTER.
   * Example: prefix 3 and counter 1 give (3 << 16) | 1 = 196609. After a refetch the counter is 0,
   * so the first ID of a new block ends in 0.
   */
  long nextConnectionID()
    throws EGeneralException , IOException {
    if ((++idCounter)>MAX_ID_COUNTER) fetchConnectionIDs();
    // counter in the low 16 bits, the 32-bit prefix above it
    return idCounter | (connectionIDPrefix & 0xFFFFFFFFL) << 16;
  }

  public String getRoutingNodeName()
  {
    // The name is cached only when the broker's reply starts with true. Otherwise null is returned
    // and the request is sent again on the next call.
    if (routingNodeName==null) {

      try {
	progress.message.zclient.Message m = new progress.message.zclient.Message(SessionConfig.getAdminPrefix(clientConnection.getEffectiveUid(), clientConnection.getApplicationId()) + ".getRoutingNodeName");
	m = clientConnection.getDefaultSession().request(m);
	if (m.readBoolean()) routingNodeName = m.readUTF();
      }
      catch (IOException ignore) { }
      // consume exception...
    }

    return routingNodeName;
  }

  // return all sessions belonging to the connection
  abstract Enumeration getSessions();

  public String getUsername()
   {
     return clientConnection.getEffectiveUid();
   }

  ZConnectionFactory getConnectionFactory()
  {
    return connectionFactory;
  }

  public boolean isClosed()
  {
    return closed;
  }

  public boolean isClosing()
  {
    return closing;
  }

  public boolean isDefaultToPersistentDelivery()
  {
    return persistentDelivery;
  }

  public boolean isPersistenceEnabled()
  {
    // Without a factory, persistence counts as disabled.
    if (connectionFactory != null)
      {
	return connectionFactory.isLocalStoreEnabled();
      }
    else
      return false;
  }

  protected boolean isBrokerSecure()
  {
    return brokerSecure;
  }

  boolean isSelectorAtBroker()
  {
    return selectorAtBroker;
  }

  boolean isDeliveryStarted() { return deliveryStarted; }

  void notifyExceptionListener(JMSException jmsEx)
  {
    // A RuntimeException from the listener is printed and not passed on, so the thread reporting
    // the problem keeps running.
    if (exceptionListener != null)
      try {
	exceptionListener.onException(jmsEx);
      } catch(RuntimeException e) {
	e.printStackTrace();
      }
  }

  // split the comma-separated broker list; use brokerURL alone
  // if no list is given
  String[] parseBrokerList(String brokerListTokens,
				  String brokerURL) {
    String[] array = null;
    // A non-null list with no tokens, such as "" or ",,", returns null. Tokens are not trimmed:
    // "h1:2506, h2:2506" gives "h1:2506" and " h2:2506".
    if (brokerListTokens != null) {
      StringTokenizer st = new StringTokenizer(brokerListTokens, ",");
      int tokens = st.countTokens();
      if (tokens > 0) {
	array = new String[tokens];
	for(int i=0;i<tokens;i++)
	  array[i] = st.nextToken();
      }
    } else {
      array = new String[1];
      array[0] = brokerURL;
    }

    return array;
  }

  // parse whitespace-separated factors; values below 1 or
  // unparsable values become 1

  int [] parseBrokerRandomFactors(String factorString)
  {
    // Example: "3 0 x" gives {3, 1, 1}. A null or blank string gives an empty array.
    if(factorString != null){
      StringTokenizer st = new StringTokenizer(factorString);
      int tokens = st.countTokens();
      int[] factors = new int[tokens];
      for(int i = 0; i < tokens; i++){
	try{
	  factors[i] = Integer.parseInt(st.nextToken()); //get each factor
	  if(factors[i] < 1) factors[i] = 1; 
	}catch(NumberFormatException e){
	  factors[i] = 1;
	}
      }
      return factors;
    }
    else
      return new int[0];
  }

  /**
   * Stops tracking the given child connection.
   */
  void untrackChildConnection(progress.message.zclient.Connection conn)
  {
    // Does nothing when the connection is not tracked.
    if(childConnections.contains(conn))
      childConnections.removeElement(conn);
  }

  /**
   * Sets the client identifier for this connection.
   *
   * @param clientID the unique client identifier
   * @exception JMSException if a JMS error occurs
   * @exception InvalidClientIDException if the client identifier
   * contains a reserved character.
   */
  public void setClientID(String clientID) throws JMSException
  {
    checkNotClosed();

    // The ID can be set once: a value from the constructor or an earlier call makes this throw.
    if (this.clientID != null)
        throw new javax.jms.IllegalStateException (prAccessor.getString("CLIENT_ID_ALREADY_SET"));

    // Disable "#" for the client ID
    // Disable "*" wildcard for the client ID
    // Disable '$' for the client ID
    // Disable '.' for the client ID
    if (clientID != null &&
	(clientID.indexOf("#") != -1 ||
	 clientID.indexOf("*") != -1 ||
	 clientID.indexOf("$") != -1 ||
	 clientID.indexOf(".") != -1)){
      throw new InvalidClientIDException(prAccessor.getString("CONN_INVALID_CLIENT_ID") + clientID);
    }
    // A null argument passes the checks and leaves the ID unset, so a later call can still set it.
    this.clientID = clientID;
  }

  public void setDefaultJSession(javax.jms.Session session)
  {
    defaultJSession = session;
  }

  /**
   * Sets an exception listener for this connection.
   * The listener's onException() method is called with a
   * JMSException describing a problem with the connection.
   * @param listener the exception listener
   * @exception JMSException if a JMS error occurs
   */
  public void setExceptionListener(ExceptionListener listener) throws JMSException
  {
    checkNotClosed();
    exceptionListener = listener;
  }

  private void fetchConnectionIDs()
    throws EGeneralException, IOException {
    progress.message.zclient.Message req = new progress.message.zclient.Message(SessionConfig.getAdminPrefix(clientConnection.getEffectiveUid(), clientConnection.getApplicationId()) + ".getConnectionID");
    progress.message.zclient.Message reply = clientConnection.getDefaultSession().request(req);
    // The reply holds two longs in order: the broker ID, then the connection-ID prefix. Resetting
    // the counter starts a new block of up to 0xFFFF IDs under the new prefix.
    brokerID = reply.readLong();
    connectionIDPrefix = reply.readLong();
    idCounter = 0;
  }

  /**
   * Sets the ping interval on the underlying client connection.
   */
  public void setPingInterval(long ms) {
    clientConnection.setPingInterval(ms);
  }

  public void setRejectionListener(RejectionListener listener) throws JMSException {
    checkNotClosed();
    // The listener is handed to the factory, not kept on this object.
    connectionFactory.propagateRejectionListener(listener);
  }

  /**
   * Starts (or restarts) a connection's delivery of incoming messages.
   * Starting a started connection is ignored.
   *
   * @exception JMSException if a JMS error occurs.
   *
   * @see javax.jms.Connection#stop
   */
  public synchronized void start() throws JMSException
  {
      checkNotClosed();

      // deliveryStarted is set only after startDelivery succeeds, so a failed start can be
      // retried.
      if (deliveryStarted) return;

      try {
	clientConnection.startDelivery();
      } catch (EUnusableConnection e) {
			  throw JMSExceptionUtil.createJMSException(e);
      } catch(ENetworkFailure e) {
			  throw JMSExceptionUtil.createJMSException(e);
      } catch (ESecurityPolicyViolation e) {
        	throw JMSExceptionUtil.createJMSSecurityException(e);
      } catch(EGeneralException e) {
			  throw JMSExceptionUtil.createJMSException(e);
      }
      deliveryStarted = true;
    }

  /**
   * Stops (temporarily) the flow of incoming messages to a connection.
   * To restart the connection, call start. Stopping a stopped
   * connection is ignored.
   */
  public synchronized void stop() throws JMSException
  {
    checkNotClosed();

    // Likewise, deliveryStarted is cleared only after stopDelivery succeeds.
    if (!deliveryStarted) return;

    try {
      clientConnection.stopDelivery();
    } catch(EUnusableConnection e) {
			  throw JMSExceptionUtil.createJMSException(e);
    } catch(ENetworkFailure e) {
			  throw JMSExceptionUtil.createJMSException(e);
    } catch (ESecurityPolicyViolation e) {
        	throw JMSExceptionUtil.createJMSSecurityException(e);
    } catch(EGeneralException e) {
			  throw JMSExceptionUtil.createJMSException(e);
    }
    deliveryStarted = false;
    }

  /**
   * This field is replaced if the broker redirects during construction; the main connection is
   * read from here by close, start and stop.
   */
  protected progress.message.zclient.Connection clientConnection = null;
  MessageHandler messageHandler = null;
  ExceptionListener exceptionListener = null;
  ZConnectionFactory connectionFactory;
  private String clientID = null;
  private long brokerID;
  private long connectionIDPrefix;

  /**
   * Holds the low 16 bits of each ID from nextConnectionID. It is reset to 0 by
   * fetchConnectionIDs.
   */
  private long idCounter = 0L;
  private static final int MAX_ID_COUNTER =0xFFFF;

  boolean deliveryStarted = false;
  boolean closed = false;
  boolean closing = false;
  /**
   * A Vector, so each add and remove is synchronized, while disconnectChildConnections iterates
   * over a copy.
   */
  private Vector childConnections = new Vector();
  // lazy initted
  private String routingNodeName = null;
  private String localStoreDirectory = null;

  private boolean brokerSecure = false;
  /**
   * Taken from the persistentDelivery property and returned by isDefaultToPersistentDelivery;
   * false when no properties are given.
   */
  private boolean persistentDelivery = false;

  boolean 	initialized 	= false;
	protected progress.message.zclient.Session 		defaultSession 		= null;

  static final int STATE_NEW        = 1;
  static final int STATE_ACTIVE     = 2;
  static final int STATE_CLOSED     = 3;


  private boolean selectorAtBroker = false;
  protected javax.jms.Session defaultJSession  = null;
}
