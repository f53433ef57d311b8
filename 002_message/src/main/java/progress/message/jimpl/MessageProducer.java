package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * Implementation of the <code>MessageProducer</code> class.
 *
 * Message Producers are used to send messages to <code>Destination</code>s.
 * The subclasses send to their own kind of destination.
 */

public abstract class MessageProducer implements javax.jms.MessageProducer {

    /**
     * 4 is the JMS default priority.
     */
    static final int DEFAULT_PRIORITY = 4;
    Session session = null;
    /**
     * Zero means messages never expire.
     */
    long timeToLive = 0;
    int deliveryMode = javax.jms.DeliveryMode.NON_PERSISTENT;
    int priority = DEFAULT_PRIORITY;
    boolean disableMessageID = false;
    boolean disableMessageTimestamp = false;

    // brokerSecure tells whether the broker of the session's connection
    // is secure.
    protected boolean brokerSecure = false;

    /**
     * close() in this class leaves this flag as it is.
     */
    boolean closed = false;

    /**
     * Creates a producer for the given <code>Session</code>.
     */
    public MessageProducer(Session session) {
        this.session = session;

        // Read once here. The session and its connection must be non-null, or construction throws
        // NullPointerException.
        brokerSecure = this.session.connection.isBrokerSecure();
    } // end constructor

    public void close()
        throws JMSException {

        // nothing to close here
    } // end close

    /**
     * See full description in JMS Specification.
     */
    public int getDeliveryMode()
        throws JMSException {

        // Every getter and setter throws once the producer is closed or its session is closing.
        if (isClosed() || session.isClosing()) {
            throw (session.createClosedException());
        } // end if

        return deliveryMode;
    } // end getDeliveryMode

    /**
     * See full description in JMS Specification.
     */
    public boolean getDisableMessageID()
        throws JMSException {

        if (isClosed() || session.isClosing()) {
            throw (session.createClosedException());
        } // end if

        return disableMessageID;
    } // end getDisableMessageID

    /**
     * See full description in JMS Specification.
     */
    public boolean getDisableMessageTimestamp()
        throws JMSException {

        if (isClosed() || session.isClosing()) {
            throw (session.createClosedException());
        } // end if

        return disableMessageTimestamp;
    } // end getDisableMessageTimestamp

    /**
     * See full description in JMS Specification.
     */
    public int getPriority()
        throws JMSException {

        if (isClosed() || session.isClosing()) {
            throw (session.createClosedException());
        } // end if

        return priority;
    } // end getPriority

    /**
     * See full description in JMS Specification.
     */
    public long getTimeToLive()
        throws JMSException {

        if (isClosed() || session.isClosing()) {
            throw (session.createClosedException());
        } // end if

        return timeToLive;
    } // end getTimeToLive

    boolean isClosed() {
        return closed;
    } // end isClosed

    /**
     * See full description in JMS Specification.
     */
    public void setDeliveryMode(int deliveryMode)
        throws JMSException {

        if (isClosed() || session.isClosing()) {
            throw (session.createClosedException());
        } // end if

        // Stored as given, with no check against the DeliveryMode constants.
        this.deliveryMode = deliveryMode;
    } // end setDeliveryMode

    /**
     * See full description in JMS Specification.
     */
    public void setDisableMessageID(boolean disableMessageID)
        throws JMSException {

        if (isClosed() || session.isClosing()) {
            throw (session.createClosedException());
        } // end if

        this.disableMessageID = disableMessageID;
    } // end setDisableMessageID

    /**
     * See full description in JMS Specification.
     */
    public void setDisableMessageTimestamp(boolean disableMessageTimestamp)
        throws JMSException {

        if (isClosed() || session.isClosing()) {
            throw (session.createClosedException());
        } // end if

        this.disableMessageTimestamp = disableMessageTimestamp;
    } // end setDisableMessageTimestamp

    /**
     * See full description in JMS Specification.
     */
    public void setPriority(int priority)
        throws JMSException {

        if (isClosed() || session.isClosing()) {
            throw (session.createClosedException());
        } // end if

        // Stored as given. JMS priorities run from 0 to 9, but no range check is made here.
        this.priority = priority;
    } // end setPriority

    /**
     * See full description in JMS Specification.
     */
    public void setTimeToLive(long timeToLive)
        throws JMSException {
        if (isClosed() || session.isClosing()) {
            throw (session.createClosedException());
        } // end if
        this.timeToLive = timeToLive;
    } // end setTimeToLive
} // end class MessageProducer
