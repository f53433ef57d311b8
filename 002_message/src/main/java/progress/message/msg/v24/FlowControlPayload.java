package progress.message.msg.v24;

import progress.message.msg.IFlowControlHandle;
import progress.message.util.ArrayUtil;

/**
 * The payload of a flow control mgram (type 6). Its raw body holds the flow control type (int:
 * 10 stops sending below priority 10, any other value resumes).
 */
final class FlowControlPayload extends MgramPayload implements IFlowControlHandle {

    FlowControlPayload(Mgram mgram) {
        super(mgram);
    }

    IFlowControlHandle getFlowControlHandle() {
        return this;
    }

    public int getFlowType() {
        // Read on every call, so a replaced body is seen at once.
        return ArrayUtil.readInt(body, 0);
    }
}
