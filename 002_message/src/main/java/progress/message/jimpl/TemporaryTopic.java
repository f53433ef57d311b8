package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;

public class TemporaryTopic extends Topic implements javax.jms.TemporaryTopic
{
  public TemporaryTopic(Session aSession) throws JMSException
  {
    // Name is prefix, uid, application id, "." and a random int. Unlike TemporaryQueue, it is not
    // checked for an existing temporary topic of the same name before being registered.
    super(SessionConfig.getDirectedSubjectPrefix("TemporaryTopics") +
          aSession.connection.clientConnection.getEffectiveUid() + aSession.connection.clientConnection.getApplicationId() + "." +
          ProgressSecureRandom.theSecureRandom().nextInt(), true);
    TopicConnection connection = (TopicConnection)aSession.connection;
    connection_ = connection;
    connection.addTemporaryTopic(getTopicName(), this);
  }

  public void delete() throws JMSException
  {
    if (connection_ != null)
      connection_.removeTemporaryTopic(getTopicName());
    connection_ = null;
    // deleted_ is set even when there was no connection to remove it from. Repeated calls are
    // harmless.
    deleted_ = true;
  }

  // return value of true if Temporary Topic was deleted
  boolean isDeleted()
  {
    return deleted_;
  }

  // If name passed in is a currently used temporary topic name
  // return false else true
  static boolean isNameUnused(String name, TopicConnection connection)
  {
    if (connection.getTemporaryTopic(name) != null)
      return false;
    return true;
  }

  private TopicConnection connection_; // connection to which the topic belongs
  private boolean deleted_ = false;    // flag to keep track of whether it was deleted or not
}
