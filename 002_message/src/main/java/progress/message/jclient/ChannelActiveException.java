/*
 * A JMS exception that carries error code -3009 and a caller-supplied time value, which getTime
 * returns.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Channel already exists exception
 */
public class ChannelActiveException extends JMSException
{
   private long time;

   public ChannelActiveException(String msg, long inTime)
   {
      super(msg, String.valueOf(-3009));
      time=inTime;
   }
   public long getTime()
   {
      return time;
   }

}
