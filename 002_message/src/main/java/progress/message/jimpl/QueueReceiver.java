package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

/*
 * Point-to-point receiver for a queue.
 */
public class QueueReceiver extends MessageConsumer implements
        progress.message.jclient.QueueReceiver 
{

    javax.jms.Queue      queue   = null;
    private IMessageHandler _handler;
    private Subscription subscription = null;

    int                  outstandingRequested    = 0;
    private int          _prefetchCount          = 3;
    private int          _prefetchThreshold      = 1;
    private boolean      _nonBlocking            = false;
    private Object       _waitLock               = new Object();
    private boolean      _pullPending            = false;
    private progress.message.zclient.Message _prefetchMessage = null;
    private Envelope     _prefetchEnvelope       = null;
    private progress.message.zclient.Message _pullMessage     = null;
    private Envelope     _pullEnvelope           = null;
    boolean[]       messageAvailable        = new boolean[1];
    private Hashtable    _activeThreads          = new Hashtable();

    public QueueReceiver(QueueConnection qconn, QueueSession qsession, 
            javax.jms.Queue queue, String messageSelector,
            IMessageHandler handler) throws 
            JMSException 
    {
	// create the MessageConsumer for the owning session
	super(qsession);
	
	// can't create if the queue is null
	if (queue == null) 
	{
	    throw new InvalidDestinationException(
		    prAccessor.getString("DEST_Q_NULL")
	    );
	}

	long likeClientID = 0;
	String prefix = null;

	if (qconn == null) {

	    // When created through Session, the parent and owner
	    // connection are the same for convenience

            this.connection = qsession.connection;
	    likeClientID = qsession.zconnection.getClientId();
	    // The prefix marks the client subscriptions. The connection-owned variant adds "$CC$" in
	    // front of "$QR$".
	    prefix = "$QR$";  // prefix to encode into client subscriptions;
	} 
	else 
	{
	    // we have a queue connection
	    connectionOwned = true;
	    this.connection = qconn;
	    likeClientID = qconn.clientConnection.getClientId();
	    prefix = "$CC$$QR$";
	}

	// Only a local queue is accepted: one without a node name, with an
	// empty node name, or with the connection's routing node name.
	String nqn = DestUtil.getNodeName(queue);
	String connRNode = connection.getRoutingNodeName();
	// A null or empty node name, or the connection's own routing node, passes; any other node is
	// refused as remote.
	if (nqn != null && !nqn.equals(connRNode) && !nqn.equals("")) {
	    throw new InvalidDestinationException(prAccessor.getString("QUEUERECEIVER_CANNOT_USE_REMOTE_QUEUE"));
	}

	try 
	{
	    this.queue = queue;

	    // add the queue to the connection count list
	    ((QueueConnection) connection).incrementReceivedCount();

	    // create the session handler for this receiver
	    zmessageHandler = new ReceiverSessionHandler(this,!this.connectionOwned);
	    zmessageHandler.setGuaranteed(true);
        
	    zconnection = new progress.message.zclient.Connection(prefix,
                null, zmessageHandler);

	    // add the new connection to the list of children for the parent 
	    // connection
	    connection.trackChildConnection(zconnection);

	    // connect to the broker (validate the connection)
	    zconnection.connect(connection.clientConnection, likeClientID);
    
	    // send the open request to set up the client connection
	    try 
	    {            
	        this.messageSelector = messageSelector;
	        // The selector is sent to the broker, and the reply decides whether it is valid. Error
	        // code 1 means an invalid selector, 2 means not authorised, and anything else is a
	        // general failure.
	        sendOpenRequest(messageSelector);
	    } 
	    catch (JMSException jmse) 
	    {
	        // remove this child connection from the parent
	        connection.untrackChildConnection(zconnection);

	        // must clean up the connection since we weren't able to
	        // open a destination on the client
	        zconnection.disconnect( true );
	        // Before the error is rethrown, the child connection is untracked and disconnected so
	        // no half-open connection is left behind.
	        throw jmse;
	    }
    
	    // bind to the unique client queue
	    // $QSYS.client.<uid>.<app-id>.*
	    String subject = "$QSYS.client." +
		    zconnection.getEffectiveUid()   + "." +
		    zconnection.getApplicationId() + "." +
		    "*";
	    
	    zmessageHandler.bind(subject);

	    String qAddr = queueAddress(DestUtil.getQueueName(this.queue));

	    // SPECIAL CASE: 
	    // a receiver on the dead message queue binds to all queues
	    // "$Q.SonicMQ.deadMessage"  -- >> "$Q.#"
	    if( qAddr.equals( "$Q.SonicMQ.deadMessage" ) )
	    {
		qAddr = queueAddress( "#" );
	    }
	    
	    // make sure the queueAddress gets bound to the QueueSession						
	    zmessageHandler.bind(qAddr);

	    if (handler != null) {
		this._handler = handler;
	    } else {
		this._handler = new DefaultQueueHandler(this);
	    }

	    // we must also bind the HandleContains to the queue name
	    zmessageHandler.bind(qAddr, this._handler);
	    
	    // Prefetch related
	    int count = ((QueueConnection) session.connection).getPrefetchCount();
	    // Configured values replace the defaults of 3 and 1 only when they are valid: a count must
	    // be positive and a threshold non-negative.
	    if(count > 0) 
	    {
		_prefetchCount = count;
	    }
	    
	    count = ((QueueConnection) session.connection).getPrefetchThreshold();
	    if(count >= 0) 
	    {
		_prefetchThreshold = count;
	    }

	    // prefetch disabled: one message at a time
	    if(session.isPrefetchDisabled()) 
	    {
		// With prefetch disabled, requests go one message at a time, and a new request is made
		// only when nothing is queued or outstanding.
		_prefetchCount = 1;
		_prefetchThreshold = 0;
	    }
	    
	    if (!connectionOwned) 
	    {
		qsession.addReceiver(this);
	    } 
	    else 
	    {
		qconn.addReceiver(this);
	    }
	    // The envelopes must exist before delivery starts below, because notifyMessageAvailable
	    // may publish a prefetch request right away.
	    createPrefetchEnvelopes();

	    // check to see if we were stopped; if not, start delivery on the child connection,
	    // which the broker holds until asked
	    if (!connectionOwned) {
		// The receiver is already registered by this point, so a start that happens after this
		// check still reaches it.
		synchronized(qsession.deliveryStarted) {
		    if (qsession.deliveryStarted[0])
			notifyMessageAvailable(true);
		}
	    } else {
		synchronized(qconn.startedFlag) {
		    if (qconn.startedFlag[0])
			notifyMessageAvailable(true);
		}
	    }
	} 
        catch (ESecurityPolicyViolation sec) 
        {
            // cleanup the connection
            if (zconnection != null) {
                zconnection.cleanUp();
            }
	    throw new JMSSecurityException(
	        prAccessor.getString("NOT_AUTH_RECV") +
	        DestUtil.getQueueName(this.queue)
	    );
	} 
    catch (EParameterIsNull nul) 
    {
	   // cleanup the connection
        if (zconnection != null) {
            zconnection.cleanUp();
        }
	    throw JMSExceptionUtil.createJMSException(nul);
	} 
    catch (EInvalidSubjectSyntax inv) 
    {
	   // cleanup the connection
        if (zconnection != null) {
            zconnection.cleanUp();
        }
	    throw JMSExceptionUtil.createJMSException(inv);
	} 
    catch (ENetworkFailure net) 
    {
	   // cleanup the connection
        if (zconnection != null) {
            zconnection.cleanUp();
        }
	    throw JMSExceptionUtil.createJMSException(net);
	} 
    catch (EUnusableConnection unus) 
    {
	   // cleanup the connection
        if (zconnection != null) {
            zconnection.cleanUp();
        }
	    throw JMSExceptionUtil.createJMSException(unus);
	} 
    catch (EGeneralException gen) 
    {
	  // cleanup the connection
        if (zconnection != null) {
            zconnection.cleanUp();
        }
	    throw JMSExceptionUtil.createJMSException(gen);
	} 
    catch (JMSException jme) 
    {
	   // cleanup the connection
        if (zconnection != null) {
            zconnection.cleanUp();
        }
        throw jme;
	}
    } // end constructor


    /////////////////////////////////////////////
    // constructors
    /////////////////////////////////////////////


    /*
     * Creates a QueueReceiver through a session
     */
    public QueueReceiver(QueueSession session, javax.jms.Queue queue)
	    throws JMSException 
    {
	this(null, session, queue, null, null);
    }

    /*
     * Creates a QueueReceiver with a message selector through a session
     */
    public QueueReceiver(QueueSession session, javax.jms.Queue queue, 
            String messageSelector)
	    throws JMSException 
    {
	this(null, session, queue, messageSelector, null);
    }
    
    static boolean getNonBlocking(QueueReceiver rcv) { return rcv._nonBlocking; }
    
    static void setNonBlocking(QueueReceiver rcv, boolean v) { rcv._nonBlocking = v; }
    
    static Object getWaitLock(QueueReceiver rcv) { return rcv._waitLock; }

    static boolean isPullPending(QueueReceiver rcv) { return rcv._pullPending; }
    
    static void setPullPending(QueueReceiver rcv, boolean v) { rcv._pullPending = v; }

    public void acknowledge(Envelope env) throws JMSException 
    {
	try 
	{
	    session.getZsession().acknowledgeQmsg(env, 
                zconnection.getClientId());
	} 
    catch(ENetworkFailure ne) 
    {
	    throw JMSExceptionUtil.createJMSException(ne);
	} 
    catch(ETransactionFailure te) 
    {
	    throw JMSExceptionUtil.createJMSException(te);
	} 
    catch(ESecurityPolicyViolation se) 
    {
	    JMSException e = new JMSSecurityException(se.getMessage());
	    e.setLinkedException(se);
	    throw e;
	} 
    catch(EGeneralException ge) 
    {
	    throw JMSExceptionUtil.createJMSException(ge);
	}
    }

    private void removeCurrentThread() 
    {
	_activeThreads.remove(Thread.currentThread());
    }

    public void close() throws JMSException 
    {
	super.close();
    }

    /*
     * AssuredQueueReceiver api
     */
    void closeResources() throws JMSException 
    {
	// If the session or any session of the connection still needs this consumer, the close is
	// deferred. Delivery is stopped and passiveClose is set, but the bindings stay in place.
	if (!connectionOwned) 
	{
	    if (!session.canCloseConsumer(this)) 
	    {
		this.stopDelivery();
		this.passiveClose = true;
		return;
	    }
	} else if (!connection.isClosing()) {
	    Enumeration e = connection.getSessions();
	    while (e.hasMoreElements()) 
        {
		if (!((Session) e.nextElement()).canCloseConsumer(this)) 
        {
		    this.stopDelivery();
		    this.passiveClose = true;
		    return;
		}
	    }
	}

	// From here the full teardown runs. passiveClose is cleared first.
	this.passiveClose = false;

	try 
    {
	    session.setPendingAcknowledge(null);
	} 
    catch (JMSException jme0) 
    {

	    // if the connection is closed, that's fine, keep
	    // processing so the bindings get torn down
	    Exception ex = jme0.getLinkedException();

	    // An acknowledgement that fails only because the connection is gone is ignored, so
	    // unbinding and disconnecting still happen. Any other failure stops the close.
	    if (ex != null  && ex instanceof ENotConnected) 
	    {
		    // do nothing
		} else 
        {
		    // otherwise, throw the exception
		    throw jme0;
		}
	}

	// remove the child connection
	this.connection.untrackChildConnection(this.zconnection);

	try 
	{
        // cancel the subscription 
        // (if the connection has been closed, this will fail just
        // keep processing...)
        try {
            if (subscription != null)
                subscription.cancel();
        } catch (ENotConnected nc) {
            // do nothing...
        }

	    String sub = queueAddress(DestUtil.getQueueName(queue));

        // Both bindings made in the constructor are removed: the plain queue address and the one
        // tied to the handler.
        zmessageHandler.unbind(sub);
	    zmessageHandler.unbind(sub, this._handler);

	    // make sure to release receive() requests
	    updateMessageAvailable(false);

	    // clean up the queue session
	    if (!connectionOwned) 
		{
	    	// empty the queue
	    	synchronized(this.getReceivedMessagesQueue()) 
	    	{
	    	    this.getReceivedMessagesQueue().removeAllMessages();
	    	    this.getReceivedMessagesQueue().notifyAll();
	    	}

        // remove it from the session
        ((QueueSession) session).removeReceiver(this);
	    } else {
		( (QueueConnection) connection).removeReceiver(this);
	    }
        
        // try to disconnect; a connection that is not ours throws ENotConnected
        try {
            zconnection.disconnect(false);
        } catch (ENotConnected ex) {
            // well, nothing more we can do here...
        }
	} catch (EParameterIsNull par) {
	    throw JMSExceptionUtil.createJMSException(par);
	} catch (ENetworkFailure net) {
	    throw JMSExceptionUtil.createJMSException(net);
	} catch (ESecurityPolicyViolation sec) {
	    JMSException e = new JMSSecurityException(sec.getMessage());
	    e.setLinkedException(sec);
	    throw e;
	} catch (EGeneralException gen) {
	    throw JMSExceptionUtil.createJMSException(gen);
	}
    } // end closeResources()

    /**
     *  return the close receiver address using the effective uid
     *  and app id
     */
    String getCloseReceiverAddress() 
    {
	    String userName = zconnection.getEffectiveUid();
	    String appName = zconnection.getApplicationId();

	    StringBuffer buf = new StringBuffer();
	    buf.append(SessionConfig.getAdminPrefix(userName, appName)).
	    append(".closeReceiver");

	    return buf.toString();
    } // end getCloseReceiverAddress()

    /*
     * Queue decrementing
     */
    public synchronized void decrementOutstandingRequested() 
    {
	    outstandingRequested--;
    }

    /*
     * Returns the subscription name
     */
    String queueAddress(String theName) 
    {
	    return "$Q." + theName;
    }

    /*
     * Returns the client id of the client connection
     */
    long getClientIdValue() 
    {
	    return zconnection.getClientId();
    }

    /*
     * Returns the prefetchcount for the receiver
     */
    public int getPrefetchCount() 
    {
	    return _prefetchCount;
    }

    /*
     * Returns the prefetchthreshold for the receiver
     */
    public int getPrefetchThreshold() 
    {
	    return _prefetchThreshold;
    }

    /*
     * Returns the queue of this receiver
     */
    public javax.jms.Queue getQueue() throws JMSException 
    {
	    if (isClosing()) 
        {
	        throw session.createClosedException();
	    }
	    return queue;
    }

    private boolean hasActiveReceivers() 
    {
	    // This is true while at least one thread is blocked in receive.
	    return _activeThreads.isEmpty() ? false : true;
    }

    /**
     *  send a close receiver request for this queue
     */
    private void sendCloseRequest() 
        throws JMSException, EGeneralException 
    {
	    // construct the close receiver message
	    progress.message.zclient.Message message =
	            new progress.message.zclient.Message(getCloseReceiverAddress());
	    
	    // add the queue name
	    try 
        {
	        message.writeUTF(DestUtil.getQueueName(queue));
	    } 
        catch (IOException e) 
        {
	        throw JMSExceptionUtil.createJMSException(e);
	    }

	    Envelope req = new Envelope(message);

	    zmessageHandler.getSession().request(req);
    }

    /*
     * Used when we want to publish a prefetch request.
     */
    public void makeGetRequest() throws EGeneralException 
    {
	    // Lock order here is closeLock, then receivedMessagesQueue. Other paths that take both locks
	    // must keep this order so the two cannot block each other.
	    synchronized (closeLock) 
	    {
	  	    if (!isClosing()) 
            {
		        synchronized(receivedMessagesQueue) 
                {
		            int size = receivedMessagesQueue.size();
		            // Prefetch gate: a new batch is requested only when queued plus
		            // already-requested messages have fallen to the threshold. With count 3 and
		            // threshold 1, 0 queued and 0 outstanding publishes and sets outstanding to 3;
		            // 1 queued and 1 outstanding (2 > 1) sends nothing.
		            if (size + outstandingRequested <= _prefetchThreshold) 
	            	{
		        		zmessageHandler.getSession().publish(_prefetchEnvelope, 0,false);
		        		// The counter grows by the full batch size before any message arrives;
		        		// decrementOutstandingRequested lowers it one at a time, and
		        		// updateMessageAvailable resets it to zero when delivery stops.
		        		outstandingRequested += _prefetchCount;
		            }
		        }
	        }
	    }

    } 


    /*
     * Publishes a pull request and waits until it has been answered.
     */
    void waitForPull()  
        throws EGeneralException, JMSException 
    {
      if (isClosing())
        return;

	// The pending flag is set before the pull is published, so an answer that comes back quickly
	// finds the flag already true and can clear it.
	synchronized(receivedMessagesQueue)
	{
	    _pullPending = true;

	    zmessageHandler.getSession().publish(_pullEnvelope, 0,false);
        // A pull asks for one message, so the outstanding count goes up by one rather than by the
        // prefetch count.
        outstandingRequested++;
    }

	try 
	{
	    // The flag is checked again under _waitLock, so if the answer cleared it between the
	    // publish and this block, the wait is skipped instead of blocking with no wakeup.
	    synchronized(_waitLock) 
	    {
		if(_pullPending) 
		{
		    // This is a single wait with no loop. Whatever notifies _waitLock ends it, even a
		    // spurious wakeup. Interruption becomes a JMSException with code -24.
		    _waitLock.wait();
		}
	    }
    } 
    catch(InterruptedException e) 
	{
        throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("STR006"), String.valueOf(-24), e);
    }
    }


    /**
     *  send an open receiver request for this queue
     */
    private void sendOpenRequest(String messageSelector) 
        throws JMSException, EGeneralException 
    {
        if( isClosing() )
            return;
        
        // construct a message to open the consumer on the queue
        progress.message.zclient.Message message =
                new progress.message.zclient.Message(getOpenReceiverAddress());

        try {
            // queue name
            message.writeUTF(DestUtil.getQueueName(queue));
            
            // message selector
            message.writeUTF( 
                messageSelector == null ? "" : messageSelector 
            );

            Envelope req = new Envelope(message);

            // make the request
            progress.message.zclient.Message reply = zmessageHandler.getSession().request(req);
            
            if (!reply.readBoolean()) 
            {
                String errMsg = reply.readUTF();
                int errCode = reply.readInt();

                if (errCode == 1) 
                {
                    throw new InvalidSelectorException(errMsg);
                } 
                else if (errCode == 2) 
                {
                    throw new JMSSecurityException(
                            prAccessor.getString("NOT_AUTH_RECV") +
                            DestUtil.getQueueName(queue)
                            );
                } else {
                    throw JMSExceptionUtil.createJMSException(errMsg, null);
                }
            }

            // reply must be good, do nothing
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException( e );
        }
    }

    /**
     *  return the open receiver address using the effective uid
     *  and app id
     */
    String getOpenReceiverAddress()  
    {
        String userName = zconnection.getEffectiveUid();
        String appName = zconnection.getApplicationId();

        StringBuffer buf = new StringBuffer();
        buf.append(SessionConfig.getAdminPrefix(userName, appName)).
        append(".openReceiver");
        return buf.toString();
    }

    /**
     * Creates prefetch related envelopes
     */
    void createPrefetchEnvelopes() throws JMSException 
    {
	    String qName = null;
	    try 
        {
	        qName = queueAddress(DestUtil.getQueueName(queue));
	    } catch(JMSException jmse) 
        {
	        throw JMSExceptionUtil.createJMSException(jmse);
	    }

	    // prefetch message
        _prefetchMessage = new progress.message.zclient.Message(qName);
        // Kind 1 is a prefetch request for _prefetchCount messages. Kind 2 below is a pull
        // request. Both go to the queue's "$Q." address with ptp set to 13.
        _prefetchMessage.writeShort(1);
        _prefetchMessage.writeInt(_prefetchCount);

	    _prefetchEnvelope = new Envelope(_prefetchMessage);
	    _prefetchEnvelope.setPtp((byte)13);

	    // Pull message
	    _pullMessage = new progress.message.zclient.Message(qName);
        _pullMessage.writeShort(2);
        _pullMessage.writeInt(_prefetchCount);

	    _pullEnvelope = new Envelope(_pullMessage);
	    _pullEnvelope.setPtp((byte)13);
    }

    /* (non-Javadoc)
     * @see javax.jms.MessageConsumer#receive()
     */
    public javax.jms.Message receive() throws JMSException 
    {
	    Message retobj;

	    session.checkDeliveryType(1);
	    
	    if (!isClosing() && !session.isClosing()) 
	    {
	        session.setPendingAcknowledge(null);
	    } 
        else 
        {
            throw session.createClosedException();
	    }

	    // wait until delivery has been started
	    synchronized(messageAvailable) 
        {
	        // The loop ends on either delivery start or closing. The isClosing check after
	        // makeGetRequest reports the closed case as an error with code -5.
	        while(!messageAvailable[0] && !isClosing()) 
	    	{
	            try 
		        {
		            messageAvailable.wait();
		        } catch (InterruptedException e) 
		        {
		            throw JMSExceptionUtil.createJMSException(
	                        prAccessor.getString("STR006"), 
	                        String.valueOf(-24), e);
		        }
	        }
	    }


	    try 
	    {
	        makeGetRequest();
	    } catch (EGeneralException e) 
	    {
	        throw JMSExceptionUtil.createJMSException(e);
	    }


	    if (isClosing()) 
	    {
	        throw JMSExceptionUtil.createJMSException( 
	        		prAccessor.getString("Q_RECEIVER_CLOSED"), 
	        		new Integer(-5).toString(), null);
	    }

	    // Registration marks this thread as an active receiver for the duration of the blocking
	    // read, so notifyMessageAvailable keeps requesting more messages. The finally block
	    // removes the mark even if the read throws.
	    registerCurrentThread();
	    try 
	    {
	        retobj = getReceivedMessagesQueue().nextMessage();
	    } 
        finally 
	    {
	        removeCurrentThread();
	    }

	    // If the receiver closed while this thread was blocked in nextMessage, null is returned
	    // and whatever was taken is not prepared.
	    if (isClosing())
	    {
	        return null; // silent return when closed
	    }

	    return deliverMessage(retobj);
    } // end receive()


    /* (non-Javadoc)
     * @see javax.jms.MessageConsumer#receive(long)
     */
    public javax.jms.Message receive(long minRecvTimeout) 
    	throws JMSException 
    {
    	// if timeout is 0, we will block until a message arrives or the
    	// consumer is closed
    	if( minRecvTimeout == 0 ) 
    	{
    	    // A zero timeout means wait indefinitely, as in the no-argument receive; it is not
    	    // treated as an immediate poll.
    	    return receive();
    	}
    
    	Message retobj;
    
    	if (!isClosing() && !session.isClosing()) 
    	{            
    	    session.checkDeliveryType(1); 
    	    session.setPendingAcknowledge(null);
    	} 
    	else 
    	{
    	    throw session.createClosedException();
    	}
    
    	long t0 = System.currentTimeMillis();
    	long timeout = minRecvTimeout;
    	
    	synchronized(messageAvailable) 
    	{
    	    while ( !messageAvailable[0] && !isClosing() ) 
    	    {
        		try 
        		{
        		    messageAvailable.wait( timeout );
        			// The deadline is measured from t0, not from this wait call, so repeated
        			// wakeups cannot stretch the total time. For example, with a 1000 ms timeout,
        			// waking at 400 ms leaves the next wait 600 ms.
        			if (System.currentTimeMillis() - t0 >= minRecvTimeout) 
                    {
        			    return null;
        			}
        		} 
                catch (InterruptedException e) 
        		{
        		    throw JMSExceptionUtil.createJMSException(
        		            prAccessor.getString("STR006"), 
        		            String.valueOf(-24), e
        		    );
        		}
        		timeout = minRecvTimeout - (System.currentTimeMillis() - t0);
    	    }
    	}
    
    	try 
    	{
    	    makeGetRequest();
    	} 
        catch (EGeneralException e) 
    	{
    	    throw JMSExceptionUtil.createJMSException(e);
    	}
    	
    	// Time spent issuing the get request also counts against the caller's timeout. If the
    	// budget is already used up, null is returned without reading the queue.
    	timeout = minRecvTimeout - (System.currentTimeMillis() - t0);
    	if (timeout <= 0) {
    	    return null;
    	}
    
    	if (isClosing()) 
    	{
    	    return null; // return null when closed
    	}
    
        registerCurrentThread();
	    try 
	    {
	        retobj = getReceivedMessagesQueue().nextMessage(timeout);
	    } 
        finally 
	    {
    	    removeCurrentThread();
    	}
    
    	return deliverMessage(retobj);
    } // end receive(long)

    /* (non-Javadoc)
     * @see javax.jms.MessageConsumer#receiveNoWait()
     */
    public javax.jms.Message receiveNoWait() throws JMSException 
    {
	    Message retobj;
    
	    if (!isClosing() && !session.isClosing()) 
	    {            
	        session.checkDeliveryType(1);
	        session.setPendingAcknowledge(null);
	    } 
        else 
	    {
	        throw session.createClosedException();
	    }

	    synchronized(messageAvailable) 
	    {
	        // If delivery has not started, null is returned at once with no request sent. This
	        // keeps the no-wait call from blocking on a stopped receiver.
	        if(!messageAvailable[0]) 
	    	{
	        	return null;
	        }
	        retobj = getReceivedMessagesQueue().nextMessageIfAny();
	    }

	    if( retobj == null ) 
        {
	        // Availability is checked again because delivery may have stopped between the first
	        // check and the pull.
	        synchronized(messageAvailable) 
	        {
	            if( !messageAvailable[0] ) 
	            {
	            	return null;
	            }
	    	}
            
            try 
            {
                // The queue was empty, so one message is pulled synchronously. Afterwards the read
                // either does not block (non-blocking mode) or blocks until the pulled message is
                // queued.
                waitForPull();
            } catch( EGeneralException e ) 
            {
                throw JMSExceptionUtil.createJMSException( e );
            }
            if( _nonBlocking ) 
            {
                retobj = getReceivedMessagesQueue().nextMessageIfAny();
            } 
            else 
            {
                retobj = getReceivedMessagesQueue().nextMessage();
            }
	    }

	    return deliverMessage(retobj);
    }


    /**
     *  Override the MessageConsumer acknowledge message so
     *  this can work with the handlerDone().
     */
    void acknowledgeMessage(Message message) 
    {
	    message.getEnvelope().handlerDone(zmessageHandler.isGuaranteed(), true);
    }

    void acknowledgeEnvelope(Envelope env) 
    {
	    env.handlerDone(zmessageHandler.isGuaranteed(), true);
    }

    private void registerCurrentThread() 
    {
	    _activeThreads.put(Thread.currentThread(), new Integer(0));
    }

    public void setMessageListener(MessageListener listener) 
    		throws JMSException 
    {
	    super.setMessageListener(listener);

	    if (listener != null) 
	    {
	        boolean isAvailable;
	        synchronized(messageAvailable) 
	    	{
	        	isAvailable = messageAvailable[0];
	        }

	        if (isAvailable) 
		    {
		        try 
		        {
		            makeGetRequest();
		        } catch (EGeneralException e) 
		        {
		            throw JMSExceptionUtil.createJMSException(e);
		        }
		    }
	    }
    }


    /* (non-Javadoc)
     * @see progress.message.jclient.QueueReceiver#setPrefetchCount(int)
     */
    public void setPrefetchCount(int newSize) throws JMSException 
    {
	    // These settings are silently ignored when prefetch is disabled or the receiver belongs to
	    // a queue connection.
	    if (session.isPrefetchDisabled() || connectionOwned ) 
	    {
	        return;
	    }

	    if (!isClosing() && !session.isClosing()) 
	    {
		    // The count must be at least 1 and never below the threshold. Otherwise the gate in
		    // makeGetRequest would request batches smaller than the refill point.
		    if (newSize < 1 || newSize < _prefetchThreshold) 
		    {
		        throw new JMSException(
		                prAccessor.getString("INVALID_PREFETCH_COUNT"));
		    }

            synchronized (receivedMessagesQueue) 
		    {
		        _prefetchCount = newSize;
	            // The envelopes carry the count in their body, so they are rebuilt whenever the
	            // count changes. This happens under receivedMessagesQueue so makeGetRequest never
	            // publishes a half-built pair.
	            createPrefetchEnvelopes();
	        }
	    } 
        else {
	        throw session.createClosedException();
	    }
    }


    /* (non-Javadoc)
     * @see progress.message.jclient.QueueReceiver#setPrefetchThreshold(int)
     */
    public void setPrefetchThreshold(int threshold) throws JMSException 
    {
	    if (session.isPrefetchDisabled() || connectionOwned ) 
	    {
	        return;
	    }

	    if (!isClosing() && !session.isClosing()) 
	    {
		    // The threshold may equal the count but not exceed it. A negative value is not
		    // rejected here.
		    if (threshold > _prefetchCount) 
		    {
		        throw new JMSException(
		                prAccessor.getString("INVALID_PREFETCH_THRESHOLD"));
		    }

		    synchronized(receivedMessagesQueue) 
		    {
		        _prefetchThreshold = threshold;
		    }
	    } 
        else 
	    {
	        throw session.createClosedException();
	    }
    }

    void onMessageAvailable() throws JMSException 
    {	 
        notifyMessageAvailable(true);
    }

    void notifyMessageAvailable(boolean increase_delivered) throws JMSException 
    {

	    try 
    	{
	        synchronized(messageAvailable) 
	        {
	        	// Without increase_delivered delivery is only marked as started; otherwise
	        	// delivery on the child connection is started too.
	        	if (increase_delivered)
	        		super.startDelivering();	
	        	else
	        		delivering = true;	        	
	            messageAvailable[0] = true;
	            messageAvailable.notifyAll();
	        }
            // If attached to Queue Connection, or have a Message Listener
            // or active receivers, then go ahead and issue a next
            // getRequest.
            if( connectionOwned || getMessageListener() != null || 
                hasActiveReceivers() ) 
            {
                makeGetRequest();
            }

    	} 
        catch (EUnusableConnection us) 
    	{
	        throw JMSExceptionUtil.createJMSException(us);
	    } 
        catch (ENetworkFailure net) 
    	{
	        throw JMSExceptionUtil.createJMSException(net);
	    } 
        catch (ESecurityPolicyViolation sec) 
        {
	        JMSException e = new JMSSecurityException(sec.getMessage());
	        e.setLinkedException(sec);
	        throw e;
	    } 
        catch (EGeneralException ge) 
        {
	        throw JMSExceptionUtil.createJMSException(ge);
	    }
    }

    void stopDelivery() throws JMSException 
    {
       updateMessageAvailable(true); 
    }


    void updateMessageAvailable(boolean stopDelivery) 
    			throws JMSException 
    {
        try 
        {
        	synchronized(messageAvailable) 
        	{
        	    // The client connection stops delivery while the monitor is held, so no receive
        	    // thread sees availability still true after the stop.
        	    if(stopDelivery) 
        		{
        			zconnection.stopDelivery();
        		}
        	    messageAvailable[0] = false;
        	    messageAvailable.notifyAll();
            }
        	// Messages requested before the stop are no longer counted. This lets the next
        	// makeGetRequest pass the threshold test and request a fresh batch.
        	outstandingRequested = 0;


        }catch (EUnusableConnection us) 
    	{
	        throw JMSExceptionUtil.createJMSException(us);
	    } 
        catch (ENetworkFailure net) 
    	{
	        throw JMSExceptionUtil.createJMSException(net);
	    } 
        catch (ESecurityPolicyViolation sec) 
        {
	        JMSException e = new JMSSecurityException(sec.getMessage());
	        e.setLinkedException(sec);
	        throw e;
	    } 
    	catch (EGeneralException ge) 
    	{
	        throw JMSExceptionUtil.createJMSException(ge);
	    } 
    }
    

} // end jimpl QueueReceiver
