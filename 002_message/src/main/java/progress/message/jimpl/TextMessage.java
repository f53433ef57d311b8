package progress.message.jimpl;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.zclient.Envelope;

public class TextMessage extends Message implements progress.message.jclient.TextMessage
{
  public TextMessage()
  {
    super((short) 6);
  }

  protected TextMessage(Envelope envelope)
  {
    super(envelope);
  }

    /**
     * Returns the content of this Message
     * <p>Rewinds the message buffer to its start before reading.
     * @return Content of a message, or null if the message has no body
     * @exception JMSException if get fails
     */
    public String getText() throws JMSException
    {
      try
      {
        // Rewinds first so every call reads the text from the start and repeated calls return the
        // same value. An empty buffer is not repositioned.
        if (envelope.getMessage().cap() != 0) envelope.getMessage().gotoByte(0);
        progress.message.zclient.Message jmsMessage = envelope.getMessage();
        if (jmsMessage.getBody() != null)
          return jmsMessage.readUTF();
        else
          return null;
      }
      catch(IOException e)
      {
        throw JMSExceptionUtil.createJMSException(e);
      }
    }

    /**
     * Sets the content of the message
     * <p>Implemented by using
     * <pre>
     * {@code
     * buf.setBody(null);
     * buf.writeUTF(text);
     * }
     * </pre>
     * If setText is called on a Message whose body is read-only, an Exception is thrown.
     * @param text content of message
     * @exception JMSException if post fails
     */
    public void setText(String text) throws JMSException
    {
      if (bodyReadOnly) throw new MessageNotWriteableException("");

      try
      {
        // The body is cleared before the null check, so setText(null) leaves no body and getText()
        // then returns null.
        envelope.getMessage().setBody(null);
        if (text == null)
          return;
        envelope.getMessage().writeUTF(text);
      }
      catch(IOException e)
      {
        throw JMSExceptionUtil.createJMSException(e);
      }
    }
}
