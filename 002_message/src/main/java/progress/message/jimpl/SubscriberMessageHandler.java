package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/**
 * Filters envelopes for a session-level TopicSubscriber before they reach its received-messages
 * queue.
 */
class SubscriberMessageHandler implements IMessageHandler {

    private final TopicSubscriber subscriber;

    SubscriberMessageHandler(final TopicSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    public void handleMessage(final progress.message.zclient.Session session,
                              final Envelope env) {

        Message m = null;

        if (subscriber.noLocal) {
            // Are we getting this message from our connection?

            if (env.getBrokerID() == subscriber.session.connection.getBrokerID()) {
                // Same broker and same connection prefix means the message was published here. For
                // example, 0x12340005 >> 16 gives 0x1234.
                long connectionPrefix = subscriber.session.connection.getConnectionIDPrefix();

                if ((env.getConnectionAndLocalID() >> 16) == connectionPrefix) {
                    try {
                        // Published on our own connection: hand it to the
                        // transaction queue instead of delivering it.
                        m = subscriber.createReadOnlyMessage(env);
                        m.setConsumer(subscriber);
                        // The constructor has already created the transaction queue whenever
                        // noLocal or a client-side selector is set. Any failure here prints the
                        // trace and drops the message.
                        SessionMessageQueue trans = ((TopicSession) subscriber.session).getTransaction();

                        synchronized (trans) {
                            trans.addMessage(m);
                        }
                        return;
                    } catch (final Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }

        try {
            // If the message cannot be created, the JMSException is caught below, the envelope is
            // released and the exception listener told.
            Message message = subscriber.createReadOnlyMessage(env);

            // A message rejected by the selector goes to the transaction queue.
            if ((subscriber.selector != null) && (subscriber.selector.match(message) == false)){
                try {
                    message.setConsumer(subscriber);
                    SessionMessageQueue trans = ((TopicSession) subscriber.session).getTransaction();

                    synchronized (trans) {
                        trans.addMessage(message);
                    }
                    return;
                } catch (final Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                // The isClosing check happens under the same lock closeResources uses to drain.
                // Each message is therefore either drained there or released here.
                synchronized (subscriber.getReceivedMessagesQueue()) {
                    if (subscriber.isClosing()) {
                        env.handlerDone(subscriber.zmessageHandler.isGuaranteed(), false);
                    } else {
                        subscriber.getReceivedMessagesQueue().receiveMessage(message);
                    }
                }
            }
        }
        catch (final JMSException jmse)
        {
            // Can't process message ... we're done with it...
            env.handlerDone(subscriber.zmessageHandler.isGuaranteed(), false);
            subscriber.connection.notifyExceptionListener(jmse);
        }
    }
}
