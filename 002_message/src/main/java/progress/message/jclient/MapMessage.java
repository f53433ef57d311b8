package progress.message.jclient;

/**
 * Package implementation extension
 */
public interface MapMessage extends javax.jms.MapMessage {
}
