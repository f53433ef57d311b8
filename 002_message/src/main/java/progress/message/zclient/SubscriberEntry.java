package progress.message.zclient;

/**
 * A subject binding of a MessageHandler, kept as a local value in the subject space of its
 * connection. The target is the IMessageHandler given to bind, or null when the MessageHandler
 * handles the envelopes itself.
 */
final class SubscriberEntry implements ISubjectMatchObject
{
  private MessageHandler handler;
  private IMessageHandler target;

  SubscriberEntry (MessageHandler handler, IMessageHandler target)
  {
    this.handler = handler;
    this.target = target;
  }

  MessageHandler getHandler ()
  {
    return handler;
  }

  /**
   * Queues the envelope on the handler's thread, addressed to this binding's target.
   */
  void dispatch (Envelope envelope, int sequence)
  {
    handler.enqueue(envelope, target);
  }

  public boolean localEffect ()
  {
    // Marks the entry as a local value of the subject space.
    return true;
  }

  /**
   * Entries are local values, which the subject level hands to the results itself, so the
   * callbacks for global values have nothing to do.
   */
  public void prefixMatch (SearchResults results)
  {
  }

  public void doneMatch (SearchResults results, boolean inline)
  {
  }

  /**
   * Equal for the same handler and target, so unbind finds the entry that bind made.
   */
  public boolean equals (Object rhs)
  {
    if (!(rhs instanceof SubscriberEntry))
    {
      return false;
    }
    SubscriberEntry other = (SubscriberEntry) rhs;
    // Compared by identity: unbind must pass the very IMessageHandler instance given to bind.
    return other.handler == handler && other.target == target;
  }

  public int hashCode ()
  {
    // Agrees with equals; a null target adds nothing to the handler's hash.
    return handler.hashCode() ^ (target == null ? 0 : target.hashCode());
  }
}
