/*
 * Releases every envelope that reaches the durable subscriber's session handler without inspecting
 * its contents. It uses the guaranteed setting of the handler that the subscriber registered.
 */
package progress.message.jimpl;

import javax.jms.ExceptionListener;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

class DurableSubscriberHandler extends MessageHandler {
    private final DurableSubscriber subscriber;
    
    DurableSubscriberHandler(final DurableSubscriber subscriber) {
        super(null, true, true);
        this.subscriber = subscriber;
    }
    
    public void handleMessage(final progress.message.zclient.Session session, final Envelope envelope) {
        final ExceptionListener exceptionListener = this.subscriber.connection.exceptionListener;
        envelope.handlerDone(DurableSubscriber.getSubscriberHandler(this.subscriber).isGuaranteed(), false);
    }
}
