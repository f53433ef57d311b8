/*
 * Represents one subject subscription held by a Connection, with a reference count, a delivery
 * label, an optional selector and a name. Subscribe and unsubscribe requests go through the
 * connection's internal session while holding the connection's subscription lock. Changing the
 * label or expiration while status is positive resends the subscribe request and restores the old
 * value if that request fails. cancel and release both remove the subject from the connection and
 * set status to 0; release always sends an unsubscribe, while cancel sends one only once refCount
 * is below 1.
 */
package progress.message.zclient;

import java.io.IOException;
import java.util.Date;

import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidSelectorException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotImplemented;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnauthorizedClient;

public class Subscription extends Job
{
  private String subjectName;
  private int refCount;
  private Label deliveryLabel;
  private Connection connection;

  private String messageSelector;
  private boolean selectorAtBroker;

  private String subscriptionName;

  /**
   * Starts with refCount 1 and status 3, as the full constructor does; connection stays null, so
   * methods that lock on connection.getSubscriptionLock() cannot be used on such an instance.
   */
  Subscription ()
  {
    subjectName = null;
    refCount = 1;
    connection = null;
    status = 3;
    messageSelector = null;
    selectorAtBroker = false;
    subscriptionName = null;
  }

  Subscription (Connection connection, String subjectName)
  {
    // Delegates with no selector, selectorAtBroker false and no subscription name.
    this(connection, subjectName, null, false, null);
  }

  Subscription (Connection connection, String subjectName, 
                String messageSelector, boolean selectorAtBroker, 
                String subscriptionName)
  {
    this.subjectName = subjectName;
    refCount = 1;
    this.connection = connection;
    status = 3;
    this.messageSelector = messageSelector;
    this.selectorAtBroker = selectorAtBroker;
    this.subscriptionName = subscriptionName;
  }

  public void cancel () throws 
         ENetworkFailure, ESecurityPolicyViolation, EGeneralException
  {
    synchronized (connection.getSubscriptionLock())
    {
      try
      {
        // The subject is removed from the connection first, and the broker is told only when
        // refCount is already below 1; a fresh subscription with refCount 1 is cancelled locally,
        // but one that was decremented to 0 also sends an unsubscribe.
        connection.removeSubscription(subjectName);
        if (refCount < 1)
        {
          Session session = connection.getInternalSession();
          session.request(session.buildUnsubscribeMessage(subjectName));
        }
        setStatus(0);
      }
      catch (ENoSubscribersFound ex)
      {
        // A missing subscriber for the request is reported as network failure 176 with the
        // admin-client-dead message.
        throw new ENetworkFailure(176,
                                  SessionConfig.ADMIN_CLIENT_DEAD);
      }
      catch (EGeneralException e)
      {
        throw e;
      }
    }
  }

  void release (boolean forceRelease) throws 
          ENetworkFailure, ESecurityPolicyViolation, EGeneralException
  {
    synchronized (connection.getSubscriptionLock())
    {
      try
      {
        // Forcing sets the count to 1 so that the decrement leaves exactly 0; without it, a count
        // of 3 would become 2.
        if (forceRelease) { refCount = 1; }
        --refCount;
        // Unlike cancel, the unsubscribe is sent whatever refCount is, and it is sent before the
        // subject is removed from the connection.
        Session session = connection.getInternalSession();
        session.request(session.buildUnsubscribeMessage(subjectName));
        connection.removeSubscription(subjectName);
        setStatus(0);
      }
      catch (ENoSubscribersFound ex)
      {
        throw new ENetworkFailure(176,
                                  SessionConfig.ADMIN_CLIENT_DEAD);
      }
      catch (EGeneralException e)
      {
        throw e;
      }
    }
  }

  /**
   * Synchronized on the Subscription itself, a different monitor from the connection's
   * subscription lock held by cancel and release.
   */
  synchronized int decrementRefCount ()
  {
    return --refCount;
  }

  public Label getDeliveryLabel ()
  {
    synchronized (connection.getSubscriptionLock())
    {
      return deliveryLabel;
    }
  }

  public Date getExpiration ()
  {
    synchronized (connection.getSubscriptionLock())
    {
      // Throws NullPointerException if no delivery label has been set yet.
      return deliveryLabel.getExpiration();
    }
  }

  /**
   * Returns a <code>String</code> containing the selector of this
   * subscription.
   *
   * @return the selector of this subscription
   */
  public String getMessageSelector()
  {
    return messageSelector;
  }

  /**
   * Returns a <code>boolean</code> value indicating whether the
   * selector of this subscription is evaluated at the broker or not.
   *
   * @return the selectorAtBroker flag of this subscription
   */
  public boolean getSelectorAtBroker()
  {
    return selectorAtBroker;
  }

  public String getSubjectName ()
  {
    return subjectName;
  }

  /**
   * Returns the name of this subscription.
   *
   * @return the name of this subscription
   */
  public String getSubscriptionName()
  {
    return subscriptionName;
  }

  synchronized int incrementRefCount ()
  {
    return ++refCount;
  }

  void sendSubscribeRequest () throws
         EInterrupted, EInvalidSelectorException, 
         EInvalidSubjectSyntax, EGeneralException, 
         ENetworkFailure, ESecurityPolicyViolation
  {
    synchronized (connection.getSubscriptionLock())
    {
      try
      {
        Session session = connection.getInternalSession();
        // The first int of the reply is a status: 0 is success, and each listed negative maps to
        // an exception; for example, -7 becomes EUnauthorizedClient with the
        // no-subscribe-permission text plus the subject. Any unlisted value is treated as success.
        switch (session.request(session.buildSubscribeMessage(subjectName, deliveryLabel, 
                                                               messageSelector, 
                                                               selectorAtBroker)).readInt())
        {
        case 0:
          break;

        case -1:
          throw new EInvalidSubjectSyntax(prAccessor.
                                          getString("STR176"));

        case -7:
          throw new EUnauthorizedClient(SecurityConfig.
                                        ERRMSG_NO_SUBSCRIBE_PERM +
                                        subjectName);

        case -8:
          throw new EUnauthorizedClient(SecurityConfig.
                                        ERRMSG_NO_GUARANTEE_PERM +
                                        subjectName);

        case -10:
          throw new ESecurityGeneralException(SecurityConfig.
                                              ERRMSG_GENERAL_ERROR);

        case -22:
          throw new EInvalidSelectorException(
                  133,
                  prAccessor.getString("STR191"));
        }
      }
      catch (ENoSubscribersFound ex)
      {
        throw new ENetworkFailure(176,
                                  SessionConfig.ADMIN_CLIENT_DEAD);
      }
      catch (EGeneralException e)
      {
        throw e;
      }
      catch (IOException e)
      {
        // Reading the reply status can fail with IOException, which is reported as network failure
        // 177 with the exception text appended.
        throw new ENetworkFailure(177, 
                                  SessionConfig.SUB_REQ_ERROR + ": " + e);
      }
    }
  }

  public void setDeliveryLabel (Label newLabel) throws 
         EInvalidSubjectSyntax, ENetworkFailure, 
         ESecurityPolicyViolation, EGeneralException
  {
    synchronized (connection.getSubscriptionLock())
    {
      // The new label is stored before the resend because sendSubscribeRequest reads
      // deliveryLabel; the old one is kept so that a failure can put it back.
      Label oldLabel = deliveryLabel;

      deliveryLabel = newLabel;
      // Only a positive status sends the change to the broker; after cancel or release status is 0
      // and the label is only stored.
      if (status > 0)
      {
        try
        {
          sendSubscribeRequest();
        }
        catch (EGeneralException e)
        {
          // The previous label is restored before the exception is rethrown.
          deliveryLabel = oldLabel;
          throw e;
        }
      }
    }
  }

  /**
   * Stores the label without contacting the broker, whatever the status.
   */
  void setDeliveryLabelQuietly (Label newLabel)
  {
    synchronized (connection.getSubscriptionLock())
    {
      deliveryLabel = newLabel;
    }
  }

  public void setExpiration (Date expiration) throws 
         EInvalidSubjectSyntax, ENetworkFailure, 
         ESecurityPolicyViolation, EGeneralException
  {
    synchronized (connection.getSubscriptionLock())
    {
      // Changes the existing label in place, so a null label throws here, and the previous
      // expiration is put back if the resend fails.
      Date oldExpiration = deliveryLabel.getExpiration();

      deliveryLabel.setExpiration(expiration);
      if (status > 0)
      {
        try
        {
          sendSubscribeRequest();
        }
        catch (EGeneralException e)
        {
          deliveryLabel.setExpiration(oldExpiration);
          throw e;
        }
      }
    }
  }

  /**
   * Sets the value of the selector for this subscription.
   *
   * @param messageSelector - new message selector
   */
  void setMessageSelector(String messageSelector)
  {
    // The setters for selector, broker flag and name only store the value under no lock; the
    // selector and flag take effect in the next sendSubscribeRequest.
    this.messageSelector = messageSelector;
  }

  /**
   * Sets the value of the selectorAtBroker flag for this
   * subscription.
   *
   * @param selectorAtBroker - new selectorAtBroker flag
   */
  void setSelectorAtBroker(boolean selectorAtBroker)
  {
    this.selectorAtBroker = selectorAtBroker;
  }

  /**
   * Sets the value of the name for this subscription.
   *
   * @param subscriptionName - new subscription name
   */
  void setSubscriptionName(String subscriptionName)
  {
    this.subscriptionName = subscriptionName;
  }

  /**
   * Empty; status is left unchanged.
   */
  public void start ()
  {
  }

  public void suspend ()
  {
    throw new ENotImplemented("Subscription.suspend()");
  }

  public String toString ()
  {
    return "Subscription: " + subjectName;
  }
}
