package progress.message.jimpl.aspi;

import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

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
    javax.jms.QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    try
    {
      return new ConnectionConsumer(connection, session, session.createReceiver(queue, messageSelector),
                                    sessionPool, maxMessages);
    }
    catch (JMSException e)
    {
      session.close();
      throw e;
    }
  }

  public javax.jms.ConnectionConsumer createConnectionConsumer(TopicConnection connection, javax.jms.Topic topic,
                                                              String messageSelector, ServerSessionPool sessionPool,
                                                              int maxMessages)
    throws JMSException
  {
    javax.jms.TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    try
    {
      return new ConnectionConsumer(connection, session, session.createSubscriber(topic, messageSelector, false),
                                    sessionPool, maxMessages);
    }
    catch (JMSException e)
    {
      session.close();
      throw e;
    }
  }

  public javax.jms.ConnectionConsumer createDurableConnectionConsumer(TopicConnection connection, javax.jms.Topic topic,
                                                                     String subscriptionName, String messageSelector,
                                                                     ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    javax.jms.TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    try
    {
      return new ConnectionConsumer(connection, session,
                                    session.createDurableSubscriber(topic, subscriptionName, messageSelector, false),
                                    sessionPool, maxMessages);
    }
    catch (JMSException e)
    {
      session.close();
      throw e;
    }
  }
}
