package progress.message.jimpl;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

/**
 * This thread acknowledges the messages taken from the session's queue to the
 * broker.
 */
public class SessionAcknowledgeProcessor extends Thread {

    SessionMessageQueue ackSource;
    Session jmsSession;
    
    progress.message.zclient.Session transportSession;
    
    MessageHandler handler;

    /**
     * Creates a new <CODE>SessionAcknowledgeProcessor</CODE> on the given
     * Session.
     * 
     * @param jsess the given Session
     */
    public SessionAcknowledgeProcessor(TopicSession jsess) {
        super("Session Acknowledge Thread");
        this.jmsSession = jsess;
        this.ackSource = jsess.getTransaction();
    }

    /**
     * Acknowledges each queued message on its consumer's transport session, then releases the
     * envelope. A null message ends the thread. Any exception is printed and the loop goes on.
     */
    public void run() {
        while (!interrupted()) {
            try {
                Message jmsMsg = ackSource.nextMessage();

                if (jmsMsg != null) {
                    handler = jmsMsg.getConsumer().getZmessageHandler();
                    transportSession = handler.getSession();
                    Envelope env = jmsMsg.getEnvelope();

                    // Now acknowledge
                    transportSession.acknowledge(env);

                    // Runs only after acknowledge returns. If acknowledge throws, this is skipped
                    // for that message.
                    env.handlerDone(handler.isGuaranteed());

                    Thread.yield();
                } else {
                    break;
                }
            } catch (Exception ex) {
                // print the failure and keep processing messages
                ex.printStackTrace();
            }
        }
    }
}
