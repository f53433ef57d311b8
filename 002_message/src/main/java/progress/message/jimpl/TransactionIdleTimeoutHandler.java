/*
 * Reacts to the broker's transaction idle-timeout notice. It flags the session, rolls back its
 * transaction and tells the exception listener that the session was closed. Envelopes with any
 * other subject are only released.
 */
package progress.message.jimpl;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.SessionConfig;

class TransactionIdleTimeoutHandler implements IMessageHandler {
    private final Session session;
    
    TransactionIdleTimeoutHandler(final Session session) {
        this.session = session;
    }
    
    public void handleMessage(final progress.message.zclient.Session session, final Envelope envelope) {
        if (envelope.getMessage().getSubject().equals("$SYS.TRANSACTION.IDLE_TIMEOUT")) {
            try {
                // The flag and the rollback happen under closeLock, and threads waiting on it are
                // notified even when the rollback throws.
                synchronized (this.session.closeLock) {
                    try {
                        this.session.transactionTimedOut = true;
                        this.session.rollbackTransaction();
                    } finally {
                        this.session.closeLock.notifyAll();
                    }
                }
                final ExceptionListener exceptionListener = this.session.connection.exceptionListener;
                if (exceptionListener != null) {
                    // The listener gets error code -23 with no cause, and it is sent only after a
                    // rollback that did not throw.
                    exceptionListener.onException(JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"), String.valueOf(-23), null));
                }
            } catch (JMSException exception) {
                // Rollback errors go to the exception listener and are printed in debug mode, and
                // the envelope is released either way.
                if (SessionConfig.DEBUG) {
                    exception.printStackTrace();
                }
                this.session.connection.notifyExceptionListener(exception);
            }
        }
        // Reached for every subject, including ones other than the idle-timeout notice.
        envelope.handlerDone(this.session.messageHandler.isGuaranteed(), false);
    }
}
