/*
 * Adapts a jimpl Session to the zclient MessageHandler type. In handleMessage the session
 * parameter is the zclient session, and it shadows the stored jimpl field.
 */
package progress.message.jimpl;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

class SessionMessageHandler extends MessageHandler {

    private final Session session;

    SessionMessageHandler(final Session session) {
        super();
        this.session = session;
    }

    public void handleMessage(final progress.message.zclient.Session session,
                              final Envelope e) {
    }
}
