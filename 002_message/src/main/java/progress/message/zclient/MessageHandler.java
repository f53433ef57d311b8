package progress.message.zclient;

import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;

/**
 * Receives the envelopes of a connection, on the MessageProcessorThread that the connection
 * starts for it. The MessageSorter queues an envelope here for each subject binding it matches
 * (bind), or here alone when it matches none and this is the default handler. An envelope queued
 * for a binding goes to the IMessageHandler given to bind; any other goes to handleMessage, which
 * passes it to the IMessageHandler given at construction. Subclasses override handleMessage.
 */
public class MessageHandler
{
  private IMessageHandler handler;
  private boolean guaranteed;
  private boolean filterInternal;

  /** The session of the connection this handler is registered with; set by the connection. */
  Session session;

  /** Work items: pairs of an envelope and the IMessageHandler it is for (null: handleMessage). */
  private Vector messageQueue = new Vector();

  /**
   * A handler that is not guaranteed and does not receive internal ($ISYS) messages.
   */
  public MessageHandler()
  {
    this(null, false, false);
  }

  /**
   * @param handler receives what handleMessage is given, or null
   * @param guaranteed whether the acknowledgement of a guaranteed envelope waits for this handler
   * @param internal true to let internal ($ISYS) messages reach this handler, as a session's
   *        subscriber of a temporary topic ($ISYS.USERS.TemporaryTopics...) needs
   */
  public MessageHandler(IMessageHandler handler, boolean guaranteed, boolean internal)
  {
    this.handler = handler;
    this.guaranteed = guaranteed;
    // Stored negated: true here means internal messages are kept away, which is what
    // getFilterStatus reports.
    this.filterInternal = !internal;
  }

  /**
   * Delivers the envelopes matching the subject expression to handleMessage.
   */
  public void bind(String subject) throws EInvalidSubjectSyntax
  {
    bind(subject, null);
  }

  /**
   * Delivers the envelopes matching the subject expression to the given handler, on this
   * handler's thread.
   */
  public void bind(String subject, IMessageHandler handler) throws EInvalidSubjectSyntax
  {
    // Needs session, which the connection sets when it registers this handler; an equal
    // SubscriberEntry later lets unbind find this one.
    session.getConnection().subjectSpace.put(subject, new SubscriberEntry(this, handler));
  }

  public void unbind(String subject)
  {
    unbind(subject, null);
  }

  /**
   * Removes a binding made by bind with the same subject and handler.
   */
  public void unbind(String subject, IMessageHandler handler)
  {
    session.getConnection().subjectSpace.removeSubjectObject(subject,
                                                            new SubscriberEntry(this, handler));
  }

  /**
   * Takes the next work item, waiting for one, and hands its envelope on.
   */
  public void doNextWorkItem(int handlerIndex) throws InterruptedException
  {
    Object[] item;

    // The queue's monitor guards both the take and the wait, so each item goes to exactly one
    // caller and items leave in the order they were queued.
    synchronized (messageQueue)
    {
      // A loop, not an if, so a wakeup that finds the queue empty again waits once more.
      while (messageQueue.isEmpty())
      {
        messageQueue.wait();
      }
      item = (Object[]) messageQueue.elementAt(0);
      messageQueue.removeElementAt(0);
    }

    // A null target means the item was queued for handleMessage, reached through handleEnvelope so
    // subclasses see it.
    IMessageHandler target = (IMessageHandler) item[1];
    if (target != null)
    {
      target.handleMessage(session, (Envelope) item[0]);
    }
    else
    {
      handleEnvelope((Envelope) item[0]);
    }
  }

  /**
   * Queues an envelope for handleMessage.
   */
  public void enqueue(Envelope envelope, int sequence)
  {
    enqueue(envelope, null);
  }

  /**
   * Counts this handler as a holder of the envelope and queues it for the target.
   */
  void enqueue(Envelope envelope, IMessageHandler target)
  {
    // Counted before the item becomes visible to the handler thread, so the envelope is held
    // before anything can finish it.
    envelope.incrementHandlers(guaranteed);
    synchronized (messageQueue)
    {
      messageQueue.addElement(new Object[] {envelope, target});
      // Wakes a doNextWorkItem waiting on the empty queue.
      messageQueue.notifyAll();
    }
  }

  public void filterInternal(boolean filter)
  {
    filterInternal = filter;
  }

  /**
   * True when internal ($ISYS) messages are kept away from this handler.
   */
  public boolean getFilterStatus()
  {
    return filterInternal;
  }

  public Vector getMessageQueue()
  {
    return messageQueue;
  }

  public Session getSession()
  {
    return session;
  }

  public void handleEnvelope(Envelope envelope)
  {
    handleMessage(session, envelope);
  }

  /**
   * Passes the envelope to the handler given at construction, or releases it when there is none.
   */
  public void handleMessage(Session session, Envelope envelope)
  {
    if (handler != null)
    {
      handler.handleMessage(session, envelope);
    }
    else
    {
      // No handler to pass it to: gives back the hold taken in enqueue, with the same guaranteed
      // flag.
      envelope.handlerDone(guaranteed, false);
    }
  }

  public boolean isGuaranteed()
  {
    return guaranteed;
  }

  /**
   * Replaces the handler that handleMessage passes envelopes to.
   */
  public void replaceHandler(IMessageHandler handler) throws EGeneralException
  {
    this.handler = handler;
  }

  public void setGuaranteed(boolean guaranteed)
  {
    // incrementHandlers and handlerDone both pass this flag, so it should read the same at both
    // for a given envelope.
    this.guaranteed = guaranteed;
  }
}
