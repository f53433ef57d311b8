/*
 * Implements a publish/subscribe session that registers itself with its connection and keeps three
 * registries: durable subscribers keyed by name, non-durable subscribers and publishers. Starting
 * and stopping delivery fan out over these registries, attempting every member and rethrowing only
 * the first JMSException. closeAll tears down in a fixed order: untrack and deregister, suspend
 * delivery, mark consumers closed, close publishers, roll back open work, fire the close event,
 * then disconnect the underlying zconnection. When deliveryMode is not 3, run dispatches pending
 * work to each subscriber on the delivery thread. unsubscribe removes a durable subscription by
 * connecting a separate zclient connection under an application id derived from the client
 * identifier and subscription name.
 */
package progress.message.jimpl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

/**
 * Session state such as zconnection, connection, deliveryMode and transactionInProgress is
 * inherited from Session; this class adds topic-specific registries and lifecycle fan-out.
 */
public class TopicSession
    extends Session 
    implements progress.message.jclient.TopicSession {

  /**
   * A put under an existing key replaces the entry, and addDurableSubscriber then disconnects the
   * replaced subscriber.
   */
  Hashtable durableSubscribers = new Hashtable();
  /**
   * Lifecycle methods iterate over clones of these collections, so each loop reads a snapshot even
   * if the collection changes while a member is being started, stopped or closed.
   */
  Vector topicSubscribers = new Vector();
  Vector publishers = new Vector();
  /**
   * Both this and transaction start null and are created at most once by initAcknowledgement.
   */
  SessionAcknowledgeProcessor acknowledgeProcessor = null;
  SessionMessageQueue transaction = null;
  /**
   * Computed once per class; any topic name starting with this prefix is treated as a temporary
   * topic by the create methods.
   */
  private static String temporaryTopicPrefix = 
      SessionConfig.getDirectedSubjectPrefix ("TemporaryTopics");

  /**
   * The session is added to the connection before delivery is resumed, so a connection that is
   * already started delivers to it at once; a transacted session also begins its first unit of
   * work here.
   */
  public TopicSession (
      TopicConnection a_connection, 
      boolean a_transacted,
      int a_acknowledgeMode
  ) throws JMSException {
    super (a_connection, a_transacted, a_acknowledgeMode);
    a_connection.addSession (this);
    try {
      if (connection.isDeliveryStarted ())
        resumeDelivery ();
      if (transacted)
        transportSession.beginWork ();
    } catch (EUnusableConnection e) {
      throw JMSExceptionUtil.createJMSException (e);
    } catch (EGeneralException e) {
      throw JMSExceptionUtil.createJMSException (e);
    }
  }

  void addDurableSubscriber (String a_key, DurableSubscriber a_subscriber)
      throws JMSException {
    // Hashtable.put returns the previous value for the key, or null when the name is new.
    DurableSubscriber replacedSubscriber = 
        (DurableSubscriber) durableSubscribers.put (a_key, a_subscriber);
    // The new subscriber stays registered even if disconnecting the old one throws.
    if (replacedSubscriber != null) {
      // A subscriber with the same name was replaced; disconnect it.
      disconnectDurableSubscriber (replacedSubscriber);
    }
  }

  void addTopicSubscriber (TopicSubscriber a_subscriber)  {
      topicSubscribers.addElement (a_subscriber);
  }

  void addPublisher (TopicPublisher a_publisher) {
    publishers.addElement (a_publisher);
  }

  /**
   * Close the session.
   */
  public void close() 
      throws JMSException {
    // All closing work is delegated to Session.
    super.close();
  }

  /**
   * Closes all MessageConsumer's and MessageProducer's for the session
   * and disconnects the underlying zconnection.
   */
  void closeAll() throws JMSException {
    // Every teardown step runs even after a failure; only the first JMSException is kept and
    // thrown at the end, so later steps never hide an earlier error.
    JMSException firstException = null;
    connection.untrackChildConnection (zconnection);
    ((TopicConnection)connection).removeSession (this);

    try {
      // shuttingDown is set only for the suspendDelivery call and is reset in finally even when
      // suspension throws.
      shuttingDown = true;
      suspendDelivery ();
    } catch (JMSException e) { 
      firstException = e;
    } finally {
      shuttingDown = false;
    }

    // Durable and non-durable consumers are only marked closed, while publishers below are fully
    // closed.
    for (Enumeration en = 
         ((Hashtable) durableSubscribers.clone ()).elements (); 
        en.hasMoreElements (); ) {
      DurableSubscriber sub = (DurableSubscriber) en.nextElement ();
      try {
        sub.markClosed ();
      } catch (JMSException jmse) {
        if (firstException == null)
          firstException = jmse;
      }
    }

    for (Enumeration en = 
         ((Vector) topicSubscribers.clone ()).elements (); 
        en.hasMoreElements (); ) {
      TopicSubscriber sub = (TopicSubscriber) en.nextElement ();
      try {
        sub.markClosed ();
      } catch (JMSException jmse) {
        if (firstException == null)
          firstException = jmse;
      }
    }

    for (Enumeration en = 
         ((Vector) publishers.clone ()).elements (); 
        en.hasMoreElements (); ) {
      TopicPublisher pub = (TopicPublisher) en.nextElement ();
      try {
        pub.close ();
      } catch (JMSException jmse) {
        if (firstException == null)
          firstException = jmse;
      }
    }

    // Open work is rolled back only when the connection is hierarchically connected and a
    // transaction is in progress.
    if (getZsession ().getConnection ().hierarchicallyConnected ())
      if (this.transactionInProgress) {
        try {
          getZsession ().rollbackWork ();
        } catch (EGeneralException egf) {
          if (firstException == null)
            firstException = JMSExceptionUtil.createJMSException (egf);
        }
      }

    // Listeners are notified before the zconnection is disconnected.
    fireSessionClosed (new SessionCloseEvent (this));

    try {
      // ENotConnected is ignored because the connection is already down, which is the goal of this
      // step.
      zconnection.disconnect (true);
    } catch (ENotConnected e) {
    } catch (EGeneralException egf) {
      if (firstException == null)
        firstException = JMSExceptionUtil.createJMSException (egf);
    }

    if (firstException != null)
      throw firstException;
  }

  /**
   * Create a durable subscriber.
   */
  public javax.jms.TopicSubscriber createDurableSubscriber (
      javax.jms.Topic     a_topic,
      String              a_durableName
  ) throws JMSException {
    // Checks run in order: closed session, null topic, temporary-topic name, then connection
    // persistence, so a closed session reports closure before any argument error.
    if (isClosing ())
      throw createClosedException ();
    if (a_topic == null)
      throw
        new InvalidDestinationException (prAccessor.getString ("DEST_T_NULL"));
    // Durable subscriptions are refused on any topic whose name carries the temporary-topic
    // prefix, and this is reported as a security exception.
    if (a_topic.getTopicName().startsWith (temporaryTopicPrefix))
      throw 
          new JMSSecurityException (
              prAccessor.getString ("TEMPORARY_TOPIC_INVALID_DURABLE_SUBSCRIPTION")
          );
    connection.checkPersistence ("createDurableSubscriber");
    return new DurableSubscriber (connection, this, a_durableName, a_topic);
  }

  /**
   * Create a durable subscriber with a selector.
   */
  public javax.jms.TopicSubscriber createDurableSubscriber (
      javax.jms.Topic   a_topic,
      String a_durableName,
      String a_selector,
      boolean a_noLocal
  ) throws JMSException {
    // Same checks as the two-argument form; the selector and noLocal flag are passed through to
    // the DurableSubscriber unchecked.
    if (isClosing ())
      throw createClosedException ();
    if (a_topic == null)
      throw 
          new InvalidDestinationException (prAccessor.getString ("DEST_T_NULL"));
    if (a_topic.getTopicName().startsWith (temporaryTopicPrefix))
      throw 
          new JMSSecurityException (
              prAccessor.getString ("TEMPORARY_TOPIC_INVALID_DURABLE_SUBSCRIPTION")
          );
    connection.checkPersistence ("createDurableSubscriber");
    return new DurableSubscriber (
        connection, 
        this, 
        a_durableName, 
        a_topic, 
        a_selector, 
        a_noLocal
    );
  }

  /**
   * Create a TopicPublisher.
   */
  public javax.jms.TopicPublisher createPublisher(
      javax.jms.Topic a_topic
  ) throws JMSException {
    if (isClosing ())
      throw createClosedException ();
    // No null or temporary-topic check is made here, unlike the subscriber factories.
    TopicPublisher pub = new TopicPublisher (this, a_topic);
    // When the session defaults to persistent delivery the publisher is switched to PERSISTENT;
    // otherwise it keeps the publisher's own default mode.
    if (super.isDefaultToPersistentDelivery ())
       pub.setDeliveryMode (javax.jms.DeliveryMode.PERSISTENT);
    return pub;
  }
  
  /**
   * Create a TopicSubscriber.
   */
  public javax.jms.TopicSubscriber createSubscriber(
      javax.jms.Topic a_topic
  ) throws JMSException {
    if (isClosing ())
      throw createClosedException ();
    if (a_topic == null) 
        throw new InvalidDestinationException (
            prAccessor.getString ("DEST_T_NULL")
        );
    // A temporary-topic name is rejected only when TemporaryTopic.isNameUnused reports it unused
    // for this connection; other temporary names are accepted.
    if (a_topic.getTopicName ().startsWith (temporaryTopicPrefix)) 
      if (
        TemporaryTopic.isNameUnused (
            a_topic.getTopicName (),
            (TopicConnection) connection
        )
      ) throw new JMSSecurityException (
        prAccessor.getString ("TEMPORARY_"
                + "TOPIC_INVALID_ACCESS")
      );
    connection.checkPersistence ("createSubscriber");
    return new TopicSubscriber (this, a_topic);
  }
 
  public javax.jms.TopicSubscriber createSubscriber (
      javax.jms.Topic  a_topic,
      String           a_selector,
      boolean          a_noLocal
  ) throws JMSException {
      if (isClosing ())
          throw createClosedException ();

      if (a_topic == null) 
          throw new InvalidDestinationException (
              prAccessor.getString ("DEST_T_NULL")
          );

      // Same temporary-topic rule as the one-argument createSubscriber.
      if (a_topic.getTopicName ().startsWith (temporaryTopicPrefix)) 
          if (
              TemporaryTopic
                  .isNameUnused (
                      a_topic.getTopicName (), 
                      (TopicConnection) connection
                  )
          )
              throw new JMSSecurityException (
                  prAccessor.getString ("TEMPORARY"
                                    + "_TOPIC_INVALID_ACCESS")
              );

      connection.checkPersistence ("createSubscriber");
      return new TopicSubscriber (this, a_topic, a_selector, a_noLocal);
  }

  /**
   * Create a temporary topic.
   */
  public javax.jms.TemporaryTopic createTemporaryTopic ()
      throws JMSException {
    if (isClosing ())
      throw createClosedException ();
    // The checkPersistence call receives the operation name, as in the subscriber factories.
    connection.checkPersistence ("createTemporaryTopic");
    return new TemporaryTopic (this);
  }

  /**
   * Create a topic identity given a topic name.
   * @param  topicName  A provider specific topic name.
   */
  public javax.jms.Topic createTopic (
      String topicName
  ) throws JMSException {
    if (isClosing ())
      throw createClosedException ();
    // The name is passed as given, with no null or prefix check.
    return new progress.message.jclient.Topic (topicName);
  }
  
  SessionMessageQueue getTransaction () {
    return transaction;
  }

  void removeDurableSubscriber (String a_key) {
    durableSubscribers.remove (a_key);
  }

  void removeTopicSubscriber (TopicSubscriber a_subscriber) {
    topicSubscribers.removeElement (a_subscriber);
  }
  
  void removePublisher (TopicPublisher a_publisher) {
    publishers.removeElement (a_publisher);
  }
  
  public void run() {
    // Delivery mode 3 uses the inherited run loop instead of per-subscriber dispatch.
    if (deliveryMode == 3) {
      super.run ();
      return;
    }
    // The loop ends once the session is exiting or another thread has been made the delivery
    // thread, so replacing deliveryThread stops this one.
    while (!isExiting() && deliveryThread == Thread.currentThread()) {
    try {
      waitForWork();
      if (isExiting()) return;
      // Each round dispatches to every non-durable subscriber first, then to every durable
      // subscriber, checking isExiting between subscribers.
      for (Enumeration e = topicSubscribers.elements();
           e.hasMoreElements() && !isExiting();) {
        TopicSubscriber sub = ((TopicSubscriber) e.nextElement());
        dispatchTo(sub);
      }
      for (Enumeration e = durableSubscribers.elements();
           e.hasMoreElements() && !isExiting();) {
        DurableSubscriber sub = ((DurableSubscriber) e.nextElement());
        dispatchTo(sub);
      }
    } catch (InterruptedException ie) {
        return;
    } catch (Throwable e) { 
        e.printStackTrace();
    }
    Thread.yield();
    }
  }

  public void setFlowControlDisabled (boolean a_disableFlowControl) {
    zconnection.setFlowControlDisabled (a_disableFlowControl);
  }

  /**
   * Start delivery.
   */
  void resumeDelivery() throws JMSException {
    // zconnection.startDelivery runs first; if it throws a client exception, non-durable
    // subscribers are not started, but durable subscribers below are still attempted.
    JMSException firstException = null;
    try {
      zconnection.startDelivery();
      for (Enumeration en = 
               ((Vector) topicSubscribers.clone ()).elements ();
           en.hasMoreElements(); ) {
        TopicSubscriber sub = (TopicSubscriber) en.nextElement();
        try {
          sub.startDelivering ();
        } catch (JMSException jmse) {
          if (firstException == null)
            firstException = jmse;
        }
      }
    } catch (EUnusableConnection e) {
      firstException = JMSExceptionUtil.createJMSException (e);
    } catch (ENetworkFailure e) {
      firstException = JMSExceptionUtil.createJMSException (e);
    } catch (ESecurityPolicyViolation e) {
      firstException = new JMSSecurityException (e.getMessage ());
      firstException.setLinkedException (e);
    } catch (EGeneralException e) {
      firstException = JMSExceptionUtil.createJMSException (e);
    }

    for (Enumeration en = 
             ((Hashtable) durableSubscribers.clone ()).elements ();
         en.hasMoreElements(); ) {
      DurableSubscriber sub = (DurableSubscriber) en.nextElement();
      try {
        sub.startDelivering ();
      } catch (JMSException jmse) {
        if (firstException == null)
          firstException = jmse;
      }
     }

    // The delivery thread is started for mode 2 even when an exception was recorded, and that
    // exception is thrown only afterwards.
    if (deliveryMode == 2)
      startDeliveryThread ();

    if (firstException != null)
       throw firstException;
  }

  void initAcknowledgement () {
    // Lazy, create-once setup; repeated calls leave the existing queue and processor in place.
    if (transaction == null)
        transaction = new SessionMessageQueue (this);
    if (acknowledgeProcessor == null) {
        acknowledgeProcessor = new SessionAcknowledgeProcessor (this);
        // Marked daemon so the acknowledge processor does not keep the JVM running on its own.
        acknowledgeProcessor.setDaemon(true);
        acknowledgeProcessor.start ();
    }
  }

  /**
   * Stop delivery.
   */
  void suspendDelivery() 
    throws JMSException
  {
    JMSException firstException = null;
    // The pending message is acknowledged first. A failure is ignored only when its linked cause
    // is ENotConnected; any other failure is thrown before the delivery thread is stopped.
    try {
      setPendingAcknowledge (null);
    } catch (JMSException ex) {
      Exception exception = ex.getLinkedException();
      if(exception == null || !(exception instanceof ENotConnected))
        throw ex;
    }

    // The delivery thread is stopped before the closing check, so it stops even for a closing
    // session.
    if (deliveryMode == 2)
      stopDeliveryThread ();

    // A closing session returns here without stopping the zconnection or its subscribers.
    if (isClosing ()) return;

    try {
      zconnection.stopDelivery();
    
      for(Enumeration en = 
              ((Vector) topicSubscribers.clone ()).elements();
          en.hasMoreElements();) {
        TopicSubscriber sub = (TopicSubscriber) en.nextElement();
        try {
          // Subscribers that are already closing are skipped rather than stopped again.
          if (!sub.isClosing ())
            sub.stopDelivering ();
        } catch (JMSException jmse) {
          if (firstException == null)
            firstException = jmse;
        }
      }
    } catch (EUnusableConnection e) {
      firstException = JMSExceptionUtil.createJMSException (e);
    } catch (ENetworkFailure e) {
      firstException = JMSExceptionUtil.createJMSException (e);
    } catch (ESecurityPolicyViolation e) {
      firstException = new JMSSecurityException (e.getMessage ());
      firstException.setLinkedException (e);
    } catch (EGeneralException e) {
      firstException = JMSExceptionUtil.createJMSException (e);
    }

    // Durable subscribers are stopped even when zconnection.stopDelivery failed.
    for(Enumeration en = 
            ((Hashtable) durableSubscribers.clone ()).elements();
        en.hasMoreElements();) {
      DurableSubscriber sub = (DurableSubscriber) en.nextElement();
      try {
        if (!sub.isClosing ())
          sub.stopDelivering ();
      } catch (JMSException jmse) {
        if (firstException == null)
          firstException = jmse;
      }
    }

    if (firstException != null)
       throw firstException;
  }

  /**
   * Unsubscribe a durable subscription that has been created by a client. 
   * This method deletes the state maintained on behalf of the subscriber 
   * by its provider.
   * @param  a_subscriptionName  the name used to identify this subscription
   * @exception JMSException if JMS fails to due to some internal error.
   */
  public void unsubscribe (
      String a_subscriptionName
  ) throws JMSException {
    if (isClosing ())
    throw createClosedException ();
    // The application id has the form $DURABLE$<clientIdentifier>$<name>, with an empty identifier
    // when none is set; client id c1 and name s give $DURABLE$c1$s.
    StringBuffer sb = new StringBuffer ();
    sb.append ("$DURABLE$");
    sb.append ((clientIdentifier == null) ? "" : clientIdentifier);
    sb.append ("$");
    sb.append (a_subscriptionName);
    String unsubsAppId = sb.toString ();
    progress.message.zclient.Connection con = null;
    try {
      con = new progress.message.zclient.Connection (    
            unsubsAppId,
            null,
            new SessionMessageHandler (this) 
          ); 
      long clientId = zconnection.getClientId ();
      // The temporary connection reuses this session's client id and the connection's
      // clientConnection, so it acts under the same client.
      con.connect (connection.clientConnection, clientId);
      // Subscriptions under the durable application id are read with the pattern #; the one found
      // is cancelled only when exactly one is returned.
      Subscription subs[] = con.getSubscriptions ("#");
      if (subs.length == 1)
        subs[0].cancel ();
      // The temporary connection is disconnected before the missing-subscription error is thrown,
      // so that path leaves no open connection.
      con.disconnect (false);
      if (subs.length == 0)
      throw new InvalidDestinationException (
            prAccessor.getString ("DUR_SUB_DOES_NOT_EXIST")
            );
    } catch (EUserAlreadyConnected e) {
        if (con != null)
            con.cleanUp ();
        throw JMSExceptionUtil.createJMSException (
        prAccessor.getString ("DUR_SUB_ALREADY_ACTIVE"), e
        );
    } catch (EInvalidApplicationId e) {
        if (con != null)
            con.cleanUp ();
        throw JMSExceptionUtil.createJMSException (e);
    } catch (EDefaultHandlerNotSet e) {
        if (con != null)
            con.cleanUp ();
        throw JMSExceptionUtil.createJMSException (e);
    } catch (EInvalidUserId e) {
        if (con != null)
            con.cleanUp ();
        throw JMSExceptionUtil.createJMSException (e);
    } catch (EGeneralException e) {
        if (con != null)
            con.cleanUp ();
        throw JMSExceptionUtil.createJMSException (e);
    }
  }

  /**
   * Disconnects a subscriber that was replaced under the same name, turning client failures into
   * JMSException.
   */
  private void disconnectDurableSubscriber (DurableSubscriber a_subscriber)
      throws JMSException {
    try {
      // Each client failure type is converted to a JMSException through JMSExceptionUtil.
      a_subscriber.disconnect ();
    } catch (ENotConnected e) {
      throw JMSExceptionUtil.createJMSException (e);
    } catch (ENetworkFailure e) {
      throw JMSExceptionUtil.createJMSException (e);
    } catch (ESecurityPolicyViolation e) {
      throw JMSExceptionUtil.createJMSException (e);
    } catch (EGeneralException e) {
      throw JMSExceptionUtil.createJMSException (e);
    }
  }
}
