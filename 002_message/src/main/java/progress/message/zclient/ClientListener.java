/*
 * Runs the client-side reading thread for a broker socket. threadMain settles a session version
 * with the broker, sends a client hello and drives the connect exchange through
 * ClientConnectHandshaker. It can then set up QOP encryption, after which readMgramLoop sends each
 * incoming mgram to the Connection registered for its channel. Two AutoVec tables, indexed by
 * channel number, hold each Connection and its MessageSorter; slot 0 holds the connection given to
 * the constructor and carries the handshake, and newChannel and clearChannel manage the other
 * slots. The security buffer, secure input stream and message protection built during the
 * handshake are handed to the mgram converter, so readMgramLoop must run after the handshake.
 */
package progress.message.zclient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.EAssertFailure;

public final class ClientListener extends Listener implements IErrorCodes
{
  /** The broker security connect handshaker.
   */
  private ClientConnectHandshaker connectHandshaker = null;

  /** All the active connections */
  private AutoVec connections = new AutoVec();

  /** All the {@link MessageSorter}s that correspond to the active
   * connections.
   */
  private AutoVec channelHandlers = new AutoVec();

  /** QOP related code.
   */
  private IMessageProtection msgProt;
  /**
   * Buffered socket input created in threadMain; every handshake read and every loop read goes
   * through it, so it is null until threadMain starts.
   */
  private InputStream stream = null;
  /**
   * Keys derived in threadMain only when QOP is enabled; setupSecurity later copies sessionKey and
   * digestKey into the contexts of other channels.
   */
  byte[] masterSecret, sessionKey, digestKey;
  /**
   * Becomes true once the broker's reply to the version mgram has been parsed; nothing here sets
   * it back to false.
   */
  private boolean connected = false;
  /**
   * Fixed 51200-byte work buffer shared by the secure input stream and the mgram converter; it
   * starts non-null, so readMgramLoop passes it on.
   */
  private byte[] secBuf = new byte[51200];
  /**
   * Wrapper over stream, created only when QOP is enabled; while it is null, readMgramLoop leaves
   * it out of the converter properties.
   */
  private ISecureInputStream sis = null;
  /**
   * The mgram readMgramLoop is working on; set to null before each read and again after a
   * successful dispatch.
   */
  private IMgram currentMgram;
  /**
   * Envelope being handed to a MessageSorter; it is set only while dispatch runs.
   */
  private Envelope currentEnv = null;
  /**
   * Puts conn and its MessageSorter in slot 0 of the channel tables; performHandshake,
   * readMgramLoop, threadMain and closeAllConnections all take the primary connection from that
   * slot.
   */
  ClientListener(Connection conn) throws IOException
  {
    super("ClientListener", conn);
    super.debug(false);
    if (DEBUG)
    {
      debug("constructing");
    }

    connections.setElementAt(conn, 0);
    channelHandlers.setElementAt(conn.getMessageSorter(), 0);

    if (DEBUG)
    {
      debug("constructor completed");
    }

    currentMgram = null;
  }
  /**
   * Kills the channel's sender and empties both of its table slots; conn.close() runs only when
   * kill returns false. The kill result is returned, and readMgramLoop negates it to decide
   * whether the whole link is lost.
   */
  private synchronized boolean closeConnection(Connection conn)
  {
    int channel = conn.getChannel();
    boolean killed = conn.getClientSender().kill(false, channel);

    clearChannel(channel);
    if (!killed)
      conn.close();

    return(killed);
  }
  /**
   * Closes every non-null channel slot while holding the lock of the connections table, then
   * reports ERR_CONNECTION_LOST through the primary connection, but only when receivedError is
   * true.
   */
  private void closeAllConnections(boolean receivedError)
  {
    synchronized (connections)
    {
      Connection channelConn = null;
      Enumeration channelConns = connections.elements();
      // Taken before the loop because closeConnection also clears slot 0, and the final notice
      // still needs the primary connection.
      Connection conn = (Connection)connections.elementAt(0);

      while (channelConns.hasMoreElements())
      {
        channelConn = (Connection)channelConns.nextElement();
        if (channelConn != null)
        {
          closeConnection(channelConn);
        }
      }

      if (receivedError && (conn != null))
      {
        conn.notifyConnectionLost(ERR_CONNECTION_LOST, 0);
      }
    }

    return;
  }
  /**
   * Runs the connect exchange after the client hello has gone out and returns either a
   * BrokerRedirect or the result of decodeSuccessMgram, which threadMain treats as ConnectData; an
   * error mgram, or an mgram of any type other than connect or ping, aborts with an exception.
   */
  private Object performHandshake() throws
                                           EClientErrorMgramReceived,
                                           EInauthenticClient,
                                           EIntegrityCompromised,
                                           EMgramVersionMismatch,
                                           EClientUnexpectedMgram,
                                           EMgramFormatError,
                                           IOException
  {
    IMgram mgram;
    Connection gConn = (Connection)connections.elementAt(0);

    connectHandshaker = new ClientConnectHandshaker(gConn);

    // With a connect config, the first connect mgram is handled on its own and may yield a
    // redirect; pings are answered meanwhile, and mgrams of other types are skipped because this
    // switch has no default.
    if (gConn.hasConnectConfig() == true)  // connect config objects is present
    {
      boolean done = false;

      while (!done)
      {
        mgram = MgramFactory.getMgramFactory().createMgram(stream);

        switch (mgram.getType())
        {
          case 1:  // connect
            connectHandshaker.handleConnectMgram(mgram);
            String newBrokerURL = connectHandshaker.getNewBrokerURL();
            if (newBrokerURL != null)
            {
              return new BrokerRedirect(newBrokerURL);
            }
            done = true;
            break;

          case 0:  // ping
            handlePingMgram(mgram, gConn);
            break;
        }
      }
    }

    // connectClient is called before the second loop, which feeds connect mgrams to the handshaker
    // until isDone reports true.
    connectHandshaker.connectClient(true, false);

    while (true)
    {
      mgram = MgramFactory.getMgramFactory().createMgram(stream);

      switch (mgram.getType())
      {
        case 1:  // connect

          // received <CONNECT r> from broker
          if (!connectHandshaker.isDone())
          {
            connectHandshaker.handleConnectMgram(mgram);
          }
          else
          {
            // Once the handshaker is done, the only acceptable connect mgram is the success reply,
            // and its decoded data ends the handshake.
            if (ClientConnectHandshaker.isConnectSuccessMgram(mgram))
            {
              return(connectHandshaker.decodeSuccessMgram(mgram));
            }
            else
            {
              throw new EClientUnexpectedMgram(mgram);
            }
          }
          break;

        case -1:  // error
          throw new EClientErrorMgramReceived(mgram);

        case 0:  // ping
          handlePingMgram(mgram, gConn);
          break;

        default:
          throw new EClientUnexpectedMgram(mgram);
      }
    }
  }

  public byte getBrokerSessionVer()
  {
    return brokerSessionVer;
  }

  /**
   * Answers ping requests on conn's sender and settles ping replies. A reply carries its tracking
   * number in the first eight bytes of its body. The matching job is removed, and only a
   * Publication gets status 0; any other job is put back under the same number. A ping that is
   * neither a request nor a reply is rejected.
   */
  private void handlePingMgram(IMgram pingMgram, Connection conn)
    throws EClientUnexpectedMgram
  {
      if (pingMgram.isRequest())
      {
          conn.getClientSender().send(MgramFactory.getMgramFactory().buildPingReply(pingMgram));
      }
      else if (pingMgram.isReply())
      {
          long trackingNumber;
          Job job;
    
          trackingNumber = ArrayUtil.readLong(pingMgram.getRawBody(), 0);
    
          if (DEBUG)
            debug("ping response tracking number is " + trackingNumber);

          job = conn.removeJob(trackingNumber);
    
          if (job == null)
          {
          // No job is waiting for this reply.
              return;
          }
    
          if (job instanceof Publication)
          {
              job.setStatus(0);
          }
          else
          {
          // Not a publication; put the job back.
              conn.addJob(trackingNumber, job);
          }
      }
      else
      {
          throw new EClientUnexpectedMgram(pingMgram);
      }
  }
  /**
   * Session version offered in the client hello; it holds SessionConfig.SESSION_VER until
   * threadMain settles it with the broker.
   */
  private byte brokerSessionVer = SessionConfig.SESSION_VER;
  boolean isConnected()
  {
    return connected;
  }
  /**
   * Reads mgrams until a channel close reports that the whole link is lost. Each mgram goes to the
   * Connection of its channel according to its type. Connect mgrams, error mgrams and unknown
   * types count as faults of that channel only. IOException, InterruptedException and
   * EMgramFormatError leave the loop and are handled by threadMain.
   */
  private void readMgramLoop() throws
                                      IOException,
                                      InterruptedException,
                                      EMgramFormatError
  {
    boolean connectionLost = false;
    Connection conn = null;
    // The converter is built for SessionConfig.SESSION_VER and receives the security objects set
    // up by threadMain, plus the primary connection's security context when one exists.
    IMgramConverter mgramConverter = MgramFactory.getMgramConverter(SessionConfig.SESSION_VER);
    Hashtable props = new Hashtable();
    if (secBuf != null)
        props.put(MgramConstants.SECURITY_BUFFER, secBuf);
    if (sis != null)
        props.put(MgramConstants.SECURE_INPUT_STREAM, sis);
    if (msgProt != null)
        props.put(MgramConstants.MESSAGE_PROTECTION, msgProt);
    ClientSecurityContext csc = ((Connection)connections.elementAt(0)).getSecurityContext();
    if (csc != null)
        props.put(MgramConstants.CLIENT_SECURITY_CONTEXT, csc);
    mgramConverter.initializeConverter(props);
    while (!connectionLost)
    {
      try
      {
        currentMgram = null;
        currentMgram = mgramConverter.createMgram(stream);
        // The channel number indexes connections directly. A channel that was cleared yields null
        // here, and its late mgram is dropped.
        conn = (Connection)connections.elementAt(currentMgram.getChannel());
        if (conn == null)
            continue;
        // When pinging is enabled, any mgram on a live channel counts as activity.
        if (pingEnabled)
            conn.getClientSender().recordActivity();

        switch (currentMgram.getType())
        {
          case 1:  // connect
            throw new EClientUnexpectedMgram(currentMgram);

          case -1:  // error
            throw new EClientErrorMgramReceived(currentMgram);

          case 3:
          case 14:
          case 20:
            conn.processChannelMgram(currentMgram);
            break;

          case 5:
          case 16:
            conn.channelEventReceived();
            break;

          // Wraps the mgram in an Envelope and passes it to the MessageSorter of the same channel;
          // a bad UTF string in the mgram is rethrown as EMgramFormatError.
          case 2:
          case 12:
            MessageSorter sorter = (MessageSorter)channelHandlers.elementAt(currentMgram.getChannel());
            try
            {
                currentEnv = new Envelope(currentMgram, true, conn, msgProt);
                sorter.dispatchRemoteEnv(currentEnv);
                currentEnv = null;
                currentMgram = null;
            }
            catch(UTFDataFormatException ude)
            {
              throw new EMgramFormatError(prAccessor.getString("STR002"));
            }
            break;

          case 0:  // ping
            handlePingMgram(currentMgram, conn);
            break;

          // Types 8 and 7 are accepted only as replies; any other form of either type is treated
          // as unexpected.
          case 8:
            if (!currentMgram.isReply())
            {
              throw new EClientUnexpectedMgram(currentMgram);
            }
            conn.processReplyMgram(currentMgram);
            break;

          case 7:
            if (!currentMgram.isReply())
            {
              throw new EClientUnexpectedMgram(currentMgram);
            }
            conn.replyReceived();
            break;

          // Requests go to processRequestMgram and mgrams that are neither request nor reply go to
          // processNotificationMgram; replies of this type are dropped.
          case 19:
            if (currentMgram.isRequest())
              conn.processRequestMgram(currentMgram);
            else if (!currentMgram.isReply())
              conn.processNotificationMgram(currentMgram);
            break;

          case 6:
            conn.flowControlMgramReceived(currentMgram);
            break;

          case 18:
            conn.processStatusMgram(currentMgram);
            break;

          case 15:
            conn.queueFlowControlMgramReceived(currentMgram);
            break;

          default:
            throw new EClientUnexpectedMgram(currentMgram);
        }
      }
      catch (EIntegrityCompromised e)
      {
        /**
         * If the mac doesn't jive we close the connection to the
         * remote peer.
         */
        e.printStackTrace();
        // The peer gets a -3 error mgram on the same channel before the channel is closed, and
        // conn is then notified with the same code.
        conn.getClientSender().send(
                   MgramFactory.getMgramFactory().buildErrorMgram(-3, 0, null, conn.getChannel()));
        connectionLost = !closeConnection(conn);
        conn.notifyChannelError(-3, 0);
      }
      catch (EClientErrorMgramReceived e)
      {
        // A broker error or an unexpected mgram closes only this channel, with code -20; the loop
        // keeps reading unless the close reports the link lost.
        connectionLost = !closeConnection(conn);
        conn.notifyChannelError(-20, 0);
      }
      catch (EClientUnexpectedMgram e)
      {
        connectionLost = !closeConnection(conn);
        conn.notifyChannelError(-20, 0);
      }
    }
  }
  /**
   * Both tables must be filled at the same index, because readMgramLoop looks up the Connection
   * and the MessageSorter by the mgram's channel number.
   */
  public void newChannel(Connection conn, int channel)
  {
    connections.setElementAt(conn, channel);
    channelHandlers.setElementAt(conn.getMessageSorter(), channel);
  }
  /**
   * Empties both slots, so readMgramLoop drops any later mgrams for this channel.
   */
  void clearChannel(int channel)
  {
    connections.setElementAt(null, channel);
    channelHandlers.setElementAt(null, channel);
  }
  /**
   * Set through setPingState; when true, every routed mgram calls recordActivity.
   */
  private boolean pingEnabled = false;
  public void setPingState(boolean enableIt)
  {
    pingEnabled = enableIt;
  }
  /**
   * Copies the keys derived during the handshake into another channel's context. sessionKey and digestKey stay
   * null when QOP was not enabled.
   */
  public void setupSecurity(ClientSecurityContext csc, int channel)
  {
    // Any failure in the setters is turned into an EAssertFailure.
    try
    {
      csc.setSessionKey(sessionKey);
      csc.setDigestKey(digestKey);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new EAssertFailure(e);
    }
  }
  /**
   * Opens the buffered stream, settles the session version, and runs the handshake and QOP setup.
   * It then requires a ping request, reports success and runs readMgramLoop until the link ends. A
   * failure during the handshake closes the primary connection and reports a connect failure code;
   * generic Exceptions and Errors are then rethrown, and the other failures simply return.
   */
  public void threadMain() throws Exception
  {
      boolean thrdDie = false;

      Connection conn = (Connection)connections.elementAt(0);
      try
      {
          InputStream sockIS = conn.getSocket().getInputStream();
          stream = new BufferedInputStream(sockIS, 10240);

          // The version mgram opens the exchange; the broker's reply carries the session version
          // it proposes.
          conn.getClientSender().send(MgramFactory.getMgramFactory().buildVersionMgram((byte)0));

          try
          {
              IMgram mgram = MgramFactory.getMgramFactory().createMgram(stream);
              connected = true;
              byte incomingSessionVer = mgram.getSessionVersion();

              if(DEBUG) debug("Incoming sessionVer = " + incomingSessionVer);
              boolean found = false;

              // Keeps the broker's version only if it appears in SUPPORTED_CLIENT_SESSION_VERS,
              // and otherwise falls back to the last entry; with a list of {3, 4, 5}, a broker
              // offering 4 gives 4 and one offering 7 gives 5.
              for (int i = SessionConfig.SUPPORTED_CLIENT_SESSION_VERS.length - 1; i > -1 ; i--)
              {
                  if (incomingSessionVer == SessionConfig.SUPPORTED_CLIENT_SESSION_VERS[i])
                  {
                      found = true;
                      break;
                  }
              }

              if (!found)
              {
                  brokerSessionVer = SessionConfig.SUPPORTED_CLIENT_SESSION_VERS[SessionConfig.SUPPORTED_CLIENT_SESSION_VERS.length - 1];
              }
              else
              {
                  brokerSessionVer = incomingSessionVer;
              }

              if (DEBUG) debug("Proposed sessionVer = " + brokerSessionVer);
          }
          catch (EMgramVersionMismatch e)
          {
              //mgram is broken
              if (DEBUG) debug("received garbage from the broker");
              // A version mismatch on this first mgram is reported as ERR_CONNECTION_LOST, unlike
              // the ERR_VERSION_MISMATCH reported for the same exception later in the handshake.
              closeConnection(conn);
              conn.notifyConnectFailed(ERR_CONNECTION_LOST, 0);
              return;
          }

          Object handshakeResult = null;
          IMgram mgram;
          boolean hasConnectConfig;

          hasConnectConfig = conn.hasConnectConfig();
          // With a connect config, the hello also sets the config flag and carries the client's
          // preference string, which stays null when there is no ClientData.
          if (hasConnectConfig)
          {
              ClientData clientData = conn.getClientData();
              String prefs = null;
              if (clientData != null)
              {
                  prefs = clientData.getClientPreferences();
              }
              mgram = ClientConnectHandshaker.buildClientHello(brokerSessionVer, hasConnectConfig, prefs);
          }
          else
          {
              mgram = ClientConnectHandshaker.buildClientHello(brokerSessionVer);
          }

          ClientSender clientSender = conn.getClientSender();
          clientSender.send(mgram);
          handshakeResult = performHandshake();
          // The new URL is stored on the connection before the redirect is reported as a connect
          // failure with ERR_BROKER_REDIRECTED.
          if (handshakeResult instanceof BrokerRedirect)
          {
              closeConnection(conn);
              conn.setRedirectBrokerURL(((BrokerRedirect)handshakeResult).getNewBrokerURL());
              conn.notifyConnectFailed(ERR_BROKER_REDIRECTED, 0);
              return;
          }

          ConnectData connData = (ConnectData)handshakeResult;
          ClientSecurityContext csc = connData.getSecurityContext();
          conn.setSocketId(connData.getSocketId());

          // Loads the crypto classes by name and derives the session key, using the handshaker's
          // key bits, and the digest key from the master secret. It stores both keys in the
          // context and builds a secure input stream over the buffered stream. Any failure,
          // including a class that cannot be found, becomes an EAssertFailure.
          if (csc.isQopSecurityEnabled())
          {
              try
              {
                  Class msgProtClass = Class.forName("progress.message.crypto.MessageProtection");

                  msgProt = (IMessageProtection)msgProtClass.newInstance();
                  masterSecret = connectHandshaker.getMasterSecret();
                  sessionKey = msgProt.generateSessionKey(masterSecret, connectHandshaker.getKeyBits());
                  digestKey = msgProt.generateDigestKey(masterSecret);
                  csc.setSessionKey(sessionKey);
                  csc.setDigestKey(digestKey);
                  
                  msgProt.init(2, sessionKey);

              // The sender gets a separate MessageProtection instance, which initEncryption sets
              // up with the same session key.
              conn.secureSender.initEncryption((IMessageProtection)msgProtClass.newInstance(), sessionKey);
                  Class sisClass = Class.forName("progress.message.crypto.SecureInputStream");
                  sis = (ISecureInputStream)sisClass.newInstance();
                  sis.initSecureInputStream(stream, msgProt, secBuf);
              }
              catch (Exception e)
              {
                  e.printStackTrace();
                  throw new EAssertFailure(e);
              }
          }

          IMgram pingMgram = MgramFactory.getMgramFactory().createMgram(stream);
          if ((debugFlags & 1) > 0)
          {
              synchronized (SessionConfig.getLog())
              {
                  debug("RECEIVED Mgram:");
              }
          }
          // the broker must follow up with a ping request
          if (pingMgram.getType() != 0 || !pingMgram.isRequest())
          {
              throw new EClientUnexpectedMgram(pingMgram);
          }

          // The connection is told of success only after the ping request has been checked; the
          // handshaker is then released.
          conn.connectSuccess(csc);
          connectHandshaker = null;
      } // end try
      catch (EClientErrorMgramReceived e)
      {
          IMgram mgram = e.getMgram();
          closeConnection(conn);
          conn.notifyConnectFailed(mgram.getErrorHandle().getErrCode(), mgram.getErrorHandle().getErrInfo());
          return;
      }
      catch (EInauthenticBroker e)
      {
          closeConnection(conn);
          conn.notifyConnectFailed(ERR_INAUTHENTIC_BROKER, 0);
          return;
      }
      catch (EInauthenticClient e)
      {
          closeConnection(conn);
          conn.notifyConnectFailed(ERR_INAUTHENTIC_CLIENT, 0);
          return;
      }
      catch (EMgramVersionMismatch e)
      {
          if (DEBUG) debug("got mgram version mismatch");
          closeConnection(conn);
          conn.notifyConnectFailed(ERR_VERSION_MISMATCH, e.getVersion());
          return;
      }
      catch (EClientUnexpectedMgram e)
      {
          if (DEBUG) debug("got unexpected mgram");
          closeConnection(conn);
          conn.notifyConnectFailed(ERR_UNEXPECTED_MGRAM, 0);
          return;
      }
      catch (EMgramFormatError e)
      {
          if (DEBUG) debug("got mgram format error");
          closeConnection(conn);
          conn.notifyConnectFailed(ERR_MGRAM_FORMAT, 0);
          return;
      }
      catch (IOException e)
      {
          closeConnection(conn);
          conn.notifyConnectFailed(ERR_CONNECTION_LOST, 0);
          return;
      }
      catch (Exception e)
      {
          closeConnection(conn);
          conn.notifyConnectFailed(ERR_INTERNAL, 0);
          throw e;
      }
      catch (Error e)
      {
          conn.notifyConnectFailed(ERR_INTERNAL, 0);
          closeConnection(conn);
          throw e;
      }

      // The early returns above skip this try, so its finally runs only once the read loop has
      // been entered.
      try
      {
          readMgramLoop();
      } // try
      catch (IOException e)
      {
          if (DEBUG) debug("caught " + e);
          closeAllConnections(true);
          if (DEBUG) debug("cleanup done, thread exiting");
      }
      catch (InterruptedException e)
      {
          if (DEBUG) debug("interrupted");
          closeAllConnections(true);
      }
      catch (Error e)
      {
          // ThreadDeath skips both close passes; any other Error closes all channels with a notice
          // and then propagates.
          if (e instanceof ThreadDeath) thrdDie = true;
          else closeAllConnections(true);
          throw e;
      }
      // cleanup for any exception caught
      catch (Exception e)
      {
          closeAllConnections(true);
          throw e;
      }
      finally
      {
          // Runs after every exit except ThreadDeath, including a normal end of the loop, and
          // closes all channels without a connection-lost notice.
          if (!thrdDie)
              closeAllConnections(false);
      }
  }} // ClientListener
