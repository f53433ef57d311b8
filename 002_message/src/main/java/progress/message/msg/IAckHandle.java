package progress.message.msg;

/**
 * What an acknowledgement mgram (types 3, 14 and 20) carries: the tracking number it answers and
 * whether it refuses (nacks) the message instead of accepting it.
 */
public interface IAckHandle {

    /** The tracking number that is acknowledged. */
    long getTrackingNum();

    /** True for a nack. */
    boolean isNack();
}
