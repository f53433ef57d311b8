package progress.message.jimpl;

import java.io.Serializable;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.naming.Referenceable;

/**
 * Implementation of the Queue interface.  For complete API documentation,
 * refer to the JMS specification.
 */

public class Queue extends progress.message.jclient.Queue
                   implements javax.jms.Queue,
                   Referenceable, Serializable {

    /**
     * Set only when validation runs and the name contains "::". With noValidation it stays null
     * even for "r::q".
     */
    protected String routingName = null;
    protected String queueName = null;

    /**
     * As defined in the JMS specification, this constructor uses the name
     * as an administratively defined identity for the destination. A Queue
     * name is either a plain queue name or "<routing-name>::<queue-name>".
     *
     * @param name the name of the destination.
     * @throws javax.jms.JMSException  If there is a problem with Queue name.
     */
    public Queue(String name) throws JMSException {
        this(name, false);
    }

    /**
     * Creates a queue, optionally without checking its name. The noValidation
     * parameter signals whether or not the name of the Queue should be checked.
     *
     * @param name the name of the destination.
     * @param noValidation the flag that signals if the Queue validation should be
     * disabled.
     * @throws javax.jms.InvalidDestinationException If there is a problem with
     * Queue name.
     */
    public Queue(String name, boolean noValidation)
        throws InvalidDestinationException {
        // A null name throws NullPointerException here unless validation is skipped.
        if (!noValidation) {
            // lastIndexOf splits at the last separator, so "a::b::q" gives routing name "a::b" and
            // queue name "q".
            int sepIndex = name.lastIndexOf("::");
            if (sepIndex == -1) { // no :: -> no routing name
                DestUtil.validateQueueName(name);
                this.routingName = null;
            } else {
                this.routingName = name.substring(0, sepIndex);
                DestUtil.validateRoutingName(routingName);
                String sQueueName = name.substring(sepIndex + 2, name.length());
                DestUtil.validateQueueName(sQueueName);
            } // else
        }
        // The full name is kept, prefix included: "r::q" is stored as "r::q", not "q".
        this.queueName = name;
    } // end Queue constructor

    /**
     * Returns the name of the Queue as it was created.
     *
     * @return the name of the Queue as the queue has been created
     */
    public String getFullName() {
        return this.queueName;
    }

    /**
     * As defined in the JMS specification, this is an administratively defined
     * name for the Queue. In our implementation, this is the same as calling
     * {@link #getFullName}.
     *
     * @return the name of the Queue as the queue has been created
     * @throws javax.jms.JMSException on various failures.
     */
    public String getQueueName() throws JMSException {
        return this.queueName;
    } // end getQueueName

    String getRoutingName() throws JMSException {
        return routingName;
    }

    /**
     * Returns the Queue as a String
     */
    public String toString() {
        return this.queueName;
    }

} // end class Queue
