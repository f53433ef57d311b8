package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Public inteface for data transfer operations.
 */
public interface Channel
{

   /**
    * Close the Channel descriptor.  If this does not match a message property
    * it will return an error.
    *
    * @exception JMSException     If unable to close the Channel descriptor for any reason.
    *
    * @seealso Message.setObjectProperty(String, Object)
    */
   public void close() throws JMSException, javax.jms.IllegalStateException;


   /**
    * Client has completed an extended data send or receive operations
    * through incoming command and data plane flow control capability.
    *
    * @exception JMSException     If call is failed due to internal error.
    */
   public void completeConnect() throws JMSException, javax.jms.IllegalStateException;


   /**
    * Client has completed an extended data send or receive operations
    * (all data may or may nay not have been transfered).
    *
    * @exception JMSException     If call is failed due to internal error.
    */
   public void completeTransfer() throws JMSException, javax.jms.IllegalStateException;


   /**
    * Client has completed an extended data send or receive operations
    * through incoming command and data plane flow control capability.
    *
    * @exception JMSException     If call is failed due to internal error.
    */
   public void continueTransfer() throws JMSException;


   /**
    * Get channel id used by the client deleiver a message.  If this id is not set
    * it will return the internally generated messageID for this message.
    *
    * @see Message.getJMSMessageID()
    * @see Message.setJMSMessageID(String)
    */
   public String getChannelID();


   /**
    * Which state is this channel in.
    *
    * @return ChannelStatus
    *
    */
   public ChannelStatus getChannelStatus() throws JMSException;


   /**
    * What maximum fragment size is supported.
    *
    * @return int
    *
    */
   public int getFragmentSize() throws JMSException;


   /**
    * Get channel retry count, -1 for infinite retries.
    */
   public int getRetryCount() throws JMSException;


   /**
    * Get channel retry interval.
    */
   public long getRetryInterval() throws JMSException;


   /**
    * What channel timeout is supported (in milliseconds).
    *
    * @return long
    *
    */
   public long getTimeout() throws JMSException;


   /**
    * What fragments per window is supported.
    *
    * @return int
    *
    */
   public int getWindowSize() throws JMSException;


   /**
    * Set the async listener that should be invoked when the Channel
    * has a state change (watiting for connect/received).  The message object will
    * not be set for this call (lookup the Channelstatus information in the
    * ChannelEvent for the JMS Message and the listener will be invoked.
    *
    * @param mL   To receive asynch send notifications.
    *
    * @exception JMSException     If a listener cannot be set for any reason.
    *
    */
   public void setChannelListener(ChannelListener mL) throws JMSException;


   /**
    * Set channel fragment size, in bytes.  Used by reciever.
    */
   public void setFragmentSize(int fragSize) throws JMSException;


   /**
    * Set channel retry count, -1 for infinite retries.
    */
   public void setRetryCount(int retries) throws JMSException;


   /**
    * Set channel retry interval in ms.
    */
   public void setRetryInterval(long delay) throws JMSException;


   /**
    * Set channel timeout, in milliseconds -- used by sender.
    *
    * @param timeout   in milliseconds (0, indicates don't timeout)
    * @exception JMSException     If the timeout cannot be set for any reason.
    */
   public void setTimeout(long timeout) throws JMSException;


   /**
    * Set channel uuid (if this JMS producer can handle message fragments).
    */
   public void setUUID(String uuid, int seqNum) throws JMSException;


   /**
    * Set channel window size, in fragments (windowSize * fragmentSize = total amount
    * of data before window is setup).  Used by sender, reciever obeys.
    * 0 == no windowing.
    */
   public void setWindowSize(int windowSize) throws JMSException;
}
