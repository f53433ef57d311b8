package progress.message.jclient;

/**
 * Package implementation extension
 */
public interface BytesMessage extends javax.jms.BytesMessage {
}
