package progress.message.jclient;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * A queue identity. The name is checked and held by a progress.message.jimpl.Queue, which extends
 * this class and answers for itself.
 */
public class Queue implements javax.jms.Queue, Referenceable, Serializable {
    private progress.message.jimpl.Queue queue;

    /**
     * This constructor leaves queue null. Only the subclass uses it, and that subclass answers
     * these methods itself.
     */
    protected Queue() {
    }

    public Queue(String queueName) throws JMSException {
	queue = new progress.message.jimpl.Queue(queueName);
    }

    public String getQueueName() throws JMSException {
	return queue.getQueueName();
    }

    public String toString() {
	return queue.toString();
    }

    /**
     * The reference names this class and carries the name in a "name" address, which
     * AdministeredObjectFactory reads back.
     */
    public Reference getReference() throws NamingException {
	Reference ref = new Reference(Queue.class.getName(),
				      AdministeredObjectFactory.class.getName(),
				      null);
	try {
	    ref.add(new StringRefAddr("name", getQueueName()));
	} catch (JMSException e) {
	    // The JMSException is kept as the root cause, so the reason the name could not be read
	    // survives.
	    NamingException ne = new NamingException(e.getMessage());
	    ne.setRootCause(e);
	    throw ne;
	}
	return(ref);
    }
}
