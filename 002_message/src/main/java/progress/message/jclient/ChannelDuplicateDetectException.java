/*
 * A JMS exception that is always built with the given message and error code -3010.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Channel duplicate detected exception
 */
public class ChannelDuplicateDetectException extends JMSException
{
   public ChannelDuplicateDetectException(String msg)
   {
      super(msg, String.valueOf(-3010));
   }

}
