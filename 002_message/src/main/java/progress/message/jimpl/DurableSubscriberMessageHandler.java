/*
 * Routes each envelope for a durable subscriber. Messages removed by noLocal or rejected by the
 * selector are tagged with the subscriber and put on the topic session's transaction queue instead
 * of being delivered. All others go to the subscriber's received-message queue. A failure while
 * building or delivering a message releases the envelope and notifies the connection's exception
 * listener.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

class DurableSubscriberMessageHandler implements IMessageHandler {
    private final DurableSubscriber subscriber;
    
    DurableSubscriberMessageHandler(final DurableSubscriber subscriber) {
        this.subscriber = subscriber;
    }
    
    public void handleMessage(final progress.message.zclient.Session session, final Envelope envelope) {
        Message message = null;
        // Messages published over this subscriber's own connection go to the session queue instead.
        if (this.subscriber.noLocal && envelope.getBrokerID() == this.subscriber.connection.getBrokerID() && envelope.getConnectionAndLocalID() >> 16 == this.subscriber.connection.getConnectionIDPrefix()) {
            try {
                message = this.subscriber.createReadOnlyMessage(envelope);
                message.setConsumer(this.subscriber);
                final SessionMessageQueue transaction = ((TopicSession) this.subscriber.session).getTransaction();
                synchronized (transaction) {
                    transaction.addMessage(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        try {
            message = this.subscriber.createReadOnlyMessage(envelope);
            // A null selector accepts every message, and a message that does not match follows the
            // same transaction-queue path as a local one.
            if (this.subscriber.selector != null && !this.subscriber.selector.match(message)) {
                try {
                    message.setConsumer(this.subscriber);
                    final SessionMessageQueue transaction = ((TopicSession) this.subscriber.session).getTransaction();
                    synchronized (transaction) {
                        transaction.addMessage(message);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
            this.subscriber.getReceivedMessagesQueue().receiveMessage(message);
        } catch (JMSException ex) {
            // The envelope is released here only when building or queueing the message throws.
            envelope.handlerDone(this.subscriber.zmessageHandler.isGuaranteed(), false);
            this.subscriber.connection.notifyExceptionListener(ex);
        }
    }
}
