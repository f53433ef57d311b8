package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A message selector evaluated in the client.
 */
public interface IMessageSelector {

    /**
     * Tells whether a message satisfies the selector.
     *
     * @param message the message to test.
     * @return true when the message is selected.
     */
    boolean match(Message message) throws JMSException;
}
