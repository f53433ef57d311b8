package progress.message.sf;

import java.io.File;
import java.util.Hashtable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.RejectionListener;
import progress.message.jimpl.IPSControl;
import progress.message.jimpl.Message;
import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Principal;

/**
 * The local store of a JMS connection, loaded by name when EnableLocalStore is set. It builds the
 * connection's zclient connections as LocalStoreConnections: while the broker is out of reach
 * they keep what is sent in files under LocalStoreDirectory, and their ConnectionManager tries to
 * reconnect every ReconnectInterval seconds, for at most ReconnectTimeout seconds (0: without
 * end). Once the timeout has passed the application's ExceptionListener is told, and sends fail
 * until the broker is back. Together the connections' store files hold at most LocalStoreSize
 * bytes.
 */
public class SaveAndRestoreSupportManager implements IPSControl
{
  /**
   * Only its ExceptionListener is used here, to tell the application about timeouts and rejected
   * messages.
   */
  private final javax.jms.Connection connection;
  final File directory;
  /** LocalStoreSize, and the bytes that the store files hold now. */
  final long size;
  /**
   * Guarded by this manager's monitor, like every read and write in reserve and adjust.
   */
  private long used = 0;
  private final long reconnectInterval;
  private final long reconnectTimeout;
  private RejectionListener rejectionListener = null;
  /**
   * Volatile so that isTimedOut can read it without taking the lock; it is written only under the
   * lock, together with notifyAll.
   */
  private volatile boolean timedOut = false;
  /** The number of connections made. */
  private int made = 0;

  /**
   * @param properties the connection properties, with the local store and reconnect settings
   * @param connection the JMS connection whose zclient connections this manager builds
   */
  public SaveAndRestoreSupportManager(Hashtable properties,
                                      progress.message.jclient.Connection connection)
  {
    this.connection = connection;
    directory = new File((String) properties.get(ConnectionFactory.LOCAL_STORE_DIRECTORY));
    size = ((Long) properties.get(ConnectionFactory.LOCAL_STORE_SIZE)).longValue();
    // Seconds to ms. The long factor keeps a large setting from overflowing int; for example 30
    // gives 30000.
    reconnectInterval =
      ((Integer) properties.get(ConnectionFactory.RECONNECT_INTERVAL)).intValue() * 1000L;
    reconnectTimeout =
      ((Integer) properties.get(ConnectionFactory.RECONNECT_TIMEOUT)).intValue() * 1000L;
  }

  /**
   * The first connection is the JMS connection's own; the ones after it, for its sessions, are
   * all asked for under one application id. The ConnectionManager restores tunnels by
   * application id, so each of those gets its number appended.
   */
  public synchronized progress.message.zclient.Connection createZConnection(String cid,
                                                                            Principal pal,
                                                                            MessageHandler mh)
    throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, EInvalidUserId
  {
    // Example with cid "app": the first connection gets "app", and the later ones get "app1",
    // "app2" and so on.
    String appId = (made == 0) ? cid : cid + made;
    // Counted up before the connection is built, so made == 1 below is true only for the first
    // connection.
    made++;
    // The ConnectionManager takes both settings in ms when connect creates it.
    LocalStoreConnection c = new LocalStoreConnection(appId, pal, mh, this, made == 1);
    c.setReconnectInterval(reconnectInterval);
    c.setReconnectTimeout(reconnectTimeout);
    return c;
  }

  public synchronized void setRejectionListener(RejectionListener rl)
  {
    rejectionListener = rl;
  }

  boolean isTimedOut()
  {
    return timedOut;
  }

  /**
   * Takes the bytes of a message into the store, unless they would take it past LocalStoreSize.
   */
  synchronized boolean reserve(long bytes)
  {
    // A message that does not fit is refused whole and used stays unchanged. Example: size 1000
    // and used 900; reserving 200 gives false.
    if (used + bytes > size)
      return false;
    used += bytes;
    return true;
  }

  /** The store holds that many bytes more (fewer when negative). */
  synchronized void adjust(long bytes)
  {
    // Not checked against size, so used can end up above it.
    used += bytes;
  }

  /**
   * The broker is reachable again, or the reconnect timeout passed without it (reason is then
   * the manager's text). Requests waiting for the broker look again.
   */
  void setTimedOut(boolean passed, String reason)
  {
    // Waiters are woken under the lock because they wait on this monitor.
    synchronized (this)
    {
      timedOut = passed;
      notifyAll();
    }
    // The ExceptionListener is called after the lock is released, so it runs without holding this
    // manager's monitor.
    if (passed)
      report(new JMSException(reason, String.valueOf(-1)));
  }

  /**
   * A stored message that the broker refused once it was sent goes to the rejection listener,
   * or to the ExceptionListener when there is none.
   */
  void rejected(Envelope e, EGeneralException cause)
  {
    JMSException ex = new JMSException(cause.getMessage(), String.valueOf(cause.getErrorId()));
    ex.setLinkedException(cause);
    RejectionListener rl;
    // The listener is read under the lock and called outside it.
    synchronized (this)
    {
      rl = rejectionListener;
    }
    if (rl == null)
    {
      report(ex);
      return;
    }
    try
    {
      rl.onRejectedMessage(Message.createMessage(e), ex);
    }
    catch (JMSException je)
    {
      // A listener that fails with a JMSException has that exception passed to the
      // ExceptionListener instead.
      report(je);
    }
  }

  /**
   * Tells the connection's ExceptionListener; a closed connection has no one left to tell.
   */
  void report(JMSException ex)
  {
    ExceptionListener l;
    try
    {
      l = connection.getExceptionListener();
    }
    catch (JMSException closed)
    {
      // The exception is dropped when the connection cannot give its listener.
      return;
    }
    // With no listener set, the exception is dropped.
    if (l != null)
      l.onException(ex);
  }
}
