/*
 * Takes each browsed message envelope, wraps it as a read-only message, adds it to the browser's
 * buffer and wakes threads waiting on that buffer.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

class DataMessageHandler implements IMessageHandler {
    private final QueueBrowser browser;
    
    DataMessageHandler(final QueueBrowser browser) {
        this.browser = browser;
    }
    
    public void handleMessage(final progress.message.zclient.Session session, final Envelope envelope) {
        // Stays null when the read-only copy cannot be built, because the JMSException below is
        // swallowed.
        Message message = null;
        try {
            message = QueueBrowser.readOnlyMessageOf(this.browser, envelope);
            // The buffer, the session's unacked count and the pending count all change under the
            // buffer's lock, so a thread woken by notifyAll sees all three updated.
            synchronized (this.browser.messageBuffer) {
                this.browser.messageBuffer.enqueue(message);
                this.browser.session.incrementUnackedCount();
                QueueBrowser.setPendingCount(this.browser, QueueBrowser.getPendingCount(this.browser) - 1);
                this.browser.messageBuffer.notifyAll();
            }
        } catch (JMSException ex) {
        } finally {
            // Runs even when building the message failed; message is then null and the pending
            // count was not decremented.
            this.browser.acknowledgeMessage(message);
        }
    }
}
