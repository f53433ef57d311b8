/*
 * Registers itself as the connection's handler and reacts to the broker-connection-dropped notice.
 * When an exception listener is set, it decodes the drop reason into a JMSException and hands it
 * to that listener. Then, for the same notice, it closes the connection and disconnects its child
 * connections. Envelopes of every subject, including other ones, are released through handlerDone
 * at the end.
 */
package progress.message.jimpl;

import java.io.IOException;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.EClientUnexpectedMgram;
import progress.message.zclient.Envelope;
import progress.message.zclient.IErrorCodes;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;

class ConnectionMessageHandler extends MessageHandler implements IMessageHandler {
    private final Connection connection;
    
    public ConnectionMessageHandler(final Connection connection) throws JMSException {
        super(null, true, true);
        this.connection = connection;
        try {
            // The handler is installed during construction, so a subject syntax or general error
            // aborts the constructor as a JMSException.
            this.replaceHandler(this);
        } catch (EInvalidSubjectSyntax ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (EGeneralException generalException) {
            throw JMSExceptionUtil.createJMSException(generalException);
        }
    }
    
    public void handleMessage(final progress.message.zclient.Session session, final Envelope envelope) {
        if (this.connection.exceptionListener != null && envelope.getMessage().getSubject().equals("$SYS.client.brokerConnectionDropped")) {
            // The drop notice carries a reason code, an int and a text.
            byte reasonCode = IErrorCodes.ERR_CONNECTION_LOST;
            String reasonText;
            try {
                // If a later read fails, reasonCode keeps the byte already read, or
                // ERR_CONNECTION_LOST if the first read failed, and the text falls back to a fixed
                // message.
                reasonCode = envelope.getMessage().readByte();
                envelope.getMessage().readInt();
                reasonText = envelope.getMessage().readUTF();
            } catch (Exception ex) {
                reasonText = "Connection dropped";
            }
            Exception cause = null;
            // Code -3 yields an integrity error, a bad mgram format code yields an
            // unexpected-mgram error, and any other code yields an IOException.
            switch (reasonCode) {
                case -3: {
                    cause = new EIntegrityCompromised();
                    break;
                }
                case IErrorCodes.ERR_MGRAM_FORMAT: {
                    cause = new EClientUnexpectedMgram(null);
                    break;
                }
                default: {
                    cause = new IOException();
                    break;
                }
            }
            // The numeric reason becomes the JMS error code string, so a byte of -3 is reported as
            // "-3".
            final JMSException jmsException = JMSExceptionUtil.createJMSException(reasonText, new Integer(reasonCode).toString(), cause);
            this.connection.exceptionListener.onException(jmsException);
        }
        if (envelope.getMessage().getSubject().equals("$SYS.client.brokerConnectionDropped")) {
            // A failing close is ignored, and the finally block still disconnects the child
            // connections.
            try {
                this.connection.close();
            } catch (JMSException closeException) {
            } finally {
                this.connection.disconnectChildConnections();
            }
        }
        envelope.handlerDone(this.connection.messageHandler.isGuaranteed(), false);
    }
}
