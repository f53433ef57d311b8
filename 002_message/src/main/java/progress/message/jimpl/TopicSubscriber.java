package progress.message.jimpl;

import java.util.Enumeration;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSelectorException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Subscription;

/**
 * Topic subscriber that receives through its own child zclient connection. The handler-taking
 * constructor registers it with the connection (connectionOwned true). The session constructor
 * registers it with its TopicSession (connectionOwned false). closeResources branches on that flag.
 */
public class TopicSubscriber extends MessageConsumer implements
		javax.jms.TopicSubscriber {

	private static final String selectorFactoryClassName = "progress.message.jimpl.parser.SelectorFactory";

	boolean noLocal = false;

	javax.jms.Topic topic = null;

	private IMessageHandler messageHandler = null;

	private Subscription subscription = null;

	private boolean isLocalMode = false;

	/**
	 * Connection-level subscriber that delivers to the caller's handler. It has no noLocal
	 * filtering and does not prepare the session's transaction queue.
	 */
	public TopicSubscriber(TopicConnection tconnection,
			TopicSession tsession, javax.jms.Topic topic,
			String messageSelector, IMessageHandler messageHandler)
			throws JMSException {
		super(tsession);

		connection = tconnection;

		this.messageSelector = messageSelector;
		// When selectors are evaluated at the broker, no client-side selector is built and the
		// selector string is only passed on to subscribe.
		this.isLocalMode = connection.isSelectorAtBroker();
		this.topic = topic;
		this.messageHandler = messageHandler;
		connectionOwned = true;

		try {

			// A null or empty selector string leaves selector null, so every message is accepted
			// on the client side.
			if ((!this.isLocalMode) && (messageSelector != null)
					&& messageSelector.length() > 0) {
				ISelectorFactory selFactory = null;
				try {
					// The factory is loaded by name. Any failure to load or instantiate it becomes
					// a JMSException naming the class, caught again below as a JMSException.
					selFactory = (ISelectorFactory) Class
							.forName(selectorFactoryClassName)
							.newInstance();
				} catch (Exception e) {
					throw JMSExceptionUtil.createJMSException(
							prAccessor.getString("LOAD_CLASS_FAILED")
									+ selectorFactoryClassName, e);
				}
				if (selFactory != null) {
					selector = selFactory.createMessageSelector(messageSelector);
				}
			}

			// The third argument is !connectionOwned, which is false on this path.
			zmessageHandler = new MessageHandler(null, true, !connectionOwned);
			zmessageHandler.setGuaranteed(true);

			zconnection = new progress.message.zclient.Connection("$CC$$TS$",
					null, zmessageHandler);

			// If anything below fails, every catch untracks and cleans up zconnection. zconnection
			// is still null when the failure happens before it is created, hence the null checks.
			connection.trackChildConnection(zconnection);
			long clientId = connection.clientConnection.getClientId();
			zconnection.connect(connection.clientConnection, clientId);

			subscription = zmessageHandler.getSession().subscribe(
					this.topic.getTopicName(), messageSelector, this.isLocalMode);

			zmessageHandler.bind(this.topic.getTopicName(),
					this.messageHandler);

			// All subscribers must be tracked.
			((TopicConnection) connection)
					.addSubscriber(this);

			// If the connection delivery is already started, we need to
			// start this subscriber delivering as well.
			if (connection.isDeliveryStarted()) {
				// Delivery starts now only if the connection is already started. Otherwise it
				// starts together with the connection.
				super.startDelivering();
			}
		} catch (ESecurityPolicyViolation e) {
			connection.untrackChildConnection(zconnection);
			if (null != zconnection)
				zconnection.cleanUp();

			throw new JMSSecurityException(prAccessor
					.getString("NOT_AUTH_RECV")
					+ this.topic.getTopicName());
		} catch (EParameterIsNull e) {
			connection.untrackChildConnection(zconnection);
			if (null != zconnection)
				zconnection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);
		} catch (EInvalidSubjectSyntax e) {
			connection.untrackChildConnection(zconnection);
			if (null != zconnection)
				zconnection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);
		} catch (ENetworkFailure e) {
			connection.untrackChildConnection(zconnection);
			if (null != zconnection)
				zconnection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);
		} catch (EUnusableConnection e) {
			connection.untrackChildConnection(zconnection);
			if (null != zconnection)
				zconnection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);

		} catch (InvalidSelectorException ise) {
            connection.untrackChildConnection(zconnection);

            if (null != zconnection)
                zconnection.cleanUp();

            throw ise;

        } catch (EInvalidSelectorException jmsise) {
            connection.untrackChildConnection(zconnection);

            if (null != zconnection)
                zconnection.cleanUp();

            throw new InvalidSelectorException(jmsise.getMessage());

        }
        catch (EGeneralException e) {
            connection.untrackChildConnection(zconnection);
            if (null != zconnection)
                zconnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (JMSException je) {
            connection.untrackChildConnection(zconnection);
            if (null != zconnection)
                zconnection.cleanUp();
            throw je;
        }
	}

	/**
	 * Leaves the child connection and the subscription to the subclass.
	 */
	TopicSubscriber(TopicSession tsess) {
		super(tsess);
	}

	public TopicSubscriber(TopicSession tsess, javax.jms.Topic topic)
			throws JMSException {
		this(tsess, topic, null, false);
	}

	/**
	 * Session-level subscriber. A null or remote topic is rejected before any connection is
	 * created, so those failures need no cleanup.
	 */
	public TopicSubscriber(TopicSession tsess, javax.jms.Topic topic,
			String messageSelector, boolean noLocal) throws JMSException {

		super(tsess);

		if (topic == null) {
			throw new InvalidDestinationException(
					prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
		}

		//  topic must be a local topic
		if (DestUtil.isRemoteTopic(topic)) {
		    throw new InvalidDestinationException(
		            prAccessor.getString("TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC"));
		}		    
		try {

			connection = session.connection;
			this.topic = topic;
			this.messageSelector = messageSelector;
			this.isLocalMode = connection.isSelectorAtBroker();
			this.noLocal = noLocal;
			// This handler applies noLocal and the client-side selector to each incoming envelope.
			messageHandler= new SubscriberMessageHandler(this);

			if ((!this.isLocalMode) && (messageSelector != null)
					&& messageSelector.length() > 0) {
				ISelectorFactory selFactory = null;
				try {
					selFactory = (ISelectorFactory) Class
							.forName(selectorFactoryClassName)
							.newInstance();
				} catch (Exception e) {
					throw JMSExceptionUtil.createJMSException(
							prAccessor.getString("LOAD_CLASS_FAILED")
									+ selectorFactoryClassName, e);
				}
				if (selFactory != null) {
					selector = selFactory.createMessageSelector(messageSelector);
				}
			}

			// filtered-out messages are placed in the session's transaction
			// queue, so make sure it exists
			if (noLocal || ((!isLocalMode) && selector != null)) {
				TopicSession s = (TopicSession) session;
				if (s.getTransaction() == null) {
					s.initAcknowledgement();
				}
			}

			// The third argument here is true, unlike the connection-level constructor.
			zmessageHandler = new MessageHandler(null, true, true);
			zmessageHandler.setGuaranteed(true);
			  String cid = "$NONDURABLE$";
			zconnection = new progress.message.zclient.Connection(cid, null, zmessageHandler);

			connection.trackChildConnection(zconnection);
			// The client id comes from the session's client connection, but the child connects
			// through the connection's client connection.
			long clientId = session.zconnection.getClientId();
			zconnection.connect(connection.clientConnection, clientId);

			subscription = zmessageHandler.getSession().subscribe(this.topic.getTopicName(), messageSelector, isLocalMode);

			zmessageHandler.bind(this.topic.getTopicName(), this.messageHandler);

			// All subscribers must be tracked.
			tsess.addTopicSubscriber(this);

			// If the connection delivery is already started, we need to
			// start this subscriber delivering as well.
			if (connection.isDeliveryStarted()) {
				super.startDelivering();
			}

		} catch (InvalidSelectorException ise) {
			connection.untrackChildConnection(zconnection);

			if (null != zconnection)
				zconnection.cleanUp();

			throw ise;
		} catch (EInvalidSelectorException jmsise) {
			connection.untrackChildConnection(zconnection);

			if (null != zconnection)
				zconnection.cleanUp();

			throw new InvalidSelectorException(jmsise.getMessage());

		} catch (ESecurityPolicyViolation e) {
			connection.untrackChildConnection(zconnection);
			if (null != zconnection)
				zconnection.cleanUp();

			// Unlike the other constructor, the message comes from the underlying exception, which
			// is linked.
			JMSException je = new JMSSecurityException(e.getMessage());
			je.setLinkedException(e);
			throw je;
		} catch (EParameterIsNull e) {
			connection.untrackChildConnection(zconnection);
			if (null != zconnection)
				zconnection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);
		} catch (EInvalidSubjectSyntax e) {
			connection.untrackChildConnection(zconnection);
			if (null != zconnection)
				zconnection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);
		} catch (ENetworkFailure e) {
			connection.untrackChildConnection(zconnection);
			if (null != zconnection)
				zconnection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);
		} catch (EUnusableConnection e) {
			connection.untrackChildConnection(zconnection);
			if (null != zconnection)
				zconnection.cleanUp();
			throw JMSExceptionUtil.createJMSException(e);

		} catch (EGeneralException e) {
            connection.untrackChildConnection(zconnection);
            if (null != zconnection)
                zconnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(e);

       }
       catch (JMSException je) {
           connection.untrackChildConnection(zconnection);
           if (null != zconnection)
               zconnection.cleanUp();
           throw je;

       }

	}

	/**
	 * Acknowledges using the session's current acknowledge mode.
	 */
	void acknowledge(Envelope env) throws JMSException {

		acknowledge(env, session.getAcknowledgeMode());

	}

	public void close() throws JMSException {
		
		super.close();
	}
	
	/**
	 * Either defers the close or releases everything. A deferral stops delivery, sets passiveClose
	 * and returns. A full cleanup clears passiveClose.
	 */
	void closeResources() throws JMSException {
		// if a session can't release this subscriber yet, stop delivery
		// and leave the close pending
		if (!connectionOwned) {
			if (!session.canCloseConsumer(this)) {
				this.stopDelivering();
				passiveClose = true;
				return;
			}
		}

		else if (!connection.isClosing()) {
			Enumeration sessEnum = connection.getSessions();

			while (sessEnum.hasMoreElements()) {
				Session sess = (Session) sessEnum.nextElement();

				if (!sess.canCloseConsumer(this)) {
					this.stopDelivering();
					passiveClose = true;

					return;
				}
			}
		}

		// at this point we must do a complete cleanup.
		passiveClose = false;

		try {
			// A failure whose linked exception is ENotConnected is ignored. Any other failure
			// aborts the close.
			session.setPendingAcknowledge(null);

		} catch (JMSException jmse) {
			Exception e = jmse.getLinkedException();

			if ((e != null) && (e instanceof ENotConnected)) {
			} else {
				throw jmse;
			}
		}

		try {
			// Pending messages are removed under the queue lock, and blocked receivers are woken.
			// The same lock guards the isClosing check in SubscriberMessageHandler.
			if (!connectionOwned) {
			        Message[] com;
				synchronized (this.getReceivedMessagesQueue()) {
					com = this.getReceivedMessagesQueue().removeAllMessages();
					this.getReceivedMessagesQueue().notifyAll();
				}

				// Each drained envelope is released with handlerDone outside the queue lock.
				for (int i = 0; i < com.length; i++) {
					com[i].getEnvelope().handlerDone(
									zmessageHandler.isGuaranteed(), false);
				}

				((TopicSession) session)
						.removeTopicSubscriber(this);
				connection.untrackChildConnection(zconnection);
			}

			else {

				connection.untrackChildConnection(zconnection);
				((TopicConnection) connection)
						.removeSubscriber(this);
			}

			try {
				// The subscription is cancelled before unbinding and disconnecting. A lost
				// connection is tolerated at each step.
				subscription.cancel();
			} catch (ENotConnected ex) {
				// ignored when not connected
			}

			zmessageHandler.unbind(topic.getTopicName(), messageHandler);

			if (null != zconnection) {
				try {
					zconnection.disconnect(false);
				} catch (ENotConnected ex) {
					// ok not connected
				}
			}

		} catch (EParameterIsNull e) {
			throw JMSExceptionUtil.createJMSException(e);
		} catch (ENetworkFailure e) {
			throw JMSExceptionUtil.createJMSException(e);

		} catch (ESecurityPolicyViolation e) {
            JMSException je = new JMSSecurityException(e.getMessage());
            je.setLinkedException(e);
            throw je;

        } catch (EGeneralException e) {
			throw JMSExceptionUtil.createJMSException(e);

		}
	}

	/**
	 * This getter and the receive methods below throw the session's closed exception once this
	 * subscriber or its session is closing.
	 */
	public boolean getNoLocal() throws JMSException {
		if ((!isClosing()) && (!session.isClosing())) {
			return this.noLocal;
		}

		throw session.createClosedException();
	}

	public javax.jms.Topic getTopic() throws JMSException {
		if ((!isClosing()) && (!session.isClosing())) {
			return topic;
		}

		throw session.createClosedException();
	}

	public javax.jms.Message receive() throws JMSException {
		if ((!isClosing()) && (!session.isClosing())) {
			return super.receive();
		}

		throw session.createClosedException();
	}

	public javax.jms.Message receive(long timeOut) throws JMSException {
		if ((!isClosing()) && (!session.isClosing())) {
			return super.receive(timeOut);
		}

		throw session.createClosedException();
	}

	public javax.jms.Message receiveNoWait() throws JMSException {
		if ((!isClosing()) && (!session.isClosing())) {
			return super.receiveNoWait();
		}

		throw session.createClosedException();
	}

}
