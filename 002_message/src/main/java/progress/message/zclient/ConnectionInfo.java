package progress.message.zclient;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ETimeout;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.ListNode;

/**
 * Class to store broker connection information
 */
public class ConnectionInfo extends DebugObject implements IQuencher
{    
  // Broker connection
  private Connection connection;

  /**
   * Holds every payload accepted for sending; getNextMgram only takes from it at or above
   * currentPriority.
   */
  private ClientOutQueue outQueue;

  // Payloads
  private IndexedList queuedPayloads;
  // Limiter to prevent over-filling the OutQueue
  private PrioQueueLimiter mgramLimiter;
  // Limiter for the PayloadSenderQueue
  private PrioQueueLimiter   byteLimiter;
  // PayloadSenderQueue
  private PayloadSenderQueue payloadSender;
  /**
   * minEnqueuePriority gates every enqueue wait, asyncMinPriority also gates guaranteed queue
   * sends, and currentPriority is the lowest priority dequeued for sending. All three start at 0.
   */
  private int minEnqueuePriority;
  private int asyncMinPriority;
  private int currentPriority;

  // handle flow control state
  private boolean flowBlocked   = false;
  /**
   * Set only after a pubblocked notice has gone out, so a pubresumed notice is never sent for a
   * block nobody was told about.
   */
  private boolean resumePending = false;
  private long    blockStartTime;
  /**
   * Highest non-empty priority below currentPriority when the block began. The block ends once
   * currentPriority falls to this value or lower.
   */
  private int     maxBlockedPriority;
 
  // list of the blocked destinations used to track the destinations
  // that go from a blocked state to an unblocked state
  private Hashtable blockedDestinations = new Hashtable();


  /**
   * Destinations already reported in a sendblocked notice. A resume-begin for any one of them
   * clears the whole table and sends a single sendresumed notice.
   */
  private Hashtable pendingResumeDestinations = new Hashtable();

      //========================== constructor =============================
  /**
   * Constructor
   *
   * (package access only)
   */
  ConnectionInfo(Connection brokerCxn)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "ConnectionInfo" : null);
    connection = brokerCxn;
    outQueue =  new ClientOutQueue(13);
    queuedPayloads  = new IndexedList();
    // Both limiters use the same settings. The mgram limiter quenches through this object, the
    // byte limiter through a ConnectionQuencher that wraps it.
    mgramLimiter    = new PrioQueueLimiter(250000, 5000, 50000, this);
    byteLimiter     = new PrioQueueLimiter(250000, 5000, 50000,
                        new ConnectionQuencher(this));
    payloadSender = new PayloadSenderQueue(outQueue, 
                                           mgramLimiter, 
                                           queuedPayloads, 
                                           byteLimiter);
  } // end constructor


  /**
   * Gives the payload's length back to the byte limiter at its priority, as a negative add. An
   * unknown id does nothing.
   */
  synchronized void removeNackedMsg(long MessageID)
  {
    ListNode ln = queuedPayloads.remove(MessageID);
    if(ln != null) {
      PayloadWrapper queuedMessage = (PayloadWrapper) ln.obj;
      byteLimiter.add(- queuedMessage.getLength(), queuedMessage.getPriority());
    }
  }    
  
   /**
    * A destination is reported only when it appears in two consecutive snapshots; its first
    * appearance is just recorded. A reported one is also remembered in pendingResumeDestinations.
    */
   synchronized void  updateBlockedDestinations()
    {
	if (payloadSender.checkForBlockedMsgs()) {   
	    // we always get an array, in case it might need to be empty
	    String[] destsArray = payloadSender.getBlockedDestinations();

	    // now if a number of destinations were blocked, make a list
	    // to contain ONLY the destinations that changed state from
	    // blocked to unblocked
	    Vector changedDests = new Vector();
	    for (int i = 0; i < destsArray.length; i++) {
		if (blockedDestinations.containsKey(destsArray[i])) {
		    // if blocked in my already empty blocked hash table
		    // the state changed from blocked to unblocked
		    changedDests.addElement(destsArray[i]);
		    pendingResumeDestinations.put(destsArray[i], destsArray[i]);
		}
	    }
		
	    // reset my blocked hash table simply by removing all entries
	    // and adding back the new set
	    blockedDestinations.clear();
	    for (int j = 0; j < destsArray.length; j++) {
		blockedDestinations.put(destsArray[j], destsArray[j]);
	    }
		
	    // only if some changed - add the resume message to the out queue
	    if (changedDests.size() > 0) {
		String[] changedArray = new String[changedDests.size()];
		changedDests.copyInto(changedArray);
		
		sendBlockedMessage(changedArray);
	    }
	} else {
		// No blocked messages at all empties the snapshot the same way.
		blockedDestinations.clear();
	    // should be left with nothing.
	}
	}

   /**
    * The first check that finds payloads queued below currentPriority only records the start time.
    * Each later check while still blocked sends a pubblocked notice with the elapsed time: started
    * at 1000 ms and now 4500 ms gives 3500. Nothing queued below leaves the flag set; only
    * setMinSendPriority clears it.
    */
   synchronized void updateFlowControlState() {
        if (outQueue.getEnqueuedBelow(currentPriority) > 0) {
            if (!flowBlocked) {
		flowBlocked = true;
		maxBlockedPriority = outQueue.getMaxNonEmptyPriorityBelow(currentPriority);
		blockStartTime = System.currentTimeMillis();
            } else {
		// flow is already blocked - is it time to send this again?
		long timeBlocked = (System.currentTimeMillis() - blockStartTime);
		resumePending = true;
		sendPubBlockedMessage(timeBlocked);
            }
        }
    }

  public Connection getConnection()
  {
    return connection;
  }

  /**
   * Payloads below currentPriority stay queued until setMinSendPriority lowers the threshold.
   */
  public synchronized IMgram getNextMgram()
  {
    return (IMgram) payloadSender.dequeueAtOrAbove(currentPriority);
  }

  private ClientSender getClientSender()
  {
    return (ClientSender)connection.getSender();
  }

   /**
    * Not synchronized itself; every caller here already holds this object's monitor. A null
    * expiration is passed on as 0.
    */
   private void enqueueEnvelope(Envelope theEnv, String destID) throws ENetworkFailure
    {
 
	    Label mLabel = theEnv.getLabel();
	    byte pri = mLabel.getPriority();
	    long guaranteedTracking = theEnv.getGuarTracking();
	    Date expirationDate = mLabel.getExpiration();
	    long expiration = 0L;
	    if (expirationDate != null)
		expiration = expirationDate.getTime();
	    
	    boolean asyncMsg = theEnv.isAsyncDelivery();
	    
	    try {
		// An IOException from syncAll is only printed; the mgram is still queued.
		theEnv.syncAll(connection, ((ClientSender)connection.getSender()).getMessageProtection());
	    } catch(java.io.IOException ioe) { ioe.printStackTrace(); }



	    payloadSender.enqueue(theEnv.getMgram(), pri, 
				  guaranteedTracking, expiration, destID,
				  asyncMsg);

	    ((ClientSender)connection.getSender()).notifyMsgEnqueued();
	    }

  synchronized boolean isAsyncDelivery(long msgID)
    {
	return payloadSender.isAsyncDelivery(msgID);
    }

    synchronized boolean isDestinationBlocked(String destName)
    {
	return payloadSender.isDestinationBlocked(destName);
    }

    /**

      This method will check to see if the current client is blocked or not
      which is determined by the payloadSender.
    */
  synchronized void flushSession()
    {
	// Destinations are refreshed before the publisher-level state, and either step may queue admin
	// notices.
	updateBlockedDestinations();
	updateFlowControlState();
    }
	    
  /**
   * A failed nack is dropped silently.
   */
  synchronized void nack(long msgID)
    {
	try {
	    payloadSender.nack(msgID);
	} catch (Exception e) {
	}
    }

  /**
   * Wakes threads parked in the enqueue waits so they recheck whether the connection dropped.
   */
  synchronized void notifyBlockedSenders() {
    notifyAll();
  }  
  
  synchronized void onBlock(String destName, boolean isQueue) {
    try {
      payloadSender.onBlock(destName, isQueue);
    } catch (Exception e) {
      // ignore
    }
  }
  
  synchronized void onResumeBegin(String destName, boolean isQueue)
    {
	payloadSender.onResumeBegin(destName, isQueue);
	// Only a destination that was reported as blocked triggers the resumed notice.
	if (pendingResumeDestinations.get(destName) != null) {
		blockedDestinations.remove(destName);
		pendingResumeDestinations.clear();
		sendResumedMessage();
	} 
    }

    synchronized void onResumeComplete(String destName, boolean isQueue)
    {
	payloadSender.onResumeComplete(destName, isQueue);
    }

  synchronized void ack(long MessageID)
  {
    ListNode ln = queuedPayloads.remove(MessageID);
   
    if(ln != null) {
      PayloadWrapper queuedMessage = (PayloadWrapper) ln.obj;
     
      byteLimiter.add(- queuedMessage.getLength(), queuedMessage.getPriority());
    }
  }

  
  /**
   * Send a Mgram
   */
  public synchronized void send(IMgram mgram)
    {
    try
      {
    if (debugOn)
      debug("got mgram type " + mgram.getType() + ", size " + mgram.length());

	byte priority = mgram.getPriority();

	try
	  {
	    waitUntilSendable(priority);
	  }
	catch(java.lang.InterruptedException e)
	  {
	    Thread.currentThread().interrupt();
	  }

	// Enqueue the payload and notify
	try
	  {
	    payloadSender.enqueue(mgram, priority);
	  }
	catch(Exception e)
	  {
	  }

     ((ClientSender)connection.getSender()).notifyMsgEnqueued();        
      }
	catch(ENotConnected u)
	  {
	  } // connection closed
    } // end send

  public synchronized void send(Envelope theEnv)
      throws ENetworkFailure, EInterrupted, EFlowControlException
  {
    try {
    byte priority = theEnv.getLabel().getPriority();
    // Only a guaranteed queue message is held to asyncMinPriority while waiting.
    boolean guaranteed = (theEnv.isGuaranteed() && theEnv.isQueueMessage());
    String topicID = ((theEnv.getMessage() == null) ?
		      null :
		      theEnv.getMessage().getSubject());

    // Null routing gives the topic alone; otherwise routing and topic are joined by "::". With
    // topic "t", routing "" gives "::t" and routing "r1" gives "r1::t".
    String routing = theEnv.getRouting();
    String appID;
    if (routing != null) {
      if (routing.equals(""))
	appID = "::" + topicID;
      else
	appID = routing + "::" + topicID;	
    } else {
      appID = topicID;
    }

    boolean asyncMsg = false;

    // Null topics and "$ISYS." topics skip the fail-fast checks.
    if (topicID != null && 
	(!topicID.startsWith("$ISYS.")) ) {
      
      // With flow control disabled the send fails at once instead of waiting. A priority below
      // currentPriority gives 301, a blocked queue destination gives 311. asyncMsg can become true
      // only on this path.
      if (connection.isFlowControlDisabled()) {    
	if (priority < currentPriority) {
		throw new EFlowControlException(301, 
				prAccessor.getString("STR183"));
	  }

	if (theEnv.isQueueMessage()) {
	  boolean destBlocked = isDestinationBlocked(appID);
	  if (destBlocked) {
	    throw new EFlowControlException(311, 
					  prAccessor.getString("QUEUE_DEST_BLOCKED"));
	  }

	  asyncMsg = theEnv.isAsyncDelivery();
	}
      }   
    }

    // Returns false only for an async send whose destination is blocked; otherwise it returns true
    // or throws.
    boolean destAbleToHandleMsg = 
      waitUntilEnqueueable(priority, guaranteed, asyncMsg, appID);
  
    if (asyncMsg && !destAbleToHandleMsg) {
      throw new EFlowControlException(301, 
				      prAccessor.getString("STR183"));
    }

    // Enqueue the payload and notify
    enqueueEnvelope(theEnv, appID);
    } catch(java.lang.InterruptedException e) { throw new EInterrupted(); }
  }

  /**
   * This timed form tests only minEnqueuePriority. It does not check blocked destinations or
   * asyncMinPriority.
   */
  public synchronized void send(Envelope theEnv, long timeout) 
      throws ENetworkFailure, ETimeout, EInterrupted, 
             EFlowControlException
  {
    try {
      byte priority = theEnv.getLabel().getPriority();
      String topicID = ((theEnv.getMessage() == null) ?
			null :
			theEnv.getMessage().getSubject());
      
      String routing = theEnv.getRouting();
      String appID;
      if (routing != null) {
	if (routing.equals(""))
	  appID = "::" + topicID;
	else
	  appID = routing + "::" + topicID;	
      } else {
	appID = topicID;
      }
      
      // If this is an ISYS message, then skip the check.
      if (topicID != null && 
	  (!topicID.startsWith("$ISYS.")) ) {
	
	if (connection.isFlowControlDisabled()) {    
	  if (priority < currentPriority) {
	    throw new EFlowControlException(301, 
					    prAccessor.getString("STR183"));
	  }
	}
      }
      
      waitUntilSendableWithTimeout(priority, timeout);      
      
      // Enqueue the payload and notify
      enqueueEnvelope(theEnv, appID);
    } catch (java.lang.InterruptedException e) { throw new EInterrupted(); }
  }

  /**
   * Admin notices go straight to enqueueEnvelope at priority 12 with route limit 1, so they never
   * wait on the enqueue thresholds. If the connection is down or a write fails, the notice is lost
   * silently.
   */
  private synchronized void sendBlockedMessage(String[] destNames)
  {
    String userName = connection.getPrincipal().getName();
    String exId = connection.getApplicationId();
    String topicName = SessionConfig.getAdminPrefix(userName, exId) + "." + "sendblocked";

    try {
	// include a list of all the destinations that are now blocked,
	// within the block msg
	Message msg = new Message(topicName);
	// Payload: the count, then each name as UTF.
	msg.writeInt(destNames.length);

	// Each name loses its first three characters, so every name must be at least that long.
	for (int i = 0; i < destNames.length; i ++) {
		// remove the $Q. from the name as we send it not be seen as a raw dest...
		msg.writeUTF(destNames[i].substring("$Q.".length()));
	}
	
	Label label = new Label();
	label.setPriority((byte) 12);
	label.setRouteLimit(1);
	
	enqueueEnvelope(new Envelope(msg, label), msg.getSubject());
    } catch (ENetworkFailure e) { return; // out of luck - the connection is down
    } catch (java.io.IOException ignore) { }
  }
    
    private synchronized void sendResumedMessage()
    {
	String userName = connection.getPrincipal().getName();
	String exId = connection.getApplicationId();
	String topicName = SessionConfig.getAdminPrefix(userName, exId) + "." + "sendresumed";
	
	try {
	    Message msg = new Message(topicName);
	    
	    Label label = new Label();
	    label.setPriority((byte) 12);
	    label.setRouteLimit(1);
	    
	    enqueueEnvelope(new Envelope(msg, label), msg.getSubject());
	} catch (ENetworkFailure e) { return; // out of luck - the connection is down
	} catch (java.io.IOException ignore) { }
    }

    /**
     * Payload: client id (long), current priority (int), blocked time in ms (long).
     */
    private synchronized void sendPubBlockedMessage(long timeInMillis)
    {
	String userName = connection.getPrincipal().getName();
	String exId = connection.getApplicationId();
	String topicName = SessionConfig.getAdminPrefix(userName, exId) + "." + "pubblocked";
	
	try {
	    // now add the info specific to this notice
	    Message msg = new Message(topicName);
	    
	    msg.writeLong(connection.getClientId());
	    msg.writeInt(currentPriority);
	    msg.writeLong(timeInMillis);
	    
	    Label label = new Label();
	    label.setPriority((byte) 12);
	    label.setRouteLimit(1);

	    enqueueEnvelope(new Envelope(msg, label), msg.getSubject());
	} catch (ENetworkFailure e) { return; // out of luck - the connection is down
	} catch (java.io.IOException ignore) { }
    }

    /**
     * Payload: client id (long) only.
     */
    private synchronized void sendPubResumedMessage()
    {
	String userName = connection.getPrincipal().getName();
	String exId = connection.getApplicationId();
	String topicName = SessionConfig.getAdminPrefix(userName, exId) + "." + "pubresumed";
	
	try {
	    // now add the info specific to this notice
	    Message msg = new Message(topicName);
	    
	    msg.writeLong(connection.getClientId());
	    
	    Label label = new Label();
	    label.setPriority((byte) 12);
	    label.setRouteLimit(1);
	  
	    enqueueEnvelope(new Envelope(msg, label), msg.getSubject());
		
	} catch (ENetworkFailure e) { return; // out of luck - the connection is down
	} catch (java.io.IOException ignore) { }
    }

  //===============================================================
  // MINIMUM PRIORITIES
  //===============================================================

  /** Sets the minimum priority at which this queue will accept messages.
   */
  synchronized public void setMinEnqueuePriority(int priority)
  {
    minEnqueuePriority = priority;
    // Wakes enqueue waiters so they retest against the new threshold.
    notifyAll();    
  }

   /** Sets the minimum priority at which this queue will accept Async messages.
   */
    synchronized void applyMinEnqueuePriority(int priority)
  {
    asyncMinPriority = priority;
    notifyAll();
  }


  /** Sets the minimum priority at which this queue will send messages.
   */
  synchronized void setMinSendPriority(int priority)
  {
      // Does not wake waiters; the enqueue waits never read currentPriority. The block clears once
      // the new priority reaches the blocked payloads. With payloads at 3 and 5 under
      // currentPriority 8, maxBlockedPriority is 5, so setting 5 clears it and 6 does not.
      currentPriority = priority;
      if (flowBlocked) {
      	if (priority <= maxBlockedPriority) {
		flowBlocked = false;
		maxBlockedPriority = -1;
		if (resumePending)
		{
			resumePending = false;
			sendPubResumedMessage();
		} 
      	}
      }
  }

  //===============================================================
  // ENQUEUEING
  //===============================================================

  /**
   * Wait until a payload of the given priority can be sent.
   *
   * @param priority the priority of the data
   *
   * @return whether the data can be enqueued
   *
   * @exception ENotConnected if the connection goes away in the meantime
   * @exception InterruptedException if the thread is interrupted
   */
  synchronized boolean waitUntilSendable(byte priority)
  throws ENotConnected, InterruptedException
  {
    return waitUntilEnqueueable(priority, false, false, null);
  }

  /**
   * The remaining time is recomputed after every wakeup, so unrelated wakeups only shorten the
   * next wait: with a timeout of 2000 ms, a wakeup after 500 ms waits 1500 more. A timeout of 0 or
   * less throws ETimeout at once unless already sendable.
   */
  synchronized boolean waitUntilSendableWithTimeout(byte priority, long timeout) 
  throws ENotConnected, ETimeout, InterruptedException
  {
    // Check quickly first 
    if (priority >= minEnqueuePriority)
      return true;

    if (((ClientSender)connection.getSender()).getConnDropped())
      throw new ENotConnected();

    long then = System.currentTimeMillis();
    long endTime = then + timeout; 

    while (then < endTime) {
      wait(endTime - then);

      if (priority >= minEnqueuePriority)
	return true;

      if (((ClientSender)connection.getSender()).getConnDropped())
	throw new ENotConnected();	
      
      then = System.currentTimeMillis();
    } 

    throw new ETimeout();
  } 

  /**
   * Wait until it is possible to enqueue a Payload of the given priority.
   *
   * @param priority the priority of the data
   *
   * @return true once the payload can be enqueued, false if the async
   *         destination is blocked
   *
   * @exception ENotConnected if the connection goes away in the meantime
   * @exception InterruptedException if the thread is interrupted
   */
  synchronized boolean waitUntilEnqueueable(byte   priority, 
                                            boolean guaranteed, 
                                            boolean asyncDelivery,
					    String dest)
    throws ENotConnected, InterruptedException
    {
	  
    // Check quickly first - low priority messages, for example
    if (priority >= minEnqueuePriority && 
	(!guaranteed || priority >= asyncMinPriority))
      return true;

      // Check for alive
    if (((ClientSender)connection.getSender()).getConnDropped()) {
      throw new ENotConnected();
    }

    // The blocked-destination test runs before every wait. An async send to a blocked destination
    // therefore returns false at once, or on the first wakeup after the destination becomes
    // blocked. wait() has no limit, so progress needs a notifyAll from a threshold setter or
    // notifyBlockedSenders.
    while (true)
    {
	if (asyncDelivery && dest != null) {
		boolean destBlocked = isDestinationBlocked(dest);
		if (destBlocked) {
			return false;
		}
	}

      // Wait for state to change, and check for frozen
      wait();
      if (((ClientSender)connection.getSender()).getConnDropped())
        throw new ENotConnected();

      // See if we can enqueue now that state has changed
      if (priority >= minEnqueuePriority && (!guaranteed || priority >= asyncMinPriority))
        return true;
     
    }
    } // end of waitUntilEnqueueable

} // end class ConnectionInfo
