package progress.message.jimpl;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.TransactionRolledBackException;

import progress.message.client.EGeneralException;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.prAccessor;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;

/**
 * Base of TopicSession and QueueSession. Each session has its own child zclient connection, whose
 * zclient session publishes, acknowledges and holds the transaction.
 *
 * Delivery modes: 1 synchronous receive, 2 consumer listeners fed by the delivery thread, 3 the
 * session's own listener fed through run() (connection consumers).
 */
public abstract class Session implements progress.message.jclient.Session {

  Connection connection;
  /**
   * The child connection of this session. It is tracked by the parent connection and cleaned up if
   * connecting fails.
   */
  progress.message.zclient.Connection zconnection = null;
  MessageHandler messageHandler = null;
  /**
   * Taken from the message handler once connected; commits and rollbacks go through it.
   */
  progress.message.zclient.Session transportSession = null;
  /** JMS client id of the connection when the session was created. */
  String clientIdentifier;

  boolean transacted;
  int acknowledgeMode;
  /**
   * Set again from the zclient session's work scope after each commit and rollback.
   */
  boolean transactionInProgress;
  /** Set when the broker reports the transaction idle too long; the session counts as closed. */
  boolean transactionTimedOut = false;

  /**
   * Set once under closeLock, so later close() calls return at once.
   */
  boolean closing = false;
  /** Set while delivery is suspended for the shutdown of the session. */
  boolean shuttingDown = false;
  /**
   * Guards closing, deliveryMode, deliveryThread, pendingAcknowledge and deliveringMessage.
   * Receivers, stopDeliveryThread and waitForDeliveringMessage also wait on it.
   */
  Object closeLock = new Object();

  /**
   * 0 until a receive or a listener picks 1, 2 or 3 in checkDeliveryType or setMessageListener.
   */
  int deliveryMode = 0;
  /**
   * Replaced by startDeliveryThread. A thread that no longer matches this reference stops waiting
   * in waitForWork.
   */
  Thread deliveryThread = null;
  /**
   * Guarded by this session's monitor, not closeLock.
   */
  private boolean stopRequested = false;
  /** Messages queued in consumers that have a listener; guarded by this session's monitor. */
  private int unackedCount = 0;

  /** Message whose automatic acknowledgement waits for the next receive or the listener's end. */
  private Message pendingAcknowledge = null;
  /** Message being handed to a listener, or null. */
  private MessageHolder deliveringMessage = new MessageHolder(this);
  /** Messages delivered but not yet acknowledged or committed, kept for recover and rollback. */
  private UnacknowledgedMessagesQueue deliveredMessages = new UnacknowledgedMessagesQueue();

  private MessageListener messageListener = null;
  /** Messages loaded into the session for its own listener. */
  SessionMessageQueue pendingMessages = new SessionMessageQueue(this);

  Session(Connection connection, boolean transacted, int acknowledgeMode)
      throws JMSException {
    this.connection = connection;
    this.transacted = transacted;
    // A transacted session reports SESSION_TRANSACTED whatever mode was passed.
    this.acknowledgeMode = transacted ? SESSION_TRANSACTED : acknowledgeMode;
    // The subclass constructors begin the first unit of work of a transacted session.
    this.transactionInProgress = transacted;
    this.clientIdentifier = connection.getClientID();
    try {
      messageHandler = new SessionMessageHandler(this);
      zconnection = connection.getConnectionFactory().createZConnection(
          SessionConfig.JMS_SESSION_APPID_SUFFIX, null, messageHandler, true);
      // Tracked before connecting, and untracked below if anything fails.
      connection.trackChildConnection(zconnection);
      zconnection.connect(connection.clientConnection,
          connection.clientConnection.getClientId());
      transportSession = messageHandler.getSession();
      // Bound only for transacted sessions; the handler receives the broker's transaction
      // idle-timeout notices.
      if (transacted)
        messageHandler.bind("$SYS.TRANSACTION.IDLE_TIMEOUT",
            new TransactionIdleTimeoutHandler(this));
    } catch (EGeneralException e) {
      connection.untrackChildConnection(zconnection);
      // zconnection is still null when createZConnection itself failed.
      if (zconnection != null)
        zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Closes the consumers and producers, rolls back open work and disconnects the session's
   * connection; runs under closeLock.
   */
  abstract void closeAll() throws JMSException;

  public void close() throws JMSException {
    synchronized (closeLock) {
      if (closing)
        return;
      // Must be set before closeAll: canCloseConsumer then lets consumers with unacknowledged
      // messages close.
      closing = true;
      closeAll();
    }
  }

  /**
   * Wakes every thread still waiting on the closed session: receivers and stoppers on the close
   * lock, the delivery thread on the session.
   */
  void fireSessionClosed(SessionCloseEvent event) {
    synchronized (closeLock) {
      // Two monitors, because receivers and stoppers wait on closeLock while waitForWork waits on
      // the session itself.
      closeLock.notifyAll();
    }
    synchronized (this) {
      notifyAll();
    }
  }

  boolean isClosing() {
    // A timed-out transaction counts as closed: checkNotClosing throws and delivery loops end.
    return closing || transactionTimedOut;
  }

  JMSException createClosedException() {
    return new javax.jms.IllegalStateException(prAccessor.getString("SESSION_CLOSED"));
  }

  private void checkNotClosing() throws JMSException {
    if (isClosing())
      throw createClosedException();
  }

  Object getCloseLock() {
    return closeLock;
  }

  progress.message.zclient.Session getZsession() {
    return transportSession;
  }

  boolean isDefaultToPersistentDelivery() {
    return connection.isDefaultToPersistentDelivery();
  }

  /** Queue receivers fetch one message at a time when each message is acknowledged alone. */
  boolean isPrefetchDisabled() {
    return acknowledgeMode == 1004;
  }

  public boolean getTransacted() {
    return transacted;
  }

  public int getAcknowledgeMode() {
    return acknowledgeMode;
  }

  /**
   * How the session hands messages out: 1 receive calls, 2 listeners of its consumers, 3 the
   * session's own listener.
   */
  int getSessionAcknowledgeMode() {
    return deliveryMode;
  }

  public void commit() throws JMSException {
    checkTransacted();
    try {
      try {
        // Delivered messages are dropped only after commitWork succeeds; on any other failure they
        // stay for a later rollback or recover.
        transportSession.commitWork();
        deliveredMessages.removeAllMessages();
      } finally {
        // After a failed commit the work may still be open; otherwise the next unit begins.
        if (!transportSession.isInWorkScope())
          transportSession.beginWork();
        // In finally so a failed commit still leaves the session inside a unit of work.
        transactionInProgress = transportSession.isInWorkScope();
      }
    } catch (ETransactionRollbackByBroker e) {
      // The finally block has already begun the next unit. The messages of the failed unit go back
      // to their consumers before the error is thrown.
      redeliver(deliveredMessages.removeAllMessages());
      JMSException rolledBack = new TransactionRolledBackException(e.getMessage());
      rolledBack.setLinkedException(e);
      throw rolledBack;
    } catch (EGeneralException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  public void rollback() throws JMSException {
    checkTransacted();
    rollbackTransaction();
  }

  /**
   * Rolls the open work back, begins the next unit and hands the messages delivered in the
   * rolled back unit to their consumers again.
   */
  void rollbackTransaction() throws JMSException {
    try {
      try {
        transportSession.rollbackWork();
      } finally {
        // Redelivery runs in finally, so messages return to their consumers even when rollbackWork
        // fails.
        redeliver(deliveredMessages.removeAllMessages());
        if (!transportSession.isInWorkScope())
          transportSession.beginWork();
        transactionInProgress = transportSession.isInWorkScope();
      }
    } catch (EGeneralException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  private void checkTransacted() throws JMSException {
    checkNotClosing();
    if (!transacted)
      throw new javax.jms.IllegalStateException(prAccessor.getString("SESSION_NOT_TRANSACTED"));
  }

  /**
   * Acknowledges the message left pending before, if any, and leaves the given one (or none)
   * pending.
   */
  void setPendingAcknowledge(Message message) throws JMSException {
    Message previous;
    synchronized (closeLock) {
      // Swapped under closeLock; the acknowledgement itself is sent after the lock is released, so
      // threads waiting on closeLock are not held up by it.
      previous = pendingAcknowledge;
      pendingAcknowledge = message;
    }
    if (previous != null)
      previous.getConsumer().acknowledge(previous.getEnvelope());
  }

  UnacknowledgedMessagesQueue getDeliveredMessages() {
    return deliveredMessages;
  }

  /**
   * Message.acknowledge: in client mode every message the session has delivered so far, in
   * single-message mode (1004) only the given one. A transacted session ignores it.
   */
  void acknowledge(Message message) throws JMSException {
    checkNotClosing();
    if (transacted)
      return;
    Vector acknowledged = new Vector();
    if (acknowledgeMode == 1004) {
      // Only if still among the delivered messages, so a second acknowledge of the same message
      // sends nothing.
      if (deliveredMessages.removeSingleMessage(message))
        acknowledged.addElement(message);
    } else {
      // Drains every message the session delivered, from all its consumers, not just those up to
      // the given one.
      deliveredMessages.drainTo(acknowledged);
    }
    for (Enumeration en = acknowledged.elements(); en.hasMoreElements(); ) {
      Message m = (Message) en.nextElement();
      m.getConsumer().acknowledge(m.getEnvelope());
    }
    // A close deferred for these messages finishes now that they are acknowledged.
    for (Enumeration en = acknowledged.elements(); en.hasMoreElements(); ) {
      MessageConsumer consumer = ((Message) en.nextElement()).getConsumer();
      if (consumer.isPassiveClose())
        consumer.close();
    }
  }

  public void recover() throws JMSException {
    checkNotClosing();
    if (transacted)
      throw new javax.jms.IllegalStateException(prAccessor.getString("SESSION_TRANSACTED"));
    redeliver(deliveredMessages.removeAllMessages());
  }

  /**
   * Puts the messages back at the head of their consumers' queues in their first order. They
   * were marked redelivered when they were kept.
   */
  private void redeliver(Message[] messages) {
    // Walking backwards while prepending keeps the first order: for A, B, C, C goes in first, then
    // B before it, then A.
    for (int i = messages.length - 1; i >= 0; i--) {
      MessageConsumer consumer = messages[i].getConsumer();
      MessageConsumerQueue queue = consumer.getReceivedMessagesQueue();
      synchronized (queue) {
        queue.prependMessage(messages[i]);
        // Only listener consumers are counted, which wakes waitForWork. Receivers are woken by the
        // queue notify.
        if (consumer.messageListener != null)
          incrementUnackedCount();
        queue.notify();
      }
    }
  }

  /**
   * A consumer whose messages still wait for acknowledgement stays open until the session closes.
   */
  boolean canCloseConsumer(MessageConsumer consumer) {
    synchronized (deliveredMessages) {
      // Once closing, every consumer may close, so closeAll is never held back.
      return closing || !deliveredMessages.containsConsumerMessage(consumer);
    }
  }

  /**
   * Called with 1 by receive and 2 by a consumer's setMessageListener. Receiving is refused once
   * listeners deliver, and both once the session has its own listener. The first listener starts
   * the delivery thread if the connection is started.
   */
  void checkDeliveryType(int type) throws JMSException {
    synchronized (closeLock) {
      // Mode 3 refuses both kinds, and mode 2 refuses receive. Receive followed by a listener is
      // allowed and switches the mode to 2.
      if (deliveryMode == 3 || (deliveryMode == 2 && type == 1))
        throw new javax.jms.IllegalStateException(
            prAccessor.getString("SESSION_DELIVERY_CONFLICT"));
      // Computed before deliveryMode changes, so a second listener finds mode 2 and starts
      // nothing.
      boolean firstListener = (type == 2 && deliveryMode != 2);
      deliveryMode = type;
      // With delivery not started, no thread starts here.
      if (firstListener && connection.isDeliveryStarted())
        startDeliveryThread();
    }
  }

  void incrementUnackedCount() {
    synchronized (this) {
      unackedCount++;
      notifyAll();
    }
  }

  void decrementUnackedCount() {
    synchronized (this) {
      // No wakeup needed: a lower count gives waiters nothing new to do.
      unackedCount--;
    }
  }

  /** Waits until a listener's message is queued or the calling delivery thread must end. */
  void waitForWork() throws InterruptedException {
    synchronized (this) {
      // Also ends when this thread has been replaced, so a stopped thread with a successor returns
      // instead of waiting.
      while (unackedCount <= 0 && !isExiting() && deliveryThread == Thread.currentThread())
        wait();
    }
  }

  boolean isExiting() {
    return isClosing() || shuttingDown || stopRequested;
  }

  boolean isStopRequested() {
    return stopRequested;
  }

  /** Clears (true) or raises (false) the stop request of the delivery thread and wakes it. */
  static void setDeliveryActive(Session session, boolean active) {
    synchronized (session) {
      session.stopRequested = !active;
      session.notifyAll();
    }
  }

  /** True once another delivery thread has taken over from the calling one. */
  boolean hasPendingDelivery() {
    return deliveryThread != Thread.currentThread();
  }

  /**
   * A running thread goes on; one that is stopping is replaced and ends once it sees it is no
   * longer the delivery thread.
   */
  void startDeliveryThread() {
    synchronized (closeLock) {
      // A thread already asked to stop is replaced rather than awaited, so starting never blocks
      // on a listener still running.
      if (isClosing() || (deliveryThread != null && !stopRequested))
        return;
      deliveryThread = new DeliveryThread(this);
      // The new reference is set before stopRequested is cleared. The old thread, when woken,
      // therefore already sees it is no longer current.
      setDeliveryActive(this, true);
      deliveryThread.start();
    }
  }

  /**
   * Waits until the delivery thread has ended, unless it is the caller (a listener stopping its
   * own session).
   */
  void stopDeliveryThread() throws JMSException {
    synchronized (closeLock) {
      if (deliveryThread == null)
        return;
      setDeliveryActive(this, false);
      try {
        // The delivery thread does not wait for itself, which would never end.
        while (deliveryThread != null && deliveryThread != Thread.currentThread())
          closeLock.wait();
      } catch (InterruptedException e) {
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"),
            String.valueOf(-24), e);
      }
    }
  }

  /** Hands the consumer's next queued message to its listener, if it has both. */
  void dispatchTo(MessageConsumer consumer) throws JMSException {
    MessageListener listener = consumer.messageListener;
    if (listener == null)
      return;
    // null when the queue is empty; nothing is delivered then.
    Message message = consumer.getReceivedMessagesQueue().nextMessageIfAny();
    if (message != null)
      deliver(consumer, listener, message);
  }

  /**
   * The automatic acknowledgement of the message is sent once the listener returns.
   */
  private void deliver(MessageConsumer consumer, MessageListener listener, Message message)
      throws JMSException {
    synchronized (closeLock) {
      // Set under closeLock so waitForDeliveringMessage sees the running listener.
      deliveringMessage.setMessage(message);
    }
    try {
      javax.jms.Message delivered = consumer.deliverMessage(message);
      // A null result skips the listener; the pending acknowledgement below is sent either way.
      if (delivered != null)
        listener.onMessage(delivered);
      // Not reached if onMessage throws; the finally only clears the delivering message.
      setPendingAcknowledge(null);
    } finally {
      synchronized (closeLock) {
        deliveringMessage.setMessage(null);
        // Wakes waitForDeliveringMessage and stopDeliveryThread.
        closeLock.notifyAll();
      }
    }
  }

  /** Waits until no listener is running, unless the caller is the delivery thread. */
  void waitForDeliveringMessage() throws JMSException {
    synchronized (closeLock) {
      try {
        // The delivery thread skips the wait, since a listener stopping its own session would
        // otherwise wait on itself.
        while (deliveringMessage.getMessage() != null && deliveryThread != Thread.currentThread())
          closeLock.wait();
      } catch (InterruptedException e) {
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"),
            String.valueOf(-24), e);
      }
    }
  }

  public MessageListener getMessageListener() throws JMSException {
    checkNotClosing();
    return messageListener;
  }

  public void setMessageListener(MessageListener listener) throws JMSException {
    checkNotClosing();
    synchronized (closeLock) {
      messageListener = listener;
      // A null listener keeps mode 3, so receive and consumer listeners stay refused.
      if (listener != null)
        deliveryMode = 3;
    }
  }

  /**
   * Loads messages that a connection consumer's consumer received for this session's own
   * listener: waits for the first, then takes those already waiting, at most max in all. They
   * are bound to a copy of the consumer on this session, so that their acknowledgement and
   * transaction are this session's. Returns how many were loaded, 0 once the consumer is closed.
   */
  public int loadMessages(MessageConsumer consumer, int max) throws JMSException {
    MessageConsumerQueue queue = consumer.getReceivedMessagesQueue();
    // The clone is bound, not the consumer, so the connection consumer keeps its own session.
    MessageConsumer bound = (MessageConsumer) consumer.clone();
    Message message;
    // The consumer's close wakes the readers of its queue under the queue's lock.
    synchronized (queue) {
      // Checked under the queue lock, so a close cannot come between the check and the wait in
      // nextMessage.
      if (consumer.isClosing())
        return 0;
      bound.bindSession(this);
      message = queue.nextMessage();
    }
    int loaded = 0;
    while (message != null) {
      message.setConsumer(bound);
      pendingMessages.addMessage(message);
      // e.g. max 3 with 5 queued: the waited-for message and two more load, and 2 stay queued. max
      // 0 or 1 loads only the first.
      message = (++loaded < max) ? queue.nextMessageIfAny() : null;
    }
    return loaded;
  }

  /**
   * Hands the messages loaded into the session to its listener, then returns.
   */
  public void run() {
    while (!isClosing() && messageListener != null) {
      Message message;
      synchronized (pendingMessages) {
        // Returns once nothing is loaded. Errors from one delivery go to the exception listener
        // and the loop goes on.
        if (pendingMessages.isEmpty())
          return;
        message = pendingMessages.nextMessage();
      }
      try {
        deliver(message.getConsumer(), messageListener, message);
      } catch (JMSException e) {
        connection.notifyExceptionListener(e);
      }
    }
  }

  public javax.jms.Message createMessage() throws JMSException {
    checkNotClosing();
    return new Message();
  }

  public javax.jms.BytesMessage createBytesMessage() throws JMSException {
    checkNotClosing();
    return new BytesMessage();
  }

  public javax.jms.MapMessage createMapMessage() throws JMSException {
    checkNotClosing();
    return new MapMessage();
  }

  public javax.jms.StreamMessage createStreamMessage() throws JMSException {
    checkNotClosing();
    return new StreamMessage();
  }

  public javax.jms.ObjectMessage createObjectMessage() throws JMSException {
    checkNotClosing();
    return new ObjectMessage();
  }

  public javax.jms.ObjectMessage createObjectMessage(Serializable object) throws JMSException {
    // createObjectMessage checks that the session is open.
    javax.jms.ObjectMessage message = createObjectMessage();
    message.setObject(object);
    return message;
  }

  public javax.jms.TextMessage createTextMessage() throws JMSException {
    checkNotClosing();
    return new TextMessage();
  }

  public javax.jms.TextMessage createTextMessage(String text) throws JMSException {
    javax.jms.TextMessage message = createTextMessage();
    message.setText(text);
    return message;
  }

  /** A topic session produces to topics, a queue session to queues. */
  public javax.jms.MessageProducer createProducer(Destination destination)
      throws JMSException {
    // A null destination passes through unchanged, giving a producer without a fixed destination.
    if (this instanceof TopicSession)
      return ((TopicSession) this).createPublisher(topicOf(destination));
    return ((QueueSession) this).createSender(queueOf(destination));
  }

  public javax.jms.MessageConsumer createConsumer(Destination destination)
      throws JMSException {
    return createConsumer(destination, null, false);
  }

  public javax.jms.MessageConsumer createConsumer(Destination destination, String selector)
      throws JMSException {
    return createConsumer(destination, selector, false);
  }

  public javax.jms.MessageConsumer createConsumer(Destination destination, String selector,
      boolean noLocal) throws JMSException {
    if (this instanceof TopicSession)
      return ((TopicSession) this).createSubscriber(topicOf(destination), selector, noLocal);
    return ((QueueSession) this).createReceiver(queueOf(destination), selector);
  }

  private javax.jms.Topic topicOf(Destination destination) throws JMSException {
    // null is allowed. Any other destination must match the session's domain, e.g. a Queue given
    // to a topic session is refused.
    if (destination != null && !(destination instanceof javax.jms.Topic))
      throw new InvalidDestinationException(prAccessor.getString("DEST_T_NULL"));
    return (javax.jms.Topic) destination;
  }

  private javax.jms.Queue queueOf(Destination destination) throws JMSException {
    if (destination != null && !(destination instanceof javax.jms.Queue))
      throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
    return (javax.jms.Queue) destination;
  }

  /**
   * The calls below belong to the other domain; the subclass serving them overrides them.
   */
  private JMSException createWrongDomainException() {
    return new javax.jms.IllegalStateException(prAccessor.getString("SESSION_WRONG_DOMAIN"));
  }

  public javax.jms.Queue createQueue(String queueName) throws JMSException {
    throw createWrongDomainException();
  }

  public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue) throws JMSException {
    throw createWrongDomainException();
  }

  public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue, String selector)
      throws JMSException {
    throw createWrongDomainException();
  }

  public javax.jms.TemporaryQueue createTemporaryQueue() throws JMSException {
    throw createWrongDomainException();
  }

  public javax.jms.Topic createTopic(String topicName) throws JMSException {
    throw createWrongDomainException();
  }

  public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name)
      throws JMSException {
    throw createWrongDomainException();
  }

  public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name,
      String selector, boolean noLocal) throws JMSException {
    throw createWrongDomainException();
  }

  public javax.jms.TemporaryTopic createTemporaryTopic() throws JMSException {
    throw createWrongDomainException();
  }

  public void unsubscribe(String name) throws JMSException {
    throw createWrongDomainException();
  }
}
