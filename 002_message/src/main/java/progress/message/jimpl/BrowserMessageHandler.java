/*
 * Releases every envelope that reaches the browser's session handler without looking at its
 * contents. It acknowledges the envelope through handlerDone, using the guaranteed setting of the
 * handler that the browser registered rather than a flag of its own.
 */
package progress.message.jimpl;

import javax.jms.ExceptionListener;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

class BrowserMessageHandler extends MessageHandler {
    private final QueueBrowser browser;
    
    BrowserMessageHandler(final QueueBrowser browser) {
        super(null, true, true);
        this.browser = browser;
    }
    
    public void handleMessage(final progress.message.zclient.Session session, final Envelope envelope) {
        final ExceptionListener exceptionListener = QueueBrowser.getQueueConnection(this.browser).exceptionListener;
        envelope.handlerDone(QueueBrowser.getBrowserHandler(this.browser).isGuaranteed(), false);
    }
}
