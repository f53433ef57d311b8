package progress.message.jclient;

/**
 * Package implementation extension
 */
public interface StreamMessage extends javax.jms.StreamMessage {
}
