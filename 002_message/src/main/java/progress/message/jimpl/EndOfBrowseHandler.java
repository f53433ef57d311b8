/*
 * Handles the broker's end-of-browse notice by marking the browse finished, counting the notice
 * against the pending count, signalling the buffer and releasing the envelope.
 */
package progress.message.jimpl;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

class EndOfBrowseHandler implements IMessageHandler {
    private final QueueBrowser browser;
    
    EndOfBrowseHandler(final QueueBrowser browser) {
        this.browser = browser;
    }
    
    public void handleMessage(final progress.message.zclient.Session session, final Envelope envelope) {
        // This is set before the buffer is signalled, so a check of isEnumerated made after the
        // signal sees true.
        QueueBrowser.setEnumerated(this.browser, true);
        QueueBrowser.setPendingCount(this.browser, QueueBrowser.getPendingCount(this.browser) - 1);
        this.browser.messageBuffer.receiveEndOfBrowse();
        envelope.handlerDone(QueueBrowser.getBrowserHandler(this.browser).isGuaranteed(), false);
    }
}
