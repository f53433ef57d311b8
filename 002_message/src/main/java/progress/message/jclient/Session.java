package progress.message.jclient;

/**
 * Package implementation extension
 */
public interface Session extends javax.jms.Session {
}
