package progress.message.sf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.jms.JMSException;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.client.prAccessor;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Connection;
import progress.message.zclient.ConnectionListener;
import progress.message.zclient.DelegatingConnection;
import progress.message.zclient.EFlowControlException;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Principal;
import progress.message.zclient.Publication;

/**
 * A connection whose sends outlast a broker outage. It reaches the broker through its delegate,
 * which the ConnectionManager reconnects. While the delegate is down, or while older messages
 * still wait, each envelope sent is appended to a store file (records of an int length and the
 * mgram bytes) and the sender goes on as if the broker had taken it, unless the store would grow
 * past LocalStoreSize. When the delegate is connected again the stored envelopes are sent in
 * order, each one after the broker's receipt for the one before; one that the broker refuses
 * goes to the manager. The connection's own requests are not stored: they wait for the broker
 * until the reconnect timeout. A closed connection leaves its file (renamed to .left) for the
 * next JMS connection opened on the directory, whose own connection takes it at the start.
 */
class LocalStoreConnection extends DelegatingConnection implements ConnectionListener
{
  private final SaveAndRestoreSupportManager manager;
  /** The store file, made in the store directory for the first message held; null when empty. */
  private File store = null;
  /** Whether this is the JMS connection's own connection, which the sessions' ones run through. */
  private final boolean primary;

  LocalStoreConnection(String appId, Principal prin, MessageHandler h,
                       SaveAndRestoreSupportManager manager, boolean primary)
    throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, EInvalidUserId
  {
    super(appId, prin, h);
    this.manager = manager;
    this.primary = primary;
    setDelegateConnectionListener(this);
    // Only the primary connection takes left files. This way a JMS connection takes them once, not
    // once per session's connection.
    if (primary)
      takeLeftFiles();
  }

  /**
   * Appends to this connection's store what closed connections left in the directory, the file
   * written last coming last. Each file is claimed by renaming it, so that of two connections
   * opening at once only one takes it.
   */
  private void takeLeftFiles() throws ENetworkFailure
  {
    // listFiles gives null when the directory is missing or unreadable, and nothing is taken then.
    File[] files = manager.directory.listFiles();
    if (files == null)
      return;
    // Oldest first, so records from several left files keep the order they were written in.
    Arrays.sort(files, new Comparator() {
      public int compare(Object a, Object b)
      {
        return Long.compare(((File) a).lastModified(), ((File) b).lastModified());
      }
    });
    for (int i = 0; i < files.length; i++)
    {
      String name = files[i].getName();
      File taken = new File(manager.directory, name.replaceFirst("\\.left$", ".taken"));
      // The name test comes first, so only .left files are renamed. A failed rename means another
      // connection claimed the file, and it is skipped.
      if (!name.endsWith(".left") || !files[i].renameTo(taken))
        continue;
      try
      {
        // Records are copied byte for byte, so the store keeps its format of an int length
        // followed by the mgram bytes.
        if (store == null)
          store = File.createTempFile("localstore", ".dat", manager.directory);
        byte[] records = Files.readAllBytes(taken.toPath());
        Files.write(store.toPath(), records, StandardOpenOption.APPEND);
        // The manager counts these bytes again, after leave() gave them back when the file was
        // left.
        manager.adjust(records.length);
        // Deleted only after the append. If the append fails, the .taken file stays and the
        // constructor throws ENetworkFailure.
        taken.delete();
      }
      catch (IOException x)
      {
        throw new ENetworkFailure(-5, x.toString());
      }
    }
  }

  /**
   * Sends are taken, by the broker or by the store, once connect has run, unless the reconnect
   * timeout has passed with the broker still out of reach.
   */
  public boolean hierarchicallyConnected()
  {
    // Before connect there is no delegate manager, and nothing is taken.
    return getDelegateManager() != null
      && (getDelegate().isConnected() || !manager.isTimedOut());
  }

  public void send(Envelope e)
    throws ENetworkFailure, EInterrupted, EFlowControlException
  {
    // A request needs the broker's answer, so it is never stored.
    if (e.isRequest())
    {
      awaitBroker();
      getDelegate().send(e);
      return;
    }
    // connected() holds the same lock while it sends the stored envelopes. A new message therefore
    // cannot slip in between them.
    synchronized (this)
    {
      try
      {
        // While the store holds anything, new messages queue behind it even with the delegate up.
        // Sending them directly would put them ahead of older ones.
        if (store == null)
        {
          getDelegate().send(e);
          return;
        }
      }
      catch (ENotConnected down)
      {
        // the delegate is down: the store takes the envelope below
      }
      store(e);
    }
  }

  public void send(Envelope e, long timeout)
    throws ENetworkFailure, ETimeout, EInterrupted, EFlowControlException
  {
    if (e.isRequest())
    {
      awaitBroker();
      getDelegate().send(e, timeout);
      return;
    }
    synchronized (this)
    {
      try
      {
        if (store == null)
        {
          getDelegate().send(e, timeout);
          return;
        }
      }
      catch (ENotConnected down)
      {
        // the delegate is down: the store takes the envelope below
      }
      store(e);
    }
  }

  /**
   * A request waits for the delegate to be connected; once the reconnect timeout has passed
   * without a broker it fails.
   */
  private void awaitBroker() throws ENetworkFailure, EInterrupted
  {
    synchronized (manager)
    {
      // manager.wait() has no timeout, so the condition is checked again only when something
      // notifies the manager.
      while (!getDelegate().isConnected())
      {
        if (manager.isTimedOut())
          throw new ENetworkFailure(-1, prAccessor.getString("CONNECTION_MANAGER_TIMEOUT"));
        try
        {
          manager.wait();
        }
        catch (InterruptedException x)
        {
          throw new EInterrupted();
        }
      }
    }
  }

  /**
   * Appends the envelope's mgram to the store and ends the sender's wait for a receipt. A
   * message that would take the store past LocalStoreSize is refused.
   */
  private void store(Envelope e) throws ENetworkFailure
  {
    // Both the envelope data and the mgram are synced first, so the bytes hold their current
    // fields.
    e.syncEnvelopeData();
    IMgram m = e.getMgram();
    m.sync();
    byte[] bytes = m.toByteArray();
    // The length prefix is reserved too: a 100-byte mgram takes 104 bytes of LocalStoreSize.
    if (!manager.reserve(4 + bytes.length))
      throw new ENetworkFailure(-5, prAccessor.getString("LOCAL_STORE_FULL") + manager.size);
    try
    {
      if (store == null)
        store = File.createTempFile("localstore", ".dat", manager.directory);
      DataOutputStream out = new DataOutputStream(new FileOutputStream(store, true));
      try
      {
        out.writeInt(bytes.length);
        out.write(bytes);
      }
      finally
      {
        out.close();
      }
    }
    catch (IOException x)
    {
      // Gives back what reserve took for this record.
      manager.adjust(-4 - bytes.length);
      throw new ENetworkFailure(-5, x.toString());
    }
    // The sender's wait ends here, not at a broker receipt. The broker's receipt for the stored
    // copy is awaited later, in forward.
    if (m.isGuarenteed())
      terminateJob(m.getGuarenteedTrackingNum(), 0);
  }

  /**
   * The delegate is connected, at connect or after a reconnect: the stored envelopes go out in
   * order. When the connection drops again those not yet confirmed stay in the store for the
   * next reconnect.
   */
  public synchronized void connected(Connection c)
  {
    // The timed-out state is cleared first, so hierarchicallyConnected and awaitBroker no longer
    // fail.
    manager.setTimedOut(false, null);
    if (store == null)
      return;
    Vector records = new Vector();
    int sent = 0;
    try
    {
      DataInputStream in = new DataInputStream(new FileInputStream(store));
      try
      {
        while (true)
        {
          // Every record is read into memory. A truncated last record also ends in EOFException
          // and is dropped.
          byte[] bytes = new byte[in.readInt()];
          in.readFully(bytes);
          records.addElement(bytes);
        }
      }
      catch (EOFException end)
      {
        // all records read
      }
      finally
      {
        in.close();
      }
      for (; sent < records.size(); sent++)
      {
        // Stops at the first record whose receipt did not arrive before the connection was lost.
        // That record and the ones after it stay stored.
        if (!forward((byte[]) records.elementAt(sent)))
          break;
        // Each confirmed record gives back 4 plus its length.
        manager.adjust(-4 - ((byte[]) records.elementAt(sent)).length);
      }
      // Opening without append empties the file first, then only the unsent records are written
      // back. When all were sent it ends empty and is deleted.
      DataOutputStream out = new DataOutputStream(new FileOutputStream(store));
      try
      {
        for (int i = sent; i < records.size(); i++)
        {
          out.writeInt(((byte[]) records.elementAt(i)).length);
          out.write((byte[]) records.elementAt(i));
        }
      }
      finally
      {
        out.close();
      }
      if (sent == records.size())
      {
        store.delete();
        store = null;
      }
    }
    catch (IOException x)
    {
      // On failure, store stays set, so later sends still queue behind it.
      failed(x);
    }
    catch (EMgramFormatError x)
    {
      failed(x);
    }
  }

  /** The store could not be read or written: the application's ExceptionListener hears it. */
  private void failed(Exception x)
  {
    JMSException ex = new JMSException(x.toString());
    ex.setLinkedException(x);
    manager.report(ex);
  }

  /**
   * Sends one stored mgram and waits for the broker's receipt if it has a tracking number.
   * Returns false when the connection was lost before the receipt came.
   */
  private boolean forward(byte[] bytes) throws IOException, EMgramFormatError
  {
    Envelope e = new Envelope(MgramFactory.getMgramFactory().createMgram(bytes), false, null, null);
    IMgram m = e.getMgram();
    Publication receipt = null;
    if (m.isGuarenteed())
    {
      // A file left by another connection holds that connection's tracking numbers.
      m.setGuarenteed(genPubTrackingNum());
      // join on this receipt waits for the broker's answer to the new tracking number.
      receipt = new Publication(this, e.getMessage().getSubject());
      addJob(m.getGuarenteedTrackingNum(), receipt);
    }
    try
    {
      getDelegate().send(e);
      if (receipt != null)
        receipt.join();
    }
    catch (ENetworkFailure lost)
    {
      // The job is dropped, and the caller keeps this record stored for the next reconnect.
      removeJob(m.getGuarenteedTrackingNum());
      return false;
    }
    catch (EInterrupted stopped)
    {
      removeJob(m.getGuarenteedTrackingNum());
      return false;
    }
    catch (EGeneralException refused)
    {
      // A refused record counts as handled: the manager gets it, and it leaves the store.
      manager.rejected(e, refused);
    }
    return true;
  }

  /**
   * The reconnect timeout passed (code -1). A dropped connection (-5) or a closed one (0) needs
   * nothing here: sends go to the store while the delegate is down.
   */
  public void disconnected(Connection c, String reason, int errorCode)
  {
    if (errorCode == -1)
      manager.setTimedOut(true, reason);
  }

  public void disconnect(boolean finishDelivery)
    throws ENotConnected, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
  {
    try
    {
      super.disconnect(finishDelivery);
    }
    finally
    {
      // Runs even when the disconnect throws, so the store is always left for the next connection.
      leave();
    }
  }

  /**
   * Ends the connection without a broker, as when connect failed: the JMS connection's own one
   * also stops its manager's reconnect attempts.
   */
  public void cleanUp()
  {
    super.cleanUp();
    // Only the primary stops the reconnect thread. A session's connection ending leaves it running
    // for the others.
    if (primary && getDelegateManager() != null)
      getDelegateManager().stopReconnectThread();
    leave();
  }

  /**
   * The connection is closed: what its store still holds is left, under the name ending in
   * .left, for the next connection opened on the directory.
   */
  private synchronized void leave()
  {
    if (store == null)
      return;
    // The file's bytes leave this manager's count. The connection that takes the file counts them
    // again.
    manager.adjust(-store.length());
    store.renameTo(new File(manager.directory, store.getName().replaceFirst("\\.dat$", ".left")));
    store = null;
  }
}
