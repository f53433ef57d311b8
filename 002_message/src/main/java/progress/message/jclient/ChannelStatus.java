/*
 * Interface reporting a transfer's total and transferred byte counts plus an int status; each
 * method may throw JMSException.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Possible download state
 */

public interface ChannelStatus
{
   public long bytesToTransfer()   throws JMSException;

   public long bytesTransferred()  throws JMSException;

   public int getStatus()  throws JMSException;
}
