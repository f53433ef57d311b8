package progress.message.jclient;

/**
 * Listener set on a Channel for its state changes.
 */
public interface ChannelListener {
}
