package progress.message.jclient;

/**
 * Package implementation extension
 */
public interface ObjectMessage extends javax.jms.ObjectMessage {
}
