/*
 * Declares how connection consumers are built for a queue, for a topic, and for a durable topic
 * subscription. Each variant takes a selector, a server session pool and a message limit.
 */
package progress.message.jimpl;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * Builds connection consumers. The implementation is loaded by name, so the connections do not
 * depend on it at compile time.
 */
public interface ICCFactory
{
  /**
   * As in JMS, maxMessages bounds how many messages one server session is given at a time.
   */
  public ConnectionConsumer createConnectionConsumer(QueueConnection connection, javax.jms.Queue queue,
                                                     String messageSelector, ServerSessionPool sessionPool,
                                                     int maxMessages)
    throws JMSException;

  public ConnectionConsumer createConnectionConsumer(TopicConnection connection, javax.jms.Topic topic,
                                                     String messageSelector, ServerSessionPool sessionPool,
                                                     int maxMessages)
    throws JMSException;

  /**
   * Unlike the plain topic variant, this takes a subscription name that identifies the durable
   * subscription.
   */
  public ConnectionConsumer createDurableConnectionConsumer(TopicConnection connection, javax.jms.Topic topic,
                                                            String subscriptionName, String messageSelector,
                                                            ServerSessionPool sessionPool, int maxMessages)
    throws JMSException;
}
