/*
 * Builds JMS connection consumers for queue and topic connections. Each public method opens a new
 * session on the given connection, without transactions and with automatic acknowledgement, and
 * hands it to open together with the destination. open picks a queue receiver, a plain topic
 * subscriber or a durable one from the destination type and the subscription name, then wraps the
 * consumer and its session in a ConnectionConsumer. When the consumer can't be made, the session
 * is closed before the exception reaches the caller.
 */
package progress.message.jimpl.aspi;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

import progress.message.jimpl.Connection;
import progress.message.jimpl.ICCFactory;
import progress.message.jimpl.QueueConnection;
import progress.message.jimpl.TopicConnection;

/**
 * Builds the connection consumers of the topic and queue connections, which load this class by
 * name. Each connection consumer takes its messages through a consumer of a session of its own.
 */
public class CCFactory implements ICCFactory
{
  public javax.jms.ConnectionConsumer createConnectionConsumer(QueueConnection connection, javax.jms.Queue queue,
                                                              String messageSelector, ServerSessionPool sessionPool,
                                                              int maxMessages)
    throws JMSException
  {
    // The null subscription name is never read on this path, because open checks for a queue
    // first.
    return open(connection, connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE), queue, null,
                messageSelector, sessionPool, maxMessages);
  }

  public javax.jms.ConnectionConsumer createConnectionConsumer(TopicConnection connection, javax.jms.Topic topic,
                                                              String messageSelector, ServerSessionPool sessionPool,
                                                              int maxMessages)
    throws JMSException
  {
    // A null subscription name makes open create a non-durable subscriber.
    return open(connection, connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE), topic, null,
                messageSelector, sessionPool, maxMessages);
  }

  public javax.jms.ConnectionConsumer createDurableConnectionConsumer(TopicConnection connection, javax.jms.Topic topic,
                                                                     String subscriptionName, String messageSelector,
                                                                     ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    // The non-null subscription name sends open to createDurableSubscriber under that name.
    return open(connection, connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE), topic,
                subscriptionName, messageSelector, sessionPool, maxMessages);
  }

  /**
   * A connection consumer over a consumer of session: a receiver of a queue, else a subscriber
   * to the topic, durable when subscriptionName is given. The session is closed again when its
   * consumer can't be made.
   */
  private static javax.jms.ConnectionConsumer open(Connection connection, Session session, Destination destination,
                                                   String subscriptionName, String messageSelector,
                                                   ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    try
    {
      MessageConsumer consumer;
      // The queue test comes first, so subscriptionName only decides between the two topic cases.
      // The noLocal argument of both topic calls is false, so messages published on this same
      // connection are delivered too.
      if (destination instanceof javax.jms.Queue)
        consumer = ((javax.jms.QueueSession) session).createReceiver((javax.jms.Queue) destination, messageSelector);
      else if (subscriptionName == null)
        consumer = ((javax.jms.TopicSession) session).createSubscriber((javax.jms.Topic) destination,
                                                                        messageSelector, false);
      else
        consumer = ((javax.jms.TopicSession) session).createDurableSubscriber((javax.jms.Topic) destination,
                                                                               subscriptionName, messageSelector,
                                                                               false);
      // The ConnectionConsumer constructor starts its delivery thread at once, so messages may
      // flow before this method returns.
      return new ConnectionConsumer(connection, session, consumer, sessionPool, maxMessages);
    }
    catch (JMSException e)
    {
      // Closing the session here keeps a failed call from leaving an unused session open on the
      // connection.
      session.close();
      // The caller gets the exception from the failed consumer creation.
      throw e;
    }
  }
}
