/*
 * Turns each envelope delivered to a queue receiver into a read-only message and hands it to the
 * receiver's received-message queue.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

class DefaultQueueHandler implements IMessageHandler {
    private final QueueReceiver receiver;
    
    DefaultQueueHandler(final QueueReceiver receiver) {
        this.receiver = receiver;
    }
    
    public void handleMessage(final progress.message.zclient.Session session, final Envelope envelope) {
        Message readOnlyMessage = null;
        try {
            readOnlyMessage = this.receiver.createReadOnlyMessage(envelope);
            // The outstanding request count drops and the message is queued under one lock, so a
            // reader of that queue sees both changes together; a failed copy drops the envelope
            // silently.
            synchronized (this.receiver.receivedMessagesQueue) {
                --this.receiver.outstandingRequested;
                this.receiver.receivedMessagesQueue.receiveMessage(readOnlyMessage);
            }
        } catch (JMSException ex) {}
    }
}
