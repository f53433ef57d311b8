package progress.message.jclient;

/**
 * Listener handed to the local store when it is enabled.
 */
public interface RejectionListener {
}
