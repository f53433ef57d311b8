package progress.message.msg.v24;

import progress.message.msg.IAckHandle;
import progress.message.util.ArrayUtil;

/**
 * The payload of an acknowledgement (types 3, 14 and 20). Its raw body holds the acknowledged
 * tracking number (long), optionally followed by one byte that is not 0 for a nack.
 */
final class AckPayload extends MgramPayload implements IAckHandle {

    AckPayload(Mgram mgram) {
        super(mgram);
    }

    IAckHandle getAckHandle() {
        return this;
    }

    public long getTrackingNum() {
        return ArrayUtil.readLong(body, 0);
    }

    public boolean isNack() {
        // An 8-byte body, with no ninth byte, is always an ack; bytes past the ninth are ignored.
        return bodyLength > 8 && body[8] != 0;
    }
}
