package progress.message.jclient;

/**
 * Delivery modes of the package beside the JMS ones.
 */
public interface DeliveryMode extends javax.jms.DeliveryMode {

    /** Non persistent delivery, sent without waiting for the broker. */
    int NON_PERSISTENT_ASYNC = 3;

    /** Delivery that the broker may drop; not allowed in a transacted session. */
    int DISCARDABLE = 4;
}
