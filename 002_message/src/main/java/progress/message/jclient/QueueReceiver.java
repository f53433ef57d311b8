package progress.message.jclient;

/**
 * Package implementation extension
 */
public interface QueueReceiver extends javax.jms.QueueReceiver {
}
