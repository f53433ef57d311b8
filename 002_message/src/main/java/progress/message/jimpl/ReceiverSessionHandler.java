/*
 * Handles notices for a queue receiver. Queue-empty and queue-not-empty switch non-blocking mode
 * and clear the pending pull, and a connection drop marks the receiver as closing. Each of these
 * notices ends by waking one waiter on the receiver's wait lock, and envelopes of every subject
 * are released.
 */
package progress.message.jimpl;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

class ReceiverSessionHandler extends MessageHandler {
    private final QueueReceiver receiver;
    
    ReceiverSessionHandler(final QueueReceiver receiver, final boolean internal) {
        super(null, true, internal);
        this.receiver = receiver;
    }
    
    public void handleMessage(final progress.message.zclient.Session session, final Envelope envelope) {
        final String subject = envelope.getMessage().getSubject();
        if (subject.endsWith(".queueEmpty")) {
            QueueReceiver.setNonBlocking(this.receiver, true);
            synchronized (this.receiver.receivedMessagesQueue) {
                // Lowers the outstanding request count by one but never below zero: 2 becomes 1,
                // while 0 or any value under 1 becomes 0.
                if (this.receiver.outstandingRequested >= 1) {
                    --this.receiver.outstandingRequested;
                }
                else {
                    this.receiver.outstandingRequested = 0;
                }
            }
            synchronized (QueueReceiver.getWaitLock(this.receiver)) {
                QueueReceiver.setPullPending(this.receiver, false);
                QueueReceiver.getWaitLock(this.receiver).notify();
            }
        }
        else if (subject.endsWith(".queueNotEmpty")) {
            QueueReceiver.setNonBlocking(this.receiver, false);
            synchronized (QueueReceiver.getWaitLock(this.receiver)) {
                QueueReceiver.setPullPending(this.receiver, false);
                QueueReceiver.getWaitLock(this.receiver).notify();
            }
        }
        else if (subject.equals("$SYS.client.brokerConnectionDropped")) {
            // The closing flag is set under the received-message queue's lock, and notifyAll wakes
            // every reader blocked on that queue so it can observe the flag.
            synchronized (this.receiver.getReceivedMessagesQueue()) {
                this.receiver.closing = true;
                this.receiver.getReceivedMessagesQueue().notifyAll();
            }
            QueueReceiver.setNonBlocking(this.receiver, true);
            synchronized (QueueReceiver.getWaitLock(this.receiver)) {
                QueueReceiver.setPullPending(this.receiver, false);
                QueueReceiver.getWaitLock(this.receiver).notify();
            }
        }
        envelope.handlerDone(this.receiver.zmessageHandler.isGuaranteed(), false);
    }
}
