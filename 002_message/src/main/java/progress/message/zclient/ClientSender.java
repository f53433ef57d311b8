/*
 * Multiplexes outgoing mgrams for several channels over the socket of the channel-0 connection.
 * Each channel's ConnectionInfo sits in connectionInfos at its channel index, and per-channel
 * calls (send, ack, nack, flow control) are routed there by the mgram's channel. An empty slot
 * makes each of these calls a no-op. notifyMsgEnqueued sets m_msgEnqueued under m_enqueuedLock to
 * wake threadMain, which writes one mgram per channel per pass until a pass finds nothing, then
 * flushes and sets active under sendLock. kill waits on those same two flags, and threadMain's
 * exit path marks shutdown, wakes the ping thread and closes every connection.
 */
package progress.message.zclient;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Enumeration;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.AutoVec;
import progress.message.util.LongHashTable;

public class ClientSender extends Sender implements IErrorCodes
{
  private boolean shutdown;
  private boolean flushEachMessage = false;
  /**
   * Indexed by channel number, with a null slot for a channel that is closed or unused. kill and
   * closeAllConnections treat numElements() of zero as meaning no channel is left.
   */
  private AutoVec connectionInfos = new AutoVec();
  /**
   * Set only when threadMain stops on an IOException or InterruptedException.
   */
  private boolean connDropped;
  private IMessageProtection messageProtection = null;
  
  /**
   * Created lazily by toggleQueueSend. It maps a channel to a Boolean, where true means that
   * channel's minimum send priority was raised to 10.
   */
  private LongHashTable queueSendState;
  
  private Thread pingThread = null;
  /**
   * Shared with the ping thread: setPingInterval updates it and notifies on it, and threadMain's
   * exit path notifies on it.
   */
  private SendState pinger = new SendState(this, false, 0L);
  
  private ISecureOutputStream secureOutput;
  private byte[] secureBuffer;
  
  /**
   * Compared against differences of currentTimeMillis, so it is in milliseconds. A value of zero
   * or less makes threadMain wait without a timeout.
   */
  private long monitorInterval;

  /** When the listener last received an mgram; read by the ping thread. */
  volatile long lastActivity = System.currentTimeMillis();

  /**
   * Registers the initial connection at channel 0, which threadMain and setPingInterval later use
   * for the socket and listener.
   */
  public ClientSender( Connection conn ) throws IOException 
  {
    super( "ClientSender", conn );
    super.debug(false);
    connectionInfos.setElementAt(conn.getConnectionInfo(), 0);
    monitorInterval = conn.getMonitorInterval();
  }
  
  static AutoVec getConnectionInfos(ClientSender s) 
  { return s.connectionInfos; }

  static boolean isShutdown(ClientSender s) { return s.shutdown; }

  static void setShutdown(ClientSender s, boolean shutdown) 
  { s.shutdown = shutdown; }

  static void shutdownConnections(ClientSender s)
  {
    s.closeAllConnections();
  }

  /**
   * Like nack, removeNackedMsg and isAsyncDelivery, this silently does nothing when the mgram's
   * channel slot has already been cleared.
   */
  public void ack(long seqNo, IMgram m) {
    int dest = m.getChannel();
    ConnectionInfo ci = (ConnectionInfo)connectionInfos.elementAt(dest);
    if (ci == null)
      return;
    ci.ack(seqNo);
  }

  private void closeAllConnections() {
    
    // Captured before the loop because the loop nulls every slot, channel 0 included.
    ConnectionInfo connInfoZero =
      (ConnectionInfo)connectionInfos.elementAt(0);
    
      Connection nextConn = null;
    synchronized( connectionInfos ) {
      for (Enumeration en = connectionInfos.elements();
	   en.hasMoreElements();) {
	ConnectionInfo ci = 
	  (ConnectionInfo)en.nextElement();
	if (ci == null)
	  continue;
	nextConn = ci.getConnection();
	int channel = nextConn.getChannel();
	connectionInfos.setElementAt(null, channel);
	
	// Only the connection whose removal leaves the vector empty gets close(); the others are just
	// unregistered.
	if (connectionInfos.numElements() == 0)
	  nextConn.close();
      }
    }
    
    // channel 0 is closed only after all channels have been removed
      if( connInfoZero != null )
	{
	  connInfoZero.getConnection().closeConnection( ERR_CONNECTION_LOST, 0 );
	}
  }

  void markShutdown()
  { 
    shutdown = true; 
  }

  public boolean getConnDropped()
  {
        return connDropped;
  }

  IMessageProtection getMessageProtection()
  {
    return messageProtection;
  }
  
  public boolean isAsyncDelivery(long seqNo, IMgram msg ) {
    int dest = msg.getChannel();
    ConnectionInfo ci = 
      (ConnectionInfo)connectionInfos.elementAt(dest);
    if (ci == null)
      return false;
    return ci.isAsyncDelivery(seqNo);
  }

  /**
   * Because interruptable is false, the three-argument kill never throws here and interrupts
   * during its waits are ignored. Returns true while other channels remain and false once the last
   * one is gone.
   */
  public synchronized boolean kill( boolean report, int channel )
  {
    boolean val = false;
    
    try
      {
	val = kill( report, channel, false );
      }
    catch( InterruptedException e )
      {}
    
    return val;
  }
  
  /**
   * Clears the channel, and if channels remain, returns true at once. Once none remain and report
   * is set, it first waits until threadMain has taken the pending work (m_msgEnqueued false) and
   * then until a drain pass has finished (active true); each wait stops early if the thread dies.
   * The sender thread is then interrupted. With interruptable set, an interrupt ends the waits and
   * InterruptedException is thrown after that interrupt.
   */
  public synchronized boolean kill( boolean report, 
				    int channel, 
				    boolean interruptable )
    throws InterruptedException
  {
    boolean wasInterrupted = false;
    if ( DEBUG ) debug( "stop sending on channel " + channel );
    clearChannel( channel );

    if ( connectionInfos.numElements() == 0 )
      {
	if (report)
	  {
	    synchronized ( m_enqueuedLock )
	      {
		while ( ! wasInterrupted &&
			m_msgEnqueued &&
			this.isAlive() )
		  {
		    try
		      {
			// A timed wait of 60000 ms makes the loop recheck isAlive even if no notify ever
			// comes.
			m_enqueuedLock.wait( 1000*60 );
		      }
		    catch ( InterruptedException e )
		      {
			if ( interruptable ) wasInterrupted = true;
		      }
		  }
	      }
	    
	    synchronized( sendLock )
	      {
		while ( ! wasInterrupted &&
			!active &&
			this.isAlive() )
		  {
		    try
		      {
			sendLock.wait( 1000*60 );
		      }
		    catch ( InterruptedException e )
		      {
			if ( interruptable ) wasInterrupted = true;
		      }
		  }
	      }
	  }
	
	if ( DEBUG ) debug( "thread exiting" );
	this.interrupt();
	
	if ( wasInterrupted )
	  {
	    throw( new InterruptedException() );
	  }
	
	return false;
      }
    
    return true;
  }
  
  /**
   * Flushes the session of each channel whose connection's application id SessionConfig treats as
   * a JMS session. Called by threadMain on its first wakeup and after each lapsed monitor
   * interval.
   */
  private void flushJmsSessions()
    {
      ConnectionInfo curInfo;

      for( int i=0;i < connectionInfos.size();i++ )
	{
	  curInfo = (ConnectionInfo)connectionInfos.elementAt(i);
	  if( null == curInfo )
	    continue;
	  
	  if( SessionConfig.isJMSSession( curInfo.getConnection().getApplicationId() ))
	    curInfo.flushSession();
	}
    }

  public void nack( long seqNo, IMgram m ) {
    int dest = m.getChannel();
    ConnectionInfo ci = (ConnectionInfo)connectionInfos.elementAt(dest);
    if (ci == null)
      return;
    ci.nack(seqNo);
  }

  /**
   * Shares the monitor with kill. Dropping the queue-send entry means a channel number that is
   * reused starts with no flow-control toggle state.
   */
  public synchronized void newChannel( Connection conn, int ch) 
  {
    connectionInfos.setElementAt(conn.getConnectionInfo(), ch);

    if ( queueSendState != null )
      {
	queueSendState.remove( (long) ch );
      }
  }

  public void notifyBlockedSenders( int channel ) 
  {
    ConnectionInfo ci = (ConnectionInfo)connectionInfos.elementAt(channel);
    if (ci == null)
      return;
    ci.notifyBlockedSenders();
  }

  /**
   * Wakes any thread waiting on a channel's ConnectionInfo monitor once threadMain has stopped.
   */
  private void notifyAllChannels(){
    for (int i = 0; i < connectionInfos.size(); ++i) {
      ConnectionInfo ci = (ConnectionInfo)connectionInfos.elementAt(i);
      if (ci == null)
	continue;
      synchronized( ci ) 
      {
        ci.notifyAll();
      }
    }
  }

  /**
   * Wakes threadMain for a new drain pass and also wakes kill if it is waiting on this lock.
   */
  public void notifyMsgEnqueued()
  {
    synchronized( m_enqueuedLock )
      {
	m_msgEnqueued = true;
	m_enqueuedLock.notifyAll();
      }
  }

  /**
   * Reads the flow destination from the mgram's flow-control handle and turns a UTF decoding
   * failure into EMgramFormatError using message STR008. A null destination is ignored.
   */
  public void onBlock( IMgram msg ) throws EMgramFormatError
  {
    int dest = msg.getChannel();
    ConnectionInfo ci = (ConnectionInfo)connectionInfos.elementAt(dest);
    if (ci == null)
	return;
    String fc_destination = null;
    try
	{
            fc_destination =
                   msg.getQueueFlowControlHandle().getFlowDestination();
	}
    catch (UTFDataFormatException e)
	{
            throw( new EMgramFormatError( 
                           prMessageFormat.format(prAccessor.getString("STR008"), 
                                   new Object[] { e.toString() })));
        }
        if (fc_destination == null)
            return;
        ci.onBlock( fc_destination,
                   msg.getQueueFlowControlHandle().getFlowRoutingBit() );
  }

  /**
   * Unlike onBlock, this sends the mgram back on its own channel with request-reply type 3. The
   * send comes before the null-destination check, so the mgram goes out even without a
   * destination, but the writer is notified only when a destination is present.
   */
  public void onResumeBegin( IMgram msg ) throws EMgramFormatError
  {
    int dest = msg.getChannel();
    ConnectionInfo ci = (ConnectionInfo)connectionInfos.elementAt(dest);
    if ( ci == null)
	return;
    String fc_destination = null;
    try
    {
        fc_destination =
                msg.getQueueFlowControlHandle().getFlowDestination();
    }
    catch (UTFDataFormatException e)
    {
        throw( new EMgramFormatError( 
                       prMessageFormat.format(prAccessor.getString("STR008"), 
                                new Object[] { e.toString() })));
        }
    boolean flowbit = msg.getQueueFlowControlHandle().getFlowRoutingBit();
    msg.setRequestReplyType(3);
    send( msg );
    if (fc_destination == null)
        return;
    ci.onResumeBegin( fc_destination, flowbit );
    notifyMsgEnqueued();
  }

  /**
   * Follows the same decoding and null rules as onBlock, then wakes the writer.
   */
  public void onResumeComplete( IMgram msg ) throws EMgramFormatError 
  {
    int dest = msg.getChannel();
    ConnectionInfo ci = (ConnectionInfo)connectionInfos.elementAt(dest);
    if ( ci == null)
        return;
    String fc_destination = null;
    try
    {
        fc_destination =
                msg.getQueueFlowControlHandle().getFlowDestination();
    }
    catch (UTFDataFormatException e)
    {
        throw( new EMgramFormatError(
                       prMessageFormat.format(prAccessor.getString("STR008"),
                                 new Object[] { e.toString() })));
        }
        boolean flowbit =
                (msg.getQueueFlowControlHandle().getFlowRoutingBit());
        if (fc_destination == null)
            return;
        ci.onResumeComplete( fc_destination, flowbit );
        notifyMsgEnqueued();
    }

  void clearChannel( int channel ) 
  {
    connectionInfos.setElementAt(null, channel);
  }

  public void removeNackedMsg(long seqNo, IMgram msg) {
    int dest = msg.getChannel();
    ConnectionInfo ci = (ConnectionInfo)connectionInfos.elementAt(dest);
    if (ci == null)
      return;
    ci.removeNackedMsg(seqNo);
  }

  /**
   * Only queues the mgram on its channel; callers must wake the writer through notifyMsgEnqueued.
   */
  public void send( IMgram m )
  {
    int dest = m.getChannel();
    ConnectionInfo ci = (ConnectionInfo)connectionInfos.elementAt(dest);
    if (ci == null)
      return;
    ci.send(m);
  }
  
  /**
   * If the buffer cannot be parsed into an mgram, the stack trace is printed and the message is
   * dropped.
   */
  public void send( byte[] buf )
  {
    IMgram m = null;
    try 
    {
      m = MgramFactory.getMgramFactory().createMgram( buf );
      send( m );
    }
    catch (IOException e) 
    { 
      e.printStackTrace();
    }
    catch (EMgramVersionMismatch e) 
    { e.printStackTrace(); }
    catch (EMgramFormatError e) 
    { e.printStackTrace(); }
  }

  /**
   * When set, threadMain flushes after every mgram instead of once at the end of a drain pass.
   */
  protected void setFlushEachMessage(boolean flush)
  {
    flushEachMessage = flush;
  }

  /**
   * The writer is woken so the next pass dequeues under the new priority; an unknown channel is
   * ignored.
   */
  public void setMinSendPriority( int priority, int channel )
  {
    ConnectionInfo ci = (ConnectionInfo)connectionInfos.elementAt(channel);
    if ( ci != null )
    {
	ci.setMinSendPriority( priority );
	notifyMsgEnqueued();
    }
  }

  /**
   * The ping daemon thread is created once, under the pinger lock. A value of zero or less
   * disables pinging in both pinger and the listener; otherwise the interval is stored in
   * milliseconds, so 30 becomes 30000. notifyAll lets the ping thread see the change.
   */
  void setPingInterval( long seconds )
  {
    Connection conn = 
      ((ConnectionInfo)connectionInfos.elementAt(0)).getConnection();
    synchronized(pinger)
      {
	if (pingThread == null) 
	  {
	    pingThread = new Thread(new PingRunnable(this, pinger));
	    pingThread.setDaemon(true);
	    pingThread.start();
	  }
	if (seconds <= 0)
	  {
	    pinger.setEnabled(false);
	    conn.getClientListener().setPingState(false);
	  }
	else
	  {
	    pinger.setEnabled(true);
	    pinger.setSequence(seconds * 1000);
	    conn.getClientListener().setPingState(true);
	  }
	pinger.notifyAll();
    }
  }

  /**
   * Called by the listener for each mgram received while pinging is enabled.
   */
  void recordActivity()
  {
    lastActivity = System.currentTimeMillis();
  }

  /**
   * SecureOutputStream is loaded and instantiated by reflection, so class-loading and
   * instantiation failures propagate to the caller. It wraps the current outputStream with a
   * 10240-byte buffer, and threadMain passes it along with messageProtection for every mgram it
   * writes.
   */
  void initEncryption(IMessageProtection mp, byte[] pad) throws ClassNotFoundException, 
  IllegalAccessException, InstantiationException
  {
    this.messageProtection = mp;
    messageProtection.init(1, pad);

    secureBuffer = new byte[10240];
    secureOutput = (ISecureOutputStream)Class.
                     forName("progress.message.crypto.SecureOutputStream").
                     newInstance();
    secureOutput.initSecureOutputStream(super.outputStream, 
                                        messageProtection,
                                        secureBuffer);
  }

  public void threadMain() 
  {
    if ( DEBUG ) debug( "thread starting" );
    
    try
    {
      // Every channel's mgrams go through this one buffered stream on the channel-0 socket.
      BaseConnection conn = 
	((ConnectionInfo)connectionInfos.elementAt(0)).getConnection();
      outputStream = new 
	BufferedOutputStream( conn.getSocket().getOutputStream(), 10240 );

      boolean doFlush = false;
      // Starting as true makes the first wakeup flush JMS sessions.
      boolean dozing = true;
      long start = System.currentTimeMillis();
      long end;
      
      while ( true )
      {
	synchronized( m_enqueuedLock )
	  {
	    while ( ! m_msgEnqueued )
	      {
		if ( monitorInterval <= 0 )
		  {
		    m_enqueuedLock.wait();
		  }
		else
		  {
		    // Waits only for what remains of the current interval. Example: with an interval of
		    // 5000, start at 1000 and now at 3000, it waits up to 3000 ms; if still nothing is
		    // enqueued, 5000 ms have elapsed, so the loop breaks with dozing set and a drain pass
		    // runs anyway.
		    end = start + monitorInterval - System.currentTimeMillis();
		    if ( end > 0 )
		      {
			m_enqueuedLock.wait(end);
		      }
		    if ( System.currentTimeMillis() - start >= monitorInterval )
		      {
			dozing = true;
			break;
		      }
		  }
	      }
	    // Clearing the flag before draining means an enqueue during the pass sets it again and
	    // causes another round. Setting active to false marks a pass as underway for kill, and
	    // notifyAll wakes kill waiting for the flag to clear.
	    m_msgEnqueued = false;
	    synchronized( sendLock )
	      {
		active = false;
	      }
	    m_enqueuedLock.notifyAll();
	  }

	if ( dozing )
	  {
	    flushJmsSessions();
	    // The interval restarts only after a doze, so it is measured from the last JMS flush, not
	    // from the last message.
	    start = System.currentTimeMillis();
	    dozing = false;
	  }
	
	while ( true )
	  {
	    // Stays true only when no channel produced an mgram on this pass.
	    boolean nothingSent = true;
	    
	    // write at most one mgram per channel on each pass
	    IMgram msg = null;
	    // Round-robin: each channel gets at most one mgram per pass, so no channel starves the
	    // others.
	    for (int i = 0; i < connectionInfos.size(); ++i)
	      {
		ConnectionInfo ci = 
		  (ConnectionInfo)connectionInfos.elementAt(i);
		
		if (ci != null)
		  {
		    msg = null;
		    
		    if ( (msg = ci.getNextMgram() ) != null )
		      {
			msg.writeMgramToNetworkStream( outputStream, 
						       ci.getConnection().getSecurityContext(),
						       secureOutput, 
						       messageProtection);
			if( flushEachMessage )
			  outputStream.flush();
			
			doFlush = true;
			nothingSent = false;
		      }
		  }
	      }
	    
	    // An empty pass ends the drain; buffered output is flushed and active is set so kill can
	    // proceed.
	    if ( nothingSent )
	      {
		if( doFlush )
		  {
		    if ( DEBUG ) debug( "flushing buffered output" );
		    outputStream.flush();
		  }
		synchronized( sendLock )
		  {
		    active = true;
		    sendLock.notifyAll();
		  }
		break;
	      }
	  }
      }
    }
    catch (IOException e)
      {
	if (SessionConfig.DEBUG)
	  SessionConfig.logln(e.toString());
	if (DEBUG) debug( "caught " + e );
	// Both exceptions end the loop the same way: the drop is recorded and threads parked on
	// channel monitors are woken.
	connDropped = true;
	notifyAllChannels();
      }
    catch (InterruptedException e)
      {
	if (SessionConfig.DEBUG)
	  SessionConfig.logln(e.toString());
	if (DEBUG) debug( "caught " + e );
	connDropped = true;
	notifyAllChannels();
      }
    finally
      {
	// Resets both flags and notifies so any kill waiters return. It then marks shutdown, wakes the
	// ping thread and closes all connections.
	synchronized ( m_enqueuedLock )
	  {
	    m_msgEnqueued = false;
	    m_enqueuedLock.notifyAll();
	  }
	synchronized( sendLock )
	  {
	    active = true;
	    sendLock.notifyAll();
	  }
	// The ping thread ends once it sees the shutdown.
	markShutdown();
	synchronized( pinger )
	  {
	    pinger.notifyAll();
	  }
	closeAllConnections();
      }
  }

  /**
   * Type 10 raises the channel's minimum send priority to 10 and records true. Any other type,
   * arriving while the state is true, lowers it to 0 and records false. Other types with no entry
   * or a false entry change nothing, and a repeated 10 while true keeps the priority as it is. The
   * state is removed and then put back in each branch except the one with no entry and a type
   * other than 10.
   */
  public void toggleQueueSend( int type, int channel )
    {
	
      if (DEBUG) System.out.println("ClientSender.toggleQueueSend: channel = " + channel);
      if ( queueSendState == null )
	{
	  queueSendState = new LongHashTable();
	  if ( type == 10 )
	    {
	      synchronized( queueSendState )
		{
		  setMinSendPriority(10, channel );
		  Boolean start =
		    new Boolean( true );
		  queueSendState.put( (long) channel,
				      start );
		}
	      if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was null, set to true for channel " + channel);
	    }
	  else
	    {
	      if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was null, ignored resume flow for channel " + channel);
	    }
	  return;
	}

      synchronized( queueSendState )
	{
	  Boolean state =
	    (Boolean)queueSendState.remove( (long) channel );
	  if ( state == null )
	    {
	      if ( type == 10 )
		{
		  setMinSendPriority( 10, channel );
		  queueSendState.put( (long) channel, 
				      new Boolean( true ));
		  if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was non-null, but there was no entry for this channel, set to true for channel " + channel);
		}
	      else
		{
		  if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was null, but there was no entry for this channel, ignored resume flow for channel " + channel);
		}
	    }
	  else if ( ! state.booleanValue() )
	    {
	      if ( type == 10 )
		{
		  setMinSendPriority(10, channel );
		  queueSendState.put( (long) channel,
				      new Boolean( true ));
		  if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was non-null, was a false entry for this channel, set to true for channel " + channel);
		}
	      else
		{
		  queueSendState.put( (long) channel,
				      new Boolean( false ));
		  if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was non-null, was a false entry for this channel, ignored resume flow for channel " + channel);
		}
	    }
	  else
	    {
	      if ( type == 10 )
		{
		  queueSendState.put( (long) channel,
				      new Boolean( true ));
		  if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was non-null, was a true entry for this channel, ignored stop flow control mgram for channel " + channel);
		}
	      else
		{
		  setMinSendPriority(0,channel);
		  queueSendState.put( (long) channel,
				      new Boolean( false ));
		  
		  if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was non-null, was an entry for this channel, set to false for channel " + channel);
		}
	    }
	}
    }
}
