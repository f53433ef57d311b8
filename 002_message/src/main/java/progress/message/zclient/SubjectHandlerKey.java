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
   * Null fields throw here. There is no hashCode override, so equal keys do not hash alike.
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

  SubscriberEntry getHandler ()
  {
    return handler;
  }

  String getSubject ()
  {
    return subject;
  }
}
