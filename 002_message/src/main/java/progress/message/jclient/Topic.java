package progress.message.jclient;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * A topic identity. The name is checked and held by a progress.message.jimpl.Topic, which extends
 * this class and answers for itself.
 */
public class Topic implements javax.jms.Topic, Referenceable, Serializable {
    private progress.message.jimpl.Topic topic;

    /**
     * This constructor leaves topic null. Only the subclass uses it, and that subclass answers
     * these methods itself.
     */
    protected Topic() {
    }

    public Topic(String topicName) throws JMSException {
	topic = new progress.message.jimpl.Topic(topicName);
    }

    public String getTopicName() throws JMSException {
	return topic.getTopicName();
    }

    public String toString() {
	return topic.toString();
    }

    /**
     * The reference names this class and carries the name in a "name" address, which
     * AdministeredObjectFactory reads back.
     */
    public Reference getReference() throws NamingException {
	Reference ref = new Reference(Topic.class.getName(),
				      AdministeredObjectFactory.class.getName(),
				      null);
	try {
	    ref.add(new StringRefAddr("name", getTopicName()));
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
