package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

/**
	A QueueBrowser allows you to peek at the messages on a queue without removing
	them. A message selector may optionally be used by the browser to filter
	which messages will be looked at.

	<P>The method of getting messages with 'QueueBrowser' is by requesting
	an enumeration of the messages (from the queue browser). The enumeration
	client may then receive up to the current number of messages at the time.

	<P>Messages received from this enumeration are read only messages.

	@see javax.jms.QueueBrowser
	@see progress.message.jclient.QueueSession
*/
public class QueueBrowser implements
		progress.message.jclient.QueueBrowser
{
	/** owner session */
	Session session = null;
	/** the queue. */
	javax.jms.Queue queue = null;
	/** messageHandler for the queue destination */
	private IMessageHandler dataHandler;
	private IMessageHandler endHandler;
	/** buffer of pulled messages */
	MessageBuffer messageBuffer = new MessageBuffer(this);
	/** the message selector. */
	String messageSelector = null;
	private MessageHandler browserHandler = null;
	/** subscription to receive messages */
	private Subscription dataSubscription = null;
	/** subscription to receive end of browse */
	private Subscription endSubscription = null;
	/** own connection to zbroker */
	progress.message.zclient.Connection connection = null;
	private QueueConnection queueConnection = null;

	private int pendingCount = 0;
	/** high water mark on number of messages to store in buffer. */
	private int prefetchThreshold = 0;
	/** number of messages to prefetch */
	private int prefetchCount = 1;
	/** prefetch request message for a browser */
	private progress.message.zclient.Message prefetchMessage = null;
	/** prefetch envelope */
	private Envelope prefetchEnvelope = null;
	/** The queue browser is closed. */
	boolean closed = false;
  /** The enumeration has been enumerated at least once */
  private boolean enumerated = false;
  
  private String applicationId;
  private String effectiveUid;
  
	/**
		Constructor.

		Create a new QueueBrowser instance on a specific queue session.
		A queue browser is created through the QueueSession.

		@param session the QueueSession instance on which to operate.
		@param queue the queue to use to browse messages.
		@exception JMSException propagated exception.
		@see progress.message.jclient.QueueSession
	*/
	public QueueBrowser(QueueSession session, javax.jms.Queue queue) throws JMSException
	{
		this(session, queue, null);
	}

	/**
		Constructor.

		Create a new QueueBrowser instance on a specific queue session.
		A queue browser is created through the QueueSession.

		@param session the QueueSession instance on which to operate.
		@param queue the queue to browse messages from.
		@param selector the messageselector.
		@exception JMSException propagated exception.
		@see progress.message.jclient.QueueSession
	*/
	public QueueBrowser(QueueSession session, javax.jms.Queue queue, String selector) throws JMSException
	{
		// check if the queue destination is valid (not null).
		if (queue == null)
		{
		  throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
		}
		String nodename = DestUtil.getNodeName(queue);

		String routingNodeName = session.connection.getRoutingNodeName();
		// Only queues on the routing node may be browsed; a null or empty node name means the
		// local node.
		if ( (nodename != null) && !nodename.equals(routingNodeName) && !nodename.equals(""))
		{
		  throw new InvalidDestinationException(prAccessor.getString("QUEUEBROWSER_CANNOT_USE_REMOTE_QUEUE"));
		}
		this.session = session;
		this.queueConnection = (progress.message.jimpl.QueueConnection)session.connection;
		this.messageSelector = selector;
		
		try
		{
			// QueueBrowser holds onto the queue
			this.queue = queue;

			// This runs before any step that can fail, so the count is raised even when
			// construction throws.
			queueConnection.incrementSentCount();

			/****************
			* control messageHandler
			****************/
			// single bind to receive control messages
			browserHandler = new BrowserMessageHandler(this);
			browserHandler.setGuaranteed(true);

			// connect with the browser messageHandler
			connection = new progress.message.zclient.Connection("$QB$", null, browserHandler);
			
			// add this new connection to the tracking list
			queueConnection.trackChildConnection(connection);
			
			// The browser uses its own child connection layered on the queue connection; the admin
			// destinations below need its application id and effective uid, so those are read only
			// after connect.
			connection.connect(queueConnection.clientConnection);
			applicationId = connection.getApplicationId();
			effectiveUid = connection.getEffectiveUid();
			
			// enable browser messageHandler consumption
			connection.startDelivery();

			/****************
			* data messageHandler
			****************/
			// bind to the data destination to receive messages
			dataHandler = new DataMessageHandler(this);

			String datadest = getDataDestination();
			dataSubscription = browserHandler.getSession().subscribe(datadest);
			browserHandler.bind(datadest, dataHandler);

			// open browser and find out if we got a valid selector
			requestOpenBrowse(selector);

			// Registered only once the broker opened it, so a refused browser is not closed with
			// its session.
			session.addBrowser(this);

			/****************
			* control messageHandler
			****************/
			// bind to the end-of-browse destination to receive endOfBrowse
			String endDest = getEndOfBrowseDestination();
			endHandler = new EndOfBrowseHandler(this);
			endSubscription = browserHandler.getSession().subscribe(endDest);
			browserHandler.bind(endDest, endHandler);

			// pre fetch 1 message
			buildPrefetchEnvelope();
			// Called with pendingCount 0 and threshold 0, so the first request for prefetchCount
			// messages is always sent here.
			prefetchMessages();
		}
		catch (ESecurityPolicyViolation e)
		{
			// Each broker failure tears down the child connection before being rethrown as a
			// JMSException, so a half-built browser does not keep it open.
			if(null != connection) connection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch(EParameterIsNull e)
		{
			if(null != connection) connection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch (EInvalidSubjectSyntax e)
		{
			if(null != connection) connection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch(ENetworkFailure e)
		{
			if(null != connection) connection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch(EUnusableConnection e)
		{
			if(null != connection) connection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch(EGeneralException e)
		{
			if(null != connection) connection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch(JMSException e)
		{
			// A refused open (an invalid selector, for one) also tears down the child connection.
			if(null != connection) connection.cleanUp();
			throw e;
		}
	}

	/** creates a read only message. */
	static Message
	readOnlyMessageOf(QueueBrowser b, Envelope e) throws JMSException
	{
		return b.createReadOnlyMessage(e);
	}

	/** returns the pending count */
	static int
	getPendingCount(QueueBrowser qb)
	{
		return qb.pendingCount;
	}

	/** set the pending count */
	static void
	setPendingCount(QueueBrowser qb, int count)
	{
		qb.pendingCount = count;
	}

	/** Returns the enumerated flag. */
	static
	boolean isEnumerated(QueueBrowser qb) { return qb.enumerated; }

	/** Sets the enumerated flag. */
	static
	void setEnumerated(QueueBrowser qb, boolean enumerated) { qb.enumerated = enumerated; }

	/** returns the browser messages messageHandler. */
	static MessageHandler
	getBrowserHandler(QueueBrowser qb)
	{
		return qb.browserHandler;
	}

	/** returns the queue connection. */
	static QueueConnection
	getQueueConnection(QueueBrowser qb)
	{
		return qb.queueConnection;
	}

	/**
		Closes the QueueBrowser.

		<P>Since a provider may allocate some resources on behalf of
		a QueueBrowser outside the JVM, clients should close them
		when they are not needed.

		@exception JMSException propagated exception.
	*/
	public void close() throws JMSException
	{
		// The flag is set first so later setPrefetch calls fail with a closed exception even if
		// the cleanup below throws.
		closed = true;
		// close the queue.
		try
		{
			// Each broker step tolerates ENotConnected so that closing still runs to the end on a
			// lost connection; other broker errors abort the remaining cleanup. The browser then
			// stays registered, so closing its session closes it again, and its connection stays
			// tracked, so a dropped broker connection disconnects it.
			try
			{
				// send message to server to clean
				requestCloseBrowse();
			}
			catch(ENotConnected e)
			{
				// OK, we won't be able to close the browser
			}

			try
			{
				// remove subscription from browserHandler
				dataSubscription.cancel();
			}
			catch(ENotConnected e)
			{
				// nothing to do, the data subscription will
				// be lost anyhow
			}

			// unbind the browserHandler from the data destination also
			browserHandler.unbind(getDataDestination(), dataHandler);

			try
			{
				// remove subscription from browserHandler
				endSubscription.cancel();
			}
			catch(ENotConnected e)
			{
				// nothing to do, the end subscription will
				// be lost anyhow
			}

			// unbind the browserHandler from the endofbrowse destination also
			String endDest = getEndOfBrowseDestination();
			browserHandler.unbind(endDest, endHandler);

			// Emptying the buffer and waking waiters under its lock releases any thread blocked
			// waiting for a message, which can then see the closed flag.
			synchronized(messageBuffer)
			{
				// don't keep any messages around
				messageBuffer.removeAllMessages();
				// wake up any thread waiting on the buffer
				messageBuffer.notifyAll();
			}

			try
			{
				// close the connection
				connection.disconnect(false);
			}
			catch(ENotConnected e)
			{
				// can't do anything
			}
			queueConnection.untrackChildConnection(connection);
			// unregister the browser from its session
			((QueueSession)session).removeBrowser(this);
		}
		catch(EParameterIsNull e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch(ENetworkFailure e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch(ESecurityPolicyViolation e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch(EGeneralException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	String getCloseBrowserDestination()
	{
		return SessionConfig.getAdminPrefix(effectiveUid, applicationId)+".closeBrowser";
	}
	
	String getQueueDestination(String queueName) {
		StringBuffer def = new StringBuffer();
		def.append("$Q.");
		def.append(queueName);
		return def.toString();
	}

	/**
	 * The destination the browsed messages arrive on, bound when the browser opens and unbound when
	 * it closes: the dead-message queue is browsed through the wildcard destination instead of its
	 * own name.
	 */
	private String getDataDestination() throws JMSException {
		String datadest = getQueueDestination(DestUtil.getQueueName(queue));
		if(datadest.equals("$Q.SonicMQ.deadMessage")) {
			datadest = "$Q.#";
		}
		return datadest;
	}
	
	String getEndOfBrowseDestination()
	{
		return (QueueUtil.getQueueClientPrefix(effectiveUid, applicationId)+".endOfBrowse");
	}

	/** creates a Read only message from  a received envelope */
	private
	Message createReadOnlyMessage(Envelope e) throws JMSException
	{
		Message outm = Message.createMessage(e);
		outm.setPropertiesReadOnly(true);
		outm.setBodyReadOnly(true);
		return outm;
	}

	/**
		Returns an enumeration to iterate over messages in the queue.

		@return an enumeration containing available messages.
		@exception JMSException propagated exception.
	*/
	public Enumeration
	getEnumeration() throws JMSException
	{
		// This queue browser is NOT enumerated

    enumerated = false;

		return new BrowserEnumeration(this);
	}

	/** @see javax.jms.QueueBrowser */
	public String getMessageSelector() throws JMSException
	{
		return messageSelector;
	}

	/**	@see javax.jms.QueueBrowser */
	public int getPrefetchCount()
	{
		return prefetchCount;
	}

	/**	@see javax.jms.QueueBrowser */
	public int getPrefetchThreshold()
	{
		return prefetchThreshold;
	}

	/**  @see javax.jms.QueueBrowser */
	public javax.jms.Queue getQueue() throws JMSException
	{
		return queue;
	}

	/** Returns the current state of the close flag. */
	boolean isClosed() { return closed; }

	/**
		Sends a request to the broker to close the browser
		(and thus freeing any resources tied to this browser instance.)
	*/
	private
	void requestCloseBrowse() throws JMSException, EGeneralException
	{
		// Same destination as getCloseBrowserDestination(); the payload is just the queue name.
		String mydestination = SessionConfig.getAdminPrefix(effectiveUid, applicationId)+".closeBrowser";
		progress.message.zclient.Message cBrowseMessage = new progress.message.zclient.Message(mydestination);

		try
		{
			cBrowseMessage.writeUTF(DestUtil.getQueueName(queue));
		} catch (IOException e) {
			throw JMSExceptionUtil.createJMSException(e);
		}
		Envelope env = new Envelope(cBrowseMessage);
		browserHandler.getSession().requestEnvelope(env);
	}

	/**
		Requests more messages when the buffered and pending messages
		drop to the prefetch threshold.
	*/
	void prefetchMessages() throws EGeneralException
	{
		// lock the buffer
		synchronized(messageBuffer)
		{
		  // Buffered plus already requested messages are counted, so a request still in flight
		  // suppresses another one. Example: threshold 0, count 1, one pending reply: 0 + 1 > 0,
		  // no new publish.
		  if (messageBuffer.size() + pendingCount <= prefetchThreshold)
		  {
            // request prefetchCount messages
			browserHandler.getSession().publish(prefetchEnvelope, 0, false);
			// pendingCount is raised by the full prefetchCount when the request is sent; whoever
			// stores the replies must lower it, or the sum stays above the threshold and
			// prefetching stops.
			pendingCount += prefetchCount;
			// notify a possible waiting thread
			messageBuffer.notifyAll();
		  }
		}
	}
	
	void requestOpenBrowse(String selector) throws JMSException, EGeneralException
	{
		String mydestination = SessionConfig.getAdminPrefix(effectiveUid, applicationId)+".openBrowser";
		progress.message.zclient.Message oBrowseMessage = new progress.message.zclient.Message(mydestination);
		try
		{
			oBrowseMessage.writeUTF(DestUtil.getQueueName(queue));
			// A null selector is sent as an empty string because writeUTF needs a value; the
			// broker reply starts with a success flag, then an error text and id on failure.
			if(selector == null) selector = "";
			oBrowseMessage.writeUTF(selector);
			Envelope env = new Envelope(oBrowseMessage);
			progress.message.zclient.Message rmessage = browserHandler.getSession().request(env);
			boolean rv = rmessage.readBoolean();
			if (rv == false)
			{
				//get the exception string and the exception id
				String errString = rmessage.readUTF();
				int errId = rmessage.readInt();
				// Error id 1 marks a bad selector; every other id becomes a plain JMSException.
				if(errId == 1) // the selector is invalid
				{
					throw new InvalidSelectorException(errString);
				} else
					throw JMSExceptionUtil.createJMSException(errString, null);
			}
		} catch (IOException e) {
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	String getOpenBrowseDestination()
	{
		return SessionConfig.getAdminPrefix(effectiveUid, applicationId)+".openBrowser";
	}

	/**
		Builds an envelope which will contain a request for a pre-determined
		amount of message.
	*/
	void buildPrefetchEnvelope()
	{
		//build a standard message addressed to the queue destination
		String mydestination = null;
		// If the queue name cannot be read the trace is printed and the message is built with a
		// null destination.
		try {
			mydestination = getQueueDestination(DestUtil.getQueueName(queue));
		} catch (JMSException e) {
			e.printStackTrace();
		}
		prefetchMessage = new progress.message.zclient.Message(mydestination);

		// write magic code
		prefetchMessage.writeShort(3);
		// write number of messages to fetch
		prefetchMessage.writeInt(prefetchCount);
		// create new envelope
		prefetchEnvelope = new Envelope(prefetchMessage);
		// The point-to-point type byte is set on the envelope so the publish is treated as a
		// prefetch request, not as ordinary data.
		prefetchEnvelope.setPtp((byte)13);
	}

	/**
		Marks the message's envelope as handled.
	*/
	void acknowledgeMessage(Message m)
	{
		// The guaranteed flag follows the control handler, which the constructor sets to true.
		m.getEnvelope().handlerDone(browserHandler.isGuaranteed(), false);
	}


	/**
		Sets the prefetch count, if prefetch is enabled.

		<P>Prefetching allows message to be pulled in advanced from the queue.

		<P>The prefetch count indicates how many messages are to be transferred from
		the queue to the client (set of 1 or more messages).

		@param count the prefetch count.
		@exception JMSException if count < 1 or count < prefetchThreshold
		@see javax.jms.QueueBrowser#setPrefetchThreshold(int)
		@see javax.jms.QueueReceiver
		@see javax.jms.TopicSubscriber
	*/
	public void setPrefetchCount(int count) throws JMSException
	{
		if (isClosed() || session.isClosing())
		{
			throw session.createClosedException();
		}
		// Count must be at least 1 and not below the threshold, keeping threshold <= count.
		// Example: threshold 5 rejects count 3.
		if ((count < 1) || (count < prefetchThreshold))
		{
			throw new JMSException(prAccessor.getString("INVALID_PREFETCH_COUNT"));
		}

		// lock the buffer, we don't want the prefetch
		// information to be updated while the messageHandler is trying to
		// get a message !!!
		synchronized(messageBuffer)
		{
			// Count and envelope are changed together under the buffer lock so prefetchMessages
			// never publishes an envelope built for an older count.
			prefetchCount = count;
			// reset the prefetch Envelope
			buildPrefetchEnvelope();
		}
	}

	/**
		Sets the prefetch threshold, if prefetch is enabled.

		<P>A prefetch threshold indicates the minimum number of buffered messages
		that will trigger the request for additional messages.

		<P>A threshold of zero (0) means the buffer will be depleted before
		additional messages are requested.

		@see javax.jms.QueueBrowser#setPrefetchCount(int)
		@see javax.jms.QueueReceiver
		@see javax.jms.TopicSubscriber
	*/
	public void setPrefetchThreshold(int threshold) throws JMSException
	{
		if (isClosed() || session.isClosing())
		{
			throw session.createClosedException();
		}
		// The same invariant from the other side: threshold may equal but not exceed the current
		// count. A negative threshold is not rejected here.
		if (threshold > prefetchCount)
		{
			throw new JMSException(prAccessor.getString("INVALID_PREFETCH_THRESHOLD"));
		}

		// lock the buffer
		synchronized(messageBuffer)
		{
			prefetchThreshold = threshold;
		}
	}

	/**
		Enable message delivery on the browser's connection.

		@see progress.message.zclient.Connection#startDelivery
	*/
	void startDelivery() throws JMSException
	{
		try
		{
			connection.startDelivery();
		}
		catch(EUnusableConnection e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch(ENetworkFailure e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch(ESecurityPolicyViolation e)
		{
			// Security violations become JMSSecurityException with the original linked, not the
			// generic mapping used for other errors.
			JMSException e2 = new JMSSecurityException(e.getMessage());
			e2.setLinkedException(e);
			throw e2;
		}
		catch(EGeneralException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	/**
		Stop message delivery on the browser's connection.

		@see progress.message.zclient.Connection#stopDelivery
	*/
	void stopDelivery() throws JMSException
	{
		try
		{
			connection.stopDelivery();
		}
		catch(EUnusableConnection e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch(ENetworkFailure e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch(ESecurityPolicyViolation e)
		{
			JMSException e2 = new JMSSecurityException(e.getMessage());
			e2.setLinkedException(e);
			throw e2;
		}
		catch(EGeneralException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}
}
