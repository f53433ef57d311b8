package progress.message.jimpl;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSelectorException;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.prAccessor;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;

/**
 * Topic subscriber of a durable subscription. Its child connection carries the application id
 * "$DURABLE$" + client id + "$" + name, under which the broker keeps the subscription and the
 * messages published while no subscriber is connected. Closing disconnects without cancelling
 * the subscription; TopicSession.unsubscribe removes it.
 */
public class DurableSubscriber extends TopicSubscriber {

	private static final String selectorFactoryClassName = "progress.message.jimpl.parser.SelectorFactory";

	/** The application id of the child connection, also the key in the session. */
	private String subscriptionKey;

	private IMessageHandler messageHandler = null;

	private boolean isLocalMode = false;

	public DurableSubscriber(Connection connection, TopicSession tsession,
			String name, javax.jms.Topic topic) throws JMSException {
		this(connection, tsession, name, topic, null, false);
	}

	public DurableSubscriber(Connection connection, TopicSession tsession,
			String name, javax.jms.Topic topic, String messageSelector,
			boolean noLocal) throws JMSException {
		super(tsession);

		this.connection = connection;
		this.topic = topic;
		this.messageSelector = messageSelector;
		this.noLocal = noLocal;
		this.isLocalMode = connection.isSelectorAtBroker();
		// For example, client id "c1" and name "s" give "$DURABLE$c1$s". A null client id gives
		// "$DURABLE$$s".
		subscriptionKey = "$DURABLE$"
				+ (tsession.clientIdentifier == null ? "" : tsession.clientIdentifier)
				+ "$" + name;

		// As for TopicSubscriber, the selector is evaluated here unless the broker does it.
		if ((!isLocalMode) && (messageSelector != null)
				&& messageSelector.length() > 0) {
			// No client-side selector is built for a null or empty selector. A failure to load or
			// create the parser becomes a JMSException naming the class.
			ISelectorFactory selFactory = null;
			try {
				selFactory = (ISelectorFactory) Class
						.forName(selectorFactoryClassName).newInstance();
			} catch (Exception e) {
				throw JMSExceptionUtil.createJMSException(
						prAccessor.getString("LOAD_CLASS_FAILED")
								+ selectorFactoryClassName, e);
			}
			selector = selFactory.createMessageSelector(messageSelector);
		}

		// filtered-out messages are placed in the session's transaction
		// queue, so make sure it exists
		if (noLocal || selector != null) {
			if (tsession.getTransaction() == null) {
				tsession.initAcknowledgement();
			}
		}

		// The handler must exist before connect(), which binds it to the topic.
		messageHandler = new DurableSubscriberMessageHandler(this);
		try {
			connect();
		} catch (ESecurityPolicyViolation e) {
			// A security violation keeps its type as JMSSecurityException, with the cause linked.
			JMSException je = new JMSSecurityException(e.getMessage());
			je.setLinkedException(e);
			throw je;
		} catch (EInvalidSelectorException e) {
			// The message is kept, but the original exception is not linked.
			throw new InvalidSelectorException(e.getMessage());
		} catch (EGeneralException e) {
			throw JMSExceptionUtil.createJMSException(e);
		}

		// The subscriber is registered only after connect succeeds, so a failed subscription
		// leaves nothing in the session.
		tsession.addDurableSubscriber(subscriptionKey, this);

		// If the connection delivery is already started, we need to
		// start this subscriber delivering as well.
		if (connection.isDeliveryStarted()) {
			startDelivering();
		}
	}

	/** Returns the message handler of the subscriber's child connection. */
	static MessageHandler getSubscriberHandler(DurableSubscriber subscriber) {
		// This returns the handler made by the latest connect(); a reconnect replaces it.
		return subscriber.zmessageHandler;
	}

	/**
	 * Opens the child connection under the subscription's application id, binds the topic to
	 * the message handler and subscribes. The binding comes first, so the messages the broker
	 * kept for the subscription find it. On failure the child connection is released.
	 */
	private void connect() throws JMSException, EGeneralException {
		zmessageHandler = new DurableSubscriberHandler(this);
		// The guaranteed flag is passed again to handlerDone when closeResources releases queued
		// messages.
		zmessageHandler.setGuaranteed(true);
		zconnection = new progress.message.zclient.Connection(subscriptionKey,
				null, zmessageHandler);
		// The child is tracked before the attempt. The finally block undoes this on any failure,
		// including an exception from bind or subscribe.
		connection.trackChildConnection(zconnection);
		boolean connected = false;
		try {
			zconnection.connect(connection.clientConnection,
					session.zconnection.getClientId());
			zmessageHandler.bind(topic.getTopicName(), messageHandler);
			zmessageHandler.getSession().subscribe(topic.getTopicName(),
					messageSelector, isLocalMode);
			connected = true;
		} finally {
			if (!connected) {
				connection.untrackChildConnection(zconnection);
				zconnection.cleanUp();
			}
		}
	}

	/**
	 * Disconnects the child connection from the broker. The subscription stays, and the broker
	 * keeps its messages until a subscriber connects again.
	 */
	void disconnect() throws EGeneralException {
		// The child is untracked first, so it stays untracked even when disconnect throws.
		connection.untrackChildConnection(zconnection);
		zconnection.disconnect(false);
	}

	/**
	 * Opens a new child connection after a disconnect, delivering at once when the connection
	 * is started.
	 */
	void reconnect() throws JMSException, EGeneralException {
		// connect() builds a new handler and child connection; nothing from the previous
		// connection is reused.
		connect();
		if (connection.isDeliveryStarted()) {
			startDelivering();
		}
	}

	/**
	 * Defers the close as TopicSubscriber does, or else releases the queued messages unacknowledged
	 * and disconnects, leaving the subscription and those messages to the broker.
	 */
	void closeResources() throws JMSException {
		if (!session.canCloseConsumer(this)) {
			// Delivery stops now, and passiveClose marks the close as still pending.
			this.stopDelivering();
			passiveClose = true;
			return;
		}
		passiveClose = false;

		try {
			// Only a linked ENotConnected is tolerated here, so the close can still release
			// messages and disconnect. Any other failure ends the close before the subscriber
			// leaves the session.
			session.setPendingAcknowledge(null);
		} catch (JMSException jmse) {
			if (!(jmse.getLinkedException() instanceof ENotConnected)) {
				throw jmse;
			}
		}

		Message[] messages;
		// The queue is emptied under its own lock, and threads waiting on it are woken.
		synchronized (this.getReceivedMessagesQueue()) {
			messages = this.getReceivedMessagesQueue().removeAllMessages();
			this.getReceivedMessagesQueue().notifyAll();
		}
		// Released without an acknowledgement: the broker keeps them for the subscription.
		for (int i = 0; i < messages.length; i++) {
			messages[i].getEnvelope().handlerDone(zmessageHandler.isGuaranteed(), true);
		}

		((TopicSession) session).removeDurableSubscriber(subscriptionKey);

		// The subscriber has already left the session, so a disconnect failure still leaves it
		// removed.
		try {
			disconnect();
		} catch (ENotConnected ex) {
			// ok not connected
		} catch (ESecurityPolicyViolation e) {
			JMSException je = new JMSSecurityException(e.getMessage());
			je.setLinkedException(e);
			throw je;
		} catch (EGeneralException e) {
			throw JMSExceptionUtil.createJMSException(e);
		}
	}
}
