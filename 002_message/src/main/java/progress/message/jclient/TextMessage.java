package progress.message.jclient;

/**
 * Package implementation extension
 */
public interface TextMessage extends javax.jms.TextMessage {
}
