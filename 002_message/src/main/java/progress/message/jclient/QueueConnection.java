package progress.message.jclient;

/**
 * Package implementation extension
 */
public interface QueueConnection extends progress.message.jclient.Connection, javax.jms.QueueConnection {
}
