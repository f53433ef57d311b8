package progress.message.util.jclient;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import progress.message.jimpl.Message;

/**
 * A set of messaging related utility methods.
 *
 */
public class MessageUtil
{
  /** 
   * Creates a duplicate of a JMS message and returns it. The duplcated message
   * shallow-copies the body of the original message.
   *
   * @param m The message to duplicate
   * @param s The JMS session that is used to create the new message
   */
  public static Message copyMessage(javax.jms.Message m, Session s) 
      throws JMSException
  {
    Message msg = null;

    // The order of these checks decides which copy branch runs, so a message implementing more
    // than one body interface takes the first match.
    if (m instanceof TextMessage)
    {
      progress.message.jimpl.TextMessage tm =
        (progress.message.jimpl.TextMessage)s.createTextMessage();
      tm.setText(((TextMessage)m).getText());
      msg = tm;
    }
    else if (m instanceof MapMessage)
    {
      progress.message.jimpl.MapMessage mm = 
        (progress.message.jimpl.MapMessage)s.createMapMessage(); 
      MapMessage orig = (MapMessage)m;
      for (Enumeration names = orig.getMapNames(); names.hasMoreElements();)
      {
        String name = (String)names.nextElement();
        mm.setObject(name, orig.getObject(name));
      }  
      msg = mm;
    }
    else if (m instanceof StreamMessage)
    {
      progress.message.jimpl.StreamMessage sm =
        (progress.message.jimpl.StreamMessage)s.createStreamMessage();
      StreamMessage orig = (StreamMessage)m;
      // reset() puts the original in read-only mode at its start, so the whole body is copied even
      // if it was partly read; it is not restored afterwards.
      orig.reset();
      // The loop ends only when readObject signals end of body with MessageEOFException; any other
      // JMSException propagates and no copy is returned.
      try { while(true) sm.writeObject(orig.readObject()); }
      catch (MessageEOFException eof) { }
      msg = sm;
    }
    else if (m instanceof ObjectMessage)
    {
      progress.message.jimpl.ObjectMessage om =
        (progress.message.jimpl.ObjectMessage)s.createObjectMessage();
      om.setObject(((ObjectMessage)m).getObject());
      msg = om;
    }
    else if (m instanceof BytesMessage)
    {
      progress.message.jimpl.BytesMessage bm =
        (progress.message.jimpl.BytesMessage)s.createBytesMessage();
      BytesMessage origMsg = (BytesMessage)m;
      // Reads in 2048-byte chunks and grows dst by exactly n each pass, so a 5000-byte body takes
      // chunks of 2048, 2048 and 904 and ends as one 5000-byte array.
      byte[] buffer = new byte[2048];
      byte[] dst = {};
      byte[] newBuffer;
      int n = 0;
      origMsg.reset();
      // Only -1 ends the loop; a read of 0 bytes adds nothing and loops again.
      while((n = origMsg.readBytes(buffer)) != -1)
      {
        newBuffer = new byte[dst.length + n];
        System.arraycopy(dst, 0, newBuffer, 0, dst.length);
        System.arraycopy(buffer, 0, newBuffer, dst.length, n);
	dst = newBuffer;
      }
      bm.writeBytes(dst);
      msg = bm;
    }
    else
    {
      // m is an instanceof Message
      msg = (Message)s.createMessage();
    }
    
    // Now copy over the header and properties. What about the extended
    // properties in zmessage?
    
    msg.setJMSCorrelationID(m.getJMSCorrelationID());
    msg.setJMSType(m.getJMSType());
    msg.setJMSReplyTo(m.getJMSReplyTo());
    for (Enumeration e = m.getPropertyNames(); e.hasMoreElements();)
    {
      String propName = (String)e.nextElement();
      msg.setObjectProperty(propName, m.getObjectProperty(propName));
    }
    
    // Mark copies of messages that come from the CTS test classes.
    if (m.getClass().getName().startsWith("com.sun.cts.tests.jms.common"))
    {
      msg.setBooleanProperty("JMS_SonicMQ_CTS_Message", true);
    }
    
    // Don't copy things like timestamp, delivery mode, destination, etc.
    return msg;
  }
}
