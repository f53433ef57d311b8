package progress.message.jclient;

/**
 * Listener handed to the local store when it is enabled. It hears of each stored message that
 * the broker refused when the store sent it after a reconnect.
 */
public interface RejectionListener {

    /**
     * @param message the refused message
     * @param exception why the broker refused it
     */
    public void onRejectedMessage(javax.jms.Message message, javax.jms.JMSException exception);
}
