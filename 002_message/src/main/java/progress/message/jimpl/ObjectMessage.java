package progress.message.jimpl;

import java.io.IOException;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * Implementation of the JMS ObjectMessage interface.  For complete API
 * documentation, refer to the JMS specification.
 */
public class ObjectMessage extends Message implements progress.message.jclient.ObjectMessage {

    /**
     * External constructor used for creating messages to be sent out from the application.
     */
    public ObjectMessage () {
        // 4 is the object message type
        super((short) 4);
    } // end constructor

    /**
     * Internal constructor used to create messages that are received by the application.
     *
     * @param e the envelope with the message that was just received
     */
    ObjectMessage(Envelope e) {
        super(e);
    } // end constructor

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public Serializable getObject() throws JMSException {
        try {
            // An empty body returns null rather than throwing.
            if (envelope.getMessage().cap () != 0) {
                // Rewinding to byte 0 lets getObject be called more than once on the same message.
                envelope.getMessage().gotoByte(0);
                return (Serializable) envelope.getMessage().readObjectRepeatedly ();
            } // end if
            else {
                return null;
            }
        } // try
        catch (IOException ex) {
            // Read failures become MessageFormatException with the cause linked; a missing class
            // becomes a plain JMSException.
            javax.jms.MessageFormatException messageFormatException =
                new javax.jms.MessageFormatException(ex.getMessage());
            messageFormatException.setLinkedException(ex);
            throw messageFormatException;
        } // catch (IOException)
        catch (ClassNotFoundException ex) {
            throw JMSExceptionUtil.createJMSException(
                "Class not found: " + ex.getMessage(), ex);
        } // catch (ClassNotFoundException)
    } // getObject

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void setObject(Serializable object) throws JMSException {
        // if the message body is not writeable, throw an exception
        if (bodyReadOnly) {
            throw new MessageNotWriteableException(prAccessor.getString("OBJ_MSG_READ_ONLY"));
        }
        try {
            // A non-empty body is replaced by a fresh message, so the new object is not written
            // after the old one.
            if (envelope.getMessage().cap () != 0) { // clear up the previous body
                envelope.setMessage(new progress.message.zclient.Message ());
            } // end if
            envelope.getMessage().writeObject (object);
        } // try
        catch (IOException ex) {
            // The IOException is not linked here, only its message text.
            throw new MessageFormatException(ex.getMessage());
        } // catch
    } // setObject

} // end ObjectMessage
