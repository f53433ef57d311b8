package progress.message.jimpl;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.util.QueueUtil;

/**
 * Destination name helpers. A queue name is either a plain queue name or
 * "<routing-node>::<queue-name>"; an empty routing node ("::q") means the local node.
 */
class DestUtil
{
  private static final String ROUTING_SEPARATOR = "::";

  /**
   * Returns the name the queue was created with, with its routing node when it has one.
   */
  static String getFullQueueName(javax.jms.Queue queue) throws JMSException
  {
    // Other javax.jms.Queue implementations fall back to getQueueName.
    if (queue instanceof Queue)
      return ((Queue) queue).getFullName();
    return queue.getQueueName();
  }

  /**
   * Returns the subject checked for send permission on a queue of the local node, or null when
   * the queue names another routing node.
   */
  static String getSecuritySubject(javax.jms.Queue queue) throws JMSException
  {
    String node = getNodeName(queue);
    // A queue on another node, such as "n1::q", gets no subject. Both "::q" and "q" map the bare
    // name "q".
    if (node != null && node.length() > 0)
      return null;
    return QueueUtil.queueNameToSecSubject(getQueueName(queue));
  }

  /**
   * Returns the routing node part of the queue name, "" for "::q", or null when there is none.
   */
  static String getNodeName(javax.jms.Queue queue) throws JMSException
  {
    String name = queue.getQueueName();
    // lastIndexOf splits at the final separator; for example, "a::b::q" gives node "a::b".
    int sepIndex = name.lastIndexOf(ROUTING_SEPARATOR);
    return sepIndex == -1 ? null : name.substring(0, sepIndex);
  }

  /**
   * Returns the queue name without its routing node.
   */
  static String getQueueName(javax.jms.Queue queue) throws JMSException
  {
    String name = queue.getQueueName();
    int sepIndex = name.lastIndexOf(ROUTING_SEPARATOR);
    // For example, "n1::q" gives "q", and "q" is returned unchanged.
    return sepIndex == -1 ? name : name.substring(sepIndex + ROUTING_SEPARATOR.length());
  }

  /**
   * A topic is remote when a non-empty routing node precedes "::" in its name.
   */
  static boolean isRemoteTopic(javax.jms.Topic topic) throws JMSException
  {
    // The test is greater than 0, not -1, so "::t" counts as local because its node is empty,
    // while "n1::t" is remote.
    return topic.getTopicName().lastIndexOf(ROUTING_SEPARATOR) > 0;
  }

  // a queue name must not be empty and must not hold wildcards
  static void validateQueueName(String name) throws InvalidDestinationException
  {
    // A null name throws NullPointerException rather than InvalidDestinationException.
    if (name.length() == 0 || hasWildcards(name))
      throw new InvalidDestinationException(prAccessor.getString("INVALID_QUEUE_NAME") + name);
  }

  // an empty routing name stands for the local node
  static void validateRoutingName(String name) throws InvalidDestinationException
  {
    if (hasWildcards(name))
      throw new InvalidDestinationException(prAccessor.getString("INVALID_ROUTING_NAME") + name);
  }

  // topic names may hold wildcards, which subscribers use
  static void validateTopicName(String name) throws InvalidDestinationException
  {
    if (name.length() == 0)
      throw new InvalidDestinationException(prAccessor.getString("INVALID_TOPIC_NAME") + name);
  }

  private static boolean hasWildcards(String name)
  {
    // Only '*' and '#' count as wildcards.
    return name.indexOf('*') != -1 || name.indexOf('#') != -1;
  }
}
