package progress.message.jclient;

/**
 * Package implementation extension
 */
public interface QueueBrowser extends javax.jms.QueueBrowser {
}
