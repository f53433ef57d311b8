package progress.message.jimpl;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

/**
 * Turns client exceptions into JMSExceptions. The exception given becomes the linked exception,
 * so callers can test its type with getLinkedException().
 */
class JMSExceptionUtil
{
  static JMSException createJMSException(Exception e)
  {
    // The error code is left null, and the message is that of e.
    return createJMSException(e.getMessage(), null, e);
  }

  static JMSException createJMSException(String msg, Exception e)
  {
    return createJMSException(msg, null, e);
  }

  static JMSException createJMSException(String msg, String errorCode, Exception e)
  {
    JMSException jmse = new JMSException(msg, errorCode);
    // A null e gives a plain JMSException with nothing linked.
    if (e != null)
      jmse.setLinkedException(e);
    return jmse;
  }

  static JMSException createJMSSecurityException(Exception e)
  {
    // There is no error code. Unlike createJMSException, e must not be null here.
    JMSException jmse = new JMSSecurityException(e.getMessage());
    jmse.setLinkedException(e);
    return jmse;
  }
}
