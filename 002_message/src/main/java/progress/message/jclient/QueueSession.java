package progress.message.jclient;

/**
 * Package implementation extension
 */
public interface QueueSession extends progress.message.jclient.Session, javax.jms.QueueSession {
}
