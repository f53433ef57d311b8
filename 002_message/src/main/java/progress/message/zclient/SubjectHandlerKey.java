/*
 * Pairs a subject with a SubscriberEntry for use as a hash key; two keys are equal only when both
 * their subjects and their entries are equal.
 */
package progress.message.zclient;

final class SubjectHandlerKey
{
  private String subject;
  private SubscriberEntry handler;

  SubjectHandlerKey (String subject, SubscriberEntry handler)
  {
    this.subject = subject;
    this.handler = handler;
  }

  /**
   * Null fields throw here.
   */
  public boolean equals (Object rhs)
  {
    if (!(rhs instanceof SubjectHandlerKey))
    {
      return false;
    }
    SubjectHandlerKey otherKey = (SubjectHandlerKey) rhs;

    if (otherKey.subject.equals(subject) && otherKey.handler.equals(handler))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public int hashCode ()
  {
    // XORs the two hashes, so keys that swap only their handler still differ, and a null field
    // throws here as it does in equals.
    return subject.hashCode() ^ handler.hashCode();
  }

  SubscriberEntry getHandler ()
  {
    return handler;
  }

  String getSubject ()
  {
    return subject;
  }
}
