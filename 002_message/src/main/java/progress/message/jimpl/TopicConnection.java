/*
 * Topic-side connection that tracks the sessions, ordinary and durable subscribers and temporary
 * topics created on it, so it can start, stop and close them as a group. start and stop walk
 * cloned copies of the session list and subscriber tables, resume or suspend each entry, then
 * switch delivery on the underlying client connection. Each step's first JMSException is kept and
 * thrown only after every later step has run. close stops delivery, closes sessions, closes
 * leftover subscribers, deletes temporary topics and finally closes the base connection, again
 * reporting just the first failure. Connection consumers come from a factory class loaded by name,
 * anew on each call.
 */
package progress.message.jimpl;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;

public class TopicConnection extends Connection implements progress.message.jclient.TopicConnection
{

   private static final String CC_FACTORY_CLASS_NAME = "progress.message.jimpl.aspi.CCFactory";

   /**
    * Sessions registered through addSession. start, stop, close and getSessions all iterate over a
    * clone, so the list may change while it is being walked.
    */
   Vector sessions = new Vector();

   /**
    * Durable subscribers keyed by subscription key; at most one subscriber is held per key, and a
    * newcomer displaces and disconnects the previous holder.
    */
   Hashtable durableSubscribers = new Hashtable();

   /**
    * Non-durable subscribers, kept free of duplicates by addSubscriber.
    */
   Vector subscribers = new Vector();

   /**
    * Created lazily by the first addTemporaryTopic and reset to null by deleteTemporaryTopics, so
    * every reader checks for null first.
    */
   private Hashtable temporaryTopics;

   public TopicConnection(
      String url,
      String userName,
      String password,
      String clientID)
      throws JMSException
   {
      // Passes null for the applet, provider name and logon properties.
      super(url, userName, password, clientID, null, null, null);
   }

   /**
    * Create a connection
    * @param applet user's applet. Used for codebase purposes.
    */
   public TopicConnection(
      String url,
      String userName,
      String password,
      String clientID,
      Applet applet)
      throws JMSException
   {
      super(url, userName, password, clientID, applet, null, null);

   }

   /**
    * Create a connection
    * @param applet user's applet. Used for codebase purposes.
    * @param providerName user's provider name.
    * @param properties is a set of property/value pairs that can be used
    *        during logon and authentication.
    */
   public TopicConnection(
      String url,
      String userName,
      String password,
      String clientID,
      Applet applet,
      String providerName,
      Hashtable properties)
      throws JMSException
   {
      super(url, userName, password, clientID, applet, providerName, properties);
   }

   synchronized void addDurableSubscriber(
      String subscriptionKey,
      DurableSubscriber subscriber)
      throws JMSException
   {
      // Hashtable.put returns the subscriber previously stored under this key, or null if the key
      // was new.
      DurableSubscriber old =
         (DurableSubscriber) durableSubscribers.put(
            subscriptionKey,
            subscriber);
      // The new subscriber is already stored before the old one is disconnected, so it stays
      // registered even if the disconnect throws.
      if (old != null)
         disconnectDurableSubscriber(old);
   }

   synchronized void addSubscriber(TopicSubscriber subscriber)
   {
      // Vector.contains compares with equals, so a subscriber equal to one already listed is not
      // added a second time.
      if (!subscribers.contains(subscriber))
      {
         subscribers.addElement(subscriber);
      }
   }

   synchronized void addTemporaryTopic(String key, TemporaryTopic tempTopic)
      throws JMSException
   {

      if (temporaryTopics == null)
         temporaryTopics = new Hashtable();

      // A second topic under the same key replaces the first in the table without deleting it.
      temporaryTopics.put(key, tempTopic);
   }

   void addSession(TopicSession session)
   {

      // Locks the list itself rather than the connection, unlike the other add methods, which are
      // synchronized on the connection.
      synchronized (sessions)
      {
         if (!sessions.contains(session))
         {
            sessions.addElement(session);
         }
      }

   }

   /**
    * Applies an action to every subscriber: 1 starts delivery,
    * 2 stops delivery, 3 closes the subscriber.
    */
   private void applySubscriberAction(int action) throws JMSException
   {
      // Non-durable subscribers are handled before durable ones. An exception from any single
      // subscriber ends the walk and propagates, so the subscribers after it get no action.
      if (subscribers != null)
      {
         // Work on a copy of the subscriber list
         Vector tmpSubscribers = (Vector) subscribers.clone();

         TopicSubscriber subscriber;
         Enumeration subEnum = tmpSubscribers.elements();
         while (subEnum.hasMoreElements())
         {
            subscriber = (TopicSubscriber) subEnum.nextElement();
            // Action codes other than 1, 2 and 3 match no case and leave the subscriber untouched.
            switch (action)
            {
               case 1 :
                  subscriber.startDelivering();
                  break;
               case 2 :
                  subscriber.stopDelivering();
                  break;
               case 3 :
                  subscriber.close();
            }
         }
      }
      // The table is cloned so that entries removed while the actions run do not disturb this
      // enumeration.
      if (durableSubscribers != null)
      {
         // Work on a copy of the durable subscriber table
         Hashtable tmpDurableSubscribers =
            (Hashtable) durableSubscribers.clone();

         DurableSubscriber durableSubscriber;
         Enumeration subEnum = tmpDurableSubscribers.elements();
         while (subEnum.hasMoreElements())
         {
            durableSubscriber = (DurableSubscriber) subEnum.nextElement();
            switch (action)
            {
               case 1 :
                  durableSubscriber.startDelivering();
                  break;
               case 2 :
                  durableSubscriber.stopDelivering();
                  break;
               case 3 :
                  durableSubscriber.close();
            }
         }
      }
   }

   public synchronized void close() throws JMSException
   {

      //check whether our TopicConnection is already closed
      if (closed)
      {
         // A second close returns at once, without error.
         return;
      }

      // Marks shutdown as under way; closed itself becomes true only after every teardown step
      // below has run.
      closing = true;

      //stop delivery for this Connection
      JMSException jmsException = null;
      try
      {
         // A failure to stop is recorded, but teardown carries on so sessions and topics are still
         // released.
         stop();
      }
      catch (JMSException e)
      {
         jmsException = e;
      }

      if (sessions != null)
      {
         // Close each session on a copy of the session list
         Vector tmpSessions = (Vector) sessions.clone();

         TopicSession session;
         Enumeration sessionEnum = tmpSessions.elements();
         while (sessionEnum.hasMoreElements())
         {
            session = (TopicSession) sessionEnum.nextElement();
            try
            {
               session.close();
            }
            catch (JMSException e)
            {
               // Only the first failure is kept; later failures from other sessions are dropped.
               if (jmsException == null)
                  jmsException = e;
            }
         }
      }

      //close any remaining subscribers
      if (hasSubscribers())
      {
         try
         {
            // Closes subscribers still registered after the sessions have been closed.
            applySubscriberAction(3);
         }
         catch (JMSException e)
         {
            if (jmsException == null)
               jmsException = e;
         }
      }

      //delete any temporary Topics
      deleteTemporaryTopics();

      try
      {
         // The base connection is closed last, after everything that was created on it.
         super.close();
      }
      catch (JMSException e)
      {
         if (jmsException == null)
            jmsException = e;
      }

      // Set even when a step failed, so a retry after a thrown exception is a no-op.
      closed = true;

      if (null != jmsException)
         throw jmsException;
   }

   /**
    * Delete temporary topics.
    */

   void deleteTemporaryTopics()
   {

      // Failures from individual deletes are swallowed, so one bad topic does not stop the others
      // being deleted.
      if (temporaryTopics != null && !temporaryTopics.isEmpty())
      {
         synchronized (temporaryTopics)
         {
            TemporaryTopic tempTopic;
            Enumeration e = temporaryTopics.elements();
            tempTopic = null;
            while (e.hasMoreElements())
            {
               tempTopic = (TemporaryTopic) e.nextElement();
               try
               {
                  tempTopic.delete();
               }
               catch (Exception exc)
               {
                  // failures on delete are ignored
               }
            }
            temporaryTopics.clear();
            tempTopic = null;
         }
      }
      // Nulled even when the table was already empty; the next addTemporaryTopic builds a fresh
      // one.
      temporaryTopics = null;
   }

   /**
    * Check to see if the connection contains a given session.
    */

   public boolean contains(Session session)
   {
      return (sessions.contains(session));
   }

   /**
    * Creates a connection consumer.
    */

   public ConnectionConsumer createConnectionConsumer(
      javax.jms.Topic topic,
      String messageSelector,
      ServerSessionPool sessionPool,
      int maxMessages)
      throws JMSException
   {
      // Refused once shutdown has begun, before any class loading is attempted.
      checkNotClosing();
      ICCFactory factory = null;
      try
      {
         // A new factory is instantiated on every call; a missing class, a failed instantiation or
         // a failed cast all surface as a JMSException whose message ends with the class name.
         factory =
            (ICCFactory) Class.forName(CC_FACTORY_CLASS_NAME).newInstance();
      }
      catch (Exception e)
      {
         throw JMSExceptionUtil.createJMSException(
            prAccessor.getString("LOAD_CLASS_FAILED")
               + CC_FACTORY_CLASS_NAME,
            e);
      }

      if (factory == null)
      {
         return null;
      }
      else
      {
         return factory.createConnectionConsumer(
            this,
            topic,
            messageSelector,
            sessionPool,
            maxMessages);
      }
   }

   /**
    * Creates a connection consumer for a destination, which must be a topic here.
    */

   public ConnectionConsumer createConnectionConsumer(
      Destination destination,
      String messageSelector,
      ServerSessionPool sessionPool,
      int maxMessages)
      throws JMSException
   {
      // A null destination also fails the instanceof test and is rejected here.
      if (!(destination instanceof javax.jms.Topic))
         throw new InvalidDestinationException(prAccessor.getString("CONN_WRONG_DESTINATION_TYPE") + destination);
      return createConnectionConsumer(
         (javax.jms.Topic) destination,
         messageSelector,
         sessionPool,
         maxMessages);
   }

   /**
    * Creates a durable connection consumer.
    */

   public ConnectionConsumer createDurableConnectionConsumer(
      javax.jms.Topic topic,
      String subscriptionName,
      String messageSelector,
      ServerSessionPool sessionPool,
      int maxMessages)
      throws JMSException
   {
      // Same loading and error handling as the non-durable path.
      checkNotClosing();
      ICCFactory factory = null;
      try
      {
         factory =
            (ICCFactory) Class.forName(CC_FACTORY_CLASS_NAME).newInstance();
      }
      catch (Exception e)
      {
         throw JMSExceptionUtil.createJMSException(
            prAccessor.getString("LOAD_CLASS_FAILED")
               + CC_FACTORY_CLASS_NAME,
            e);
      }

      if (factory == null)
      {
         return null;
      }
      else
      {
         return factory.createDurableConnectionConsumer(
            this,
            topic,
            subscriptionName,
            messageSelector,
            sessionPool,
            maxMessages);
      }
   }

   /**
    * Creates a session, which is a TopicSession on this connection.
    */

   public javax.jms.Session createSession(
      boolean transacted,
      int acknowledgeMode)
      throws JMSException
   {
      // Every session created on this connection is a TopicSession, whatever the caller asked for.
      return createTopicSession(transacted, acknowledgeMode);
   }

   /**
    * Creates a TopicSession.
    */

   public javax.jms.TopicSession createTopicSession(
      boolean transacted,
      int acknowledgeMode)
      throws JMSException
   {
      // Checks only that the connection is not closed, not whether it is closing.
      checkNotClosed();
      return new TopicSession(this, transacted, acknowledgeMode);
   }

   /**
    * Gets an enumeration on this connection's Sessions
    */

   public Enumeration getSessions()
   {
      // Returns an enumeration over a snapshot, so later session changes do not show up in it.
      Vector tmp = (Vector) sessions.clone();
      return tmp.elements();
   }

   /**
    * Gets a temporary topic by its name
    */

   synchronized TemporaryTopic getTemporaryTopic(String name)
   {
      // Null when no temporary topic has been registered yet, or when the name is unknown.
      if (temporaryTopics == null || temporaryTopics.isEmpty())
         return null;
      return (TemporaryTopic) (temporaryTopics.get(name));
   }

   /**
    * Checks whether any subscribers or durable subscribers are registered.
    */

   private boolean hasSubscribers()
   {
      // True if either collection holds at least one entry; used by start, stop and close to skip
      // applySubscriberAction.
      return (
         (subscribers != null && !subscribers.isEmpty())
            || (durableSubscribers != null && !durableSubscribers.isEmpty()));
   }

   synchronized void removeDurableSubscriber(String key)
   {
      // Removing a key that is not present does nothing.
      durableSubscribers.remove(key);
   }

   synchronized void removeSubscriber(TopicSubscriber subscriber)
   {
      subscribers.removeElement(subscriber);
   }

   synchronized void removeTemporaryTopic(String key) throws JMSException
   {

      // Guards against the table not having been created yet.
      if (temporaryTopics == null || temporaryTopics.isEmpty())
         return;

      temporaryTopics.remove(key);
   }

   void removeSession(TopicSession session)
   {
      sessions.removeElement(session);
   }

   /**
    * Set the client ID if not already set
    */

   public void setClientID(String clientID) throws JMSException
   {
      checkNotClosed();
      // A client ID is accepted only while no session exists; once any session is registered the
      // call fails with IllegalStateException.
      if (!sessions.isEmpty())
      {
         throw new javax.jms.IllegalStateException(
            prAccessor.getString("CLIENT_ID_ALREADY_SET"));
      }
      else
      {
         super.setClientID(clientID);
      }
   }

   /**
    * Start a connection
    */

   public synchronized void start() throws JMSException
   {
      checkNotClosed();

      // Already started: nothing to do, even though sessions are not re-checked.
      if (deliveryStarted)
         return;

      JMSException ex = null;
      Enumeration e;

      // start session
      e = ((Vector) sessions.clone()).elements();
      TopicSession session;
      while (e.hasMoreElements())
      {
         session = (TopicSession) e.nextElement();
         try
         {
            // Each session is resumed independently; one failure does not stop the rest from being
            // resumed.
            session.resumeDelivery();
         }
         catch (JMSException jmsex)
         {
            if (ex == null)
               ex = jmsex;
         }
      }
      // start receiver
      if (hasSubscribers())
      {
         try
         {
            // Action 1 starts delivery on every registered subscriber.
            applySubscriberAction(1);
         }
         catch (JMSException jmsex)
         {
            if (ex == null)
               ex = jmsex;
         }
      }
      // start delivering
      try
      {
         clientConnection.startDelivery();
         // The flag is set only when startDelivery succeeds. Example: if a session's
         // resumeDelivery throws and startDelivery succeeds, deliveryStarted becomes true yet
         // start still throws that session's exception.
         deliveryStarted = true;
      }
      catch (EUnusableConnection eunc)
      {
         if (ex == null)
            ex = JMSExceptionUtil.createJMSException(eunc);
      }
      catch (ENetworkFailure enf)
      {
         if (ex == null)
            ex = JMSExceptionUtil.createJMSException(enf);
      }
      catch (ESecurityPolicyViolation espv)
      {
         if (ex == null)
            ex = JMSExceptionUtil.createJMSException(espv);
      }
      catch (EGeneralException egex)
      {
         if (ex == null)
            ex = JMSExceptionUtil.createJMSException(egex);
      }

      // propagate exception
      if (ex != null)
         throw ex;
   }

   /**
    * Stop a connection
    */

   public synchronized void stop() throws JMSException
   {

      checkNotClosed();

      // Not started: nothing to stop.
      if (!deliveryStarted)
         return;

      JMSException ex = null;
      Enumeration e;

      // stop session
      e = ((Vector) sessions.clone()).elements();
      TopicSession session;
      while (e.hasMoreElements())
      {
         session = (TopicSession) e.nextElement();
         try
         {

            // Holding the session's close lock keeps the closing check and suspendDelivery together,
            // so a session already on its way to closing is not stopped as well.
            synchronized (session.getCloseLock())
            {
               if (!(session.isClosing()))
               {
                  session.suspendDelivery();
               }
            }

         }
         catch (JMSException jmsex)
         {
            if (ex == null)
               ex = jmsex;
         }
      }
      // stop receiver
      if (hasSubscribers())
      {
         try
         {
            // Action 2 stops delivery on every registered subscriber.
            applySubscriberAction(2);
         }
         catch (JMSException jmsex)
         {
            if (ex == null)
               ex = jmsex;
         }
      }
      // stop delivering
      try
      {
         clientConnection.stopDelivery();
         // Stays true if stopDelivery fails, so a later stop runs every step again.
         deliveryStarted = false;
      }
      catch (EUnusableConnection eunc)
      {
         if (ex == null)
            ex = JMSExceptionUtil.createJMSException(eunc);
      }
      catch (ENetworkFailure enf)
      {
         if (ex == null)
            ex = JMSExceptionUtil.createJMSException(enf);
      }
      catch (ESecurityPolicyViolation espv)
      {
         if (ex == null)
            ex = JMSExceptionUtil.createJMSException(espv);
      }
      catch (EGeneralException egex)
      {
         if (ex == null)
            ex = JMSExceptionUtil.createJMSException(egex);
      }

      // propagate exception
      if (ex != null)
         throw ex;
   }

   /**
    * Mark the durable subscriber as disconnected.
    */

   private void disconnectDurableSubscriber(DurableSubscriber ds)
      throws JMSException
   {
      try
      {
         // Each client-level failure from disconnect is rethrown as a JMSException.
         ds.disconnect();
      }
      catch (ENotConnected enc)
      {
         throw JMSExceptionUtil.createJMSException(enc);
      }
      catch (ENetworkFailure enf)
      {
         throw JMSExceptionUtil.createJMSException(enf);
      }
      catch (ESecurityPolicyViolation espv)
      {
         throw JMSExceptionUtil.createJMSException(espv);
      }
      catch (EGeneralException egex)
      {
         throw JMSExceptionUtil.createJMSException(egex);
      }
   }

}
