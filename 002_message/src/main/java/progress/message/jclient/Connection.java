package progress.message.jclient;

/**
 * Package implementation extension
 */
public interface Connection extends javax.jms.Connection {
}
