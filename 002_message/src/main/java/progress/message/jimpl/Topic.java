package progress.message.jimpl;

import java.io.Serializable;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.naming.Referenceable;

import progress.message.client.prAccessor;

public class Topic extends progress.message.jclient.Topic implements javax.jms.Topic,
             Referenceable,
  Serializable
{
  
  public Topic(String name) throws JMSException
  {
    this(name, false);
  }
  
  // throws InvalidDestinationException (JMS) if the topic name contains "::"
  // or is otherwise invalid; no checks are made when allowWildcards is set
  public Topic(String name, boolean allowWildcards) throws InvalidDestinationException
	{
    if (!allowWildcards)
    {
      // The "::" check runs before validateTopicName, so remote names get their own error message.
      // With allowWildcards set, neither check runs and any name, including null, is stored as
      // given.
      if (name.lastIndexOf("::") != -1) throw new InvalidDestinationException(prAccessor.getString("REMOTE_TOPIC_ILLEGAL"));
      // check topic name
      DestUtil.validateTopicName(name);
    }

    topicName_ = name;
	}
  
  public String getTopicName() throws JMSException
  {
    return topicName_;
  }

  public String toString()  
  {
    return topicName_;
  }

  private String topicName_ = null;

}
