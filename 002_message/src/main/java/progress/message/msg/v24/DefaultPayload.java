package progress.message.msg.v24;

import java.io.UTFDataFormatException;

import progress.message.msg.IQueueFlowControlHandle;
import progress.message.util.StringUtil;

/**
 * The payload of blank mgrams and of every type without a payload class of its own. For a queue
 * flow control mgram (type 15) the raw body holds the routing bit (one byte, not 0 for set) and
 * then the destination (UTF); without the destination the mgram names none.
 */
final class DefaultPayload extends MgramPayload implements IQueueFlowControlHandle {

    DefaultPayload(Mgram mgram) {
        super(mgram);
    }

    IQueueFlowControlHandle getQueueFlowControlHandle() {
        return this;
    }

    public String getFlowDestination() throws UTFDataFormatException {
        // A body holding only the routing bit names no destination; the UTF string starts at byte
        // 1.
        if (bodyLength <= 1) {
            return null;
        }
        return StringUtil.UTFToString(body, 1);
    }

    public boolean getFlowRoutingBit() {
        // An empty body reads as an unset routing bit.
        return bodyLength > 0 && body[0] != 0;
    }
}
