package progress.message.jclient;

/**
 * Package implementation extension
 */
public interface TopicSession extends progress.message.jclient.Session, javax.jms.TopicSession {
    
    /**
     * Set flow control on/off for subscribers on this TopicSession.
     *
     * @param flowControlDisabled true              forces flow control off
     */
    void setFlowControlDisabled(boolean flowControlDisabled);
}
