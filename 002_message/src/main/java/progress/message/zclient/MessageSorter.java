package progress.message.zclient;

import java.io.UTFDataFormatException;
import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.util.StringUtil;

/**
 * Routes each incoming envelope to the handlers that match its destination, or to the default
 * handler when none matches.
 */
final class MessageSorter extends DebugObject implements IQuencher
{
  private static int internalSubjectCode =
    SubjectUtil.computeSCode("$ISYS", 0,
                             "$ISYS".length());
  private SubjectSpace subjectSpace;
  private MessageHandler defaultMessageHandler;
  private Connection connection;
  private LocalResults localSubscribers;
  private int sequenceNumber;
  private PrioQueueLimiter priorityLimiter;
  
  public MessageSorter (Connection connection, SubjectSpace subjectSpace)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "MessageSorter" : null);
    this.subjectSpace = subjectSpace;
    defaultMessageHandler = null;
    this.connection = connection;
    localSubscribers = new LocalResults();
    sequenceNumber = 0;
    // Size and priority limits for queued bytes; it reports back through setMinEnqueuePriority on
    // this sorter.
    priorityLimiter =  new PrioQueueLimiter (SessionConfig.INPUT_QUEUE_SIZE, 
                                             SessionConfig.MIN_BUFFER_SIZE_PER_USER_PRIORITY, 
                                             SessionConfig.PRIORITY_INPUT_QUEUE_SIZE, 
                                             this);
  }

  public void defaultHandler (MessageHandler handler)
  {
    defaultMessageHandler = handler;
  }

  /**
   * Must run under the sorter lock, because localSubscribers and sequenceNumber are shared by all
   * calls.
   */
  private void dispatchToHandlers (Envelope envelope)
  {
    // This the actual delivery to the message handlers:
    ++sequenceNumber;
    boolean internalMsg = false;

    IMessage message = envelope.getMessage();

    // Destination formats: 0 uses the message subject, 1 a UTF string, 3 a match vector; any other
    // format matches no subscriber.
    switch (envelope.getDestAddrFmt())
    {
    case 0:
      String subject = message.getSubject();
      subjectSpace.get(subject, localSubscribers, false);
      internalMsg = subject.startsWith("$ISYS");
      break;

    case 1:
      try
      {
        String destination = StringUtil.UTFToString(envelope.getDestAddr(), 0);
        subjectSpace.get(destination, localSubscribers, false);
	internalMsg = destination.startsWith("$ISYS");
        if (connection.getSecurityContext().isSecurityEnabled())
        {
	  if (envelope.isReply())
	  {
	    //
	    // If the message is a reply, then we will use this check to
	    // make sure that the message's subject is not null...If it is null,
	    // then we assume the message is OK, otherwise the recipient
	    // can lie and put any subject they want to match (thus getting
	    // around channel permission checks.
	    //
	    envelope.m_subject_ok = (message.getSubject() == null);
	  }
	  else
	  {
	    // 
	    // If this is not a reply then we need to do the check ourselves
	    //
	    envelope.m_subject_ok = destination.equals(message.getSubject());
	  }
        }
      }
      catch (UTFDataFormatException ex)
      {
        System.out.println(prAccessor.getString("STR063"));
        // An address that cannot be decoded matches no subscriber, and it passes the subject check
        // only when security is off.
        localSubscribers.localObjects.m_count = 0;
        envelope.m_subject_ok = !connection.getSecurityContext().
          isSecurityEnabled();
      }
      break;

    case 2:
      envelope.m_subject_ok = !connection.getSecurityContext().
          isSecurityEnabled();
      localSubscribers.localObjects.m_count = 0;
      break;

    case 3 :
      if (debugOn) debug("got message to " +
                    SubjectUtil.crackDestAddr(
                      envelope.getDestAddr(), 0));
      int[] matchVector = SubjectUtil.convertVarFmtToMatchVector(
                            envelope.getDestAddr(), 0);
      if (connection.getSecurityContext().isSecurityEnabled())
      {
	if (envelope.isReply())
	{
	  //
	  // If the message is a reply, then we will use this check to
	  // make sure that the message's subject is not null...If it is null,
	  // then we assume the message is OK, otherwise the recipient
	  // can lie and put any subject they want to match (thus getting
	  // around channel permission checks.
	  //
	  envelope.m_subject_ok = (message.getSubject() == null);
	}
	else
	{
	  //
	  // If not a reply, then we will use this message to do the
	  // security check from right here.
	  //
	  envelope.m_subject_ok =
	    SubjectUtil.Equal(matchVector,
			      SubjectUtil.
			      computeMatchVector(message.getSubject()));
	}
      }
      subjectSpace.getVar(matchVector,
                          envelope.getMessage().getSubject(),
                          localSubscribers, false);
      // Internal messages are found by the first match-vector code, which avoids decoding the
      // string.
      internalMsg = (matchVector[0] == internalSubjectCode);
      break;

    default:
      localSubscribers.localObjects.m_count = 0;
      envelope.m_subject_ok = !connection.getSecurityContext().
          isSecurityEnabled();
      break;
    }

    if (localSubscribers.localObjects.m_count > 0)
    {
      int count = 0;

      if (localSubscribers.localObjects.m_count > 0)
      {
        for (int i = 0; i < localSubscribers.localObjects.m_count; ++i)
        {
          Vector subscribers = (Vector) localSubscribers.localObjects.m_data[i];
          for (int j = 0; j < subscribers.size(); j++)
          {
            SubscriberEntry entry = (SubscriberEntry) subscribers.elementAt(j);
            MessageHandler mh = entry.getHandler();
            if (debugOn) debug("delivering to " + mh);
            // Handlers that filter internal messages do not receive $ISYS traffic.
            if (!internalMsg || !mh.getFilterStatus())
            {
              ++count;
              entry.dispatch(envelope, sequenceNumber);
            }
          }
        }
      }
      // A message every handler filtered out still goes to the default handler, unless that
      // handler filters internal messages too.
      if (count == 0 && (!internalMsg ||
                         !defaultMessageHandler.getFilterStatus()))
      {
        if (debugOn) debug("delivering to default handler");
        defaultMessageHandler.enqueue(envelope, sequenceNumber);
      }
    }
    else
    {
      if (!internalMsg || !defaultMessageHandler.getFilterStatus())
      {
        if (debugOn) debug("delivering to default handler");
        defaultMessageHandler.enqueue(envelope, sequenceNumber);
      }
    }
    // Every path ends here, so every envelope is released exactly once.
    envelope.release();	// release
  }

  public synchronized void dispatchLocalEnv (Envelope envelope)
  {
    dispatchToHandlers(envelope);
  }

  /**
   * Accounts an envelope received from the broker in the priority
   * limiter and delivers it to the message handlers.
   */
  public synchronized void dispatchRemoteEnv (Envelope envelope)
    throws java.lang.InterruptedException
  {
    if (debugOn)
    {
      try
      {
        if (envelope.isReply())
        {
          debug("got reply message " + envelope.getReplyTracking());
        }
        else
        {
          IMessage message = envelope.getMessage();
          debug("got message to " + message.getSubject());
        }
      }
      catch (ENoTrackingNum ex)
      {
        debug("got invalid reply message");
      }
    }
    // Retained before it is counted, so the envelope outlives its queue accounting;
    // adjustQueueCount takes the bytes back out.
    envelope.retain(this);	// incr. ref.
    priorityLimiter.add(envelope.length(), envelope.getLabel().getPriority());
    dispatchToHandlers(envelope);
  }

  synchronized void adjustQueueCount (int count, int priority)
  {
    priorityLimiter.add (-count, priority);
  }


  /**
   * Handles redispatching messages for intra jvm routing.
   */
  public synchronized void redispatch (Envelope envelope, byte[] pcode, 
                                       int offset)
  {
    // Dispatching works on a copy, so the original envelope's destination is left unchanged.
    Envelope copy = (Envelope) envelope.clone();
    copy.setDestAddr(pcode, offset);
    copy.prepareForRedispatch();
    dispatchToHandlers(copy);
  }

  void setBrokerMark (long brokerMark)
  {
    connection.setBrokerMark(brokerMark);
  }

  public void setMinEnqueuePriority(int priority)
  {
      connection.applyMinEnqueuePriority(priority);
  }
}
