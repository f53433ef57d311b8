package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;

/**
 * A temporary queue registers itself with its session's connection when constructed, and is
 * removed from it by delete().
 */
public class TemporaryQueue extends Queue implements javax.jms.TemporaryQueue
{
  public TemporaryQueue(String location,
                 QueueSession aSession,
                 int queueSize,
                 boolean global) throws JMSException
  {
    super(location, true);
    init(location, aSession, queueSize, global);
  }

  public TemporaryQueue(String location, QueueSession aSession, boolean global) throws JMSException
  {
    super(location, true);
    // Same as the first constructor but passes -1 as the queueSize to addTempQueueWithSize.
    init(location, aSession, -1, global);
  }

  // A generated temporary queue name is the directed subject prefix,
  // a dot, a random number and the optional suffix given by the user.
  public TemporaryQueue(QueueSession aSession, String suffix, int queueSize, boolean global) throws JMSException
                
  {
    // The name is built before the suffix is validated, because super() must run first. A bad
    // suffix therefore still fails, but only after the name was formed. The random part is not
    // retried on collision: init() throws QUEUE_NAME_ALREADY_EXISTS instead. generateName() is the
    // path that loops.
    super(SessionConfig.getDirectedSubject(aSession.connection.clientConnection.getEffectiveUid(),
                                           aSession.connection.clientConnection.getApplicationId(),
                                           "*",
                                           "*",
                                           "TemporaryQueues") + "." +
          (suffix == null ?
           ("" + ProgressSecureRandom.theSecureRandom().nextInt()) :
           ("" + ProgressSecureRandom.theSecureRandom().nextInt() + suffix)),
          true);
    if (suffix != null)
      DestUtil.validateQueueName(suffix);
    init(null, aSession, queueSize, global);
  }

  public TemporaryQueue(QueueSession aSession, boolean global, String suffix) throws JMSException
  {
    super(SessionConfig.getDirectedSubject(aSession.connection.clientConnection.getEffectiveUid(),
                                           aSession.connection.clientConnection.getApplicationId(),
                                           "*",
                                           "*",
                                           "TemporaryQueues") + "." + 
          (suffix == null ?
          ("" + ProgressSecureRandom.theSecureRandom().nextInt()) :
          ("" + ProgressSecureRandom.theSecureRandom().nextInt() + suffix)),
          true);
    if (suffix != null)
      DestUtil.validateQueueName(suffix);
    init(null, aSession, -1, global);
  }

  public void delete() throws JMSException
  {
    if (connection_ != null)
      connection_.deleteTempQueue(getQueueName());
    // Clearing connection_ makes a second delete() a no-op.
    connection_ = null;
  }

  // Generate a unique name for the temporary queue by validating
  // against the names used up to now
  static String generateName(QueueSession session, String suffix)
  {
    String name = null;
    boolean unused = false;
    String prefix = SessionConfig.getDirectedSubject(session.connection.clientConnection.getEffectiveUid(), 
                                                     session.connection.clientConnection.getApplicationId(), 
                                                     "*", "*", "TemporaryQueues");

    // Retries with new random numbers until the connection has no temporary queue of that name.
    // The number of attempts has no bound.
    while (!unused)
    {
      if (suffix == null)
        name = prefix + "." + ProgressSecureRandom.theSecureRandom().nextInt();
      else
        name = prefix + "." + ProgressSecureRandom.theSecureRandom().nextInt() + suffix;
      unused = isNameUnused(name, (QueueConnection)session.connection);
    }
    return name;
  }

  // Return the fully qualified name (routingName::queueName)
  public String getFullName()
  {
    // routingName is only assigned in init() when global_ is set.
    if (isGlobal())
      return routingName + "::" + queueName;
    else
      return queueName;
  }

  public boolean isGlobal()
  {
    return global_;
  }

  // If name passed in is a currently used temporary queue name
  // return false else true
  static boolean isNameUnused(String name, QueueConnection connection)
  {
    if (connection.getTempQueue(name) != null)
      return false;
    return true;
  }

  private void init(String location, QueueSession aSession, int queueSize, boolean global) throws JMSException
  {
    // Add the temporary queue to the list of queues in the connection
    connection_ = (QueueConnection)aSession.connection;
    global_ = global;

    try
    {
      // getQueueName() may throw a JMSException here; in that case
      // the location passed in is kept.
      location = getQueueName();
    }
    catch (JMSException e)
    {
      // do nothing
    }
    if (!isNameUnused(location, connection_))
      throw JMSExceptionUtil.createJMSException("QUEUE_NAME_ALREADY_EXISTS", null);

    if (global_)
      routingName = aSession.connection.getRoutingNodeName();
    connection_.addTempQueueWithSize(location, this, queueSize);
  }

  private QueueConnection connection_; // connection to which the queue belongs
  private boolean global_;
}
