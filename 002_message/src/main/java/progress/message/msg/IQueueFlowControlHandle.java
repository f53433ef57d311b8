package progress.message.msg;

import java.io.UTFDataFormatException;

/**
 * What a queue flow control mgram (type 15) carries: the blocked or resumed destination and its
 * routing bit.
 */
public interface IQueueFlowControlHandle {

    /** The destination, or null when the mgram names none. */
    String getFlowDestination() throws UTFDataFormatException;

    /**
     * True when the first raw body byte is not 0; an empty body gives false.
     */
    boolean getFlowRoutingBit();
}
