package progress.message.jclient;

/**
 * Package implementation extension
 */
public interface TopicConnection extends progress.message.jclient.Connection, javax.jms.TopicConnection {
}
