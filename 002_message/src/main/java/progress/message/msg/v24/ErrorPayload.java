package progress.message.msg.v24;

import progress.message.msg.IErrorHandle;
import progress.message.util.ArrayUtil;

/**
 * The payload of an error mgram (type -1). Its raw body holds the error code (int) and the
 * error information (int), then any further error data.
 */
final class ErrorPayload extends MgramPayload implements IErrorHandle {

    ErrorPayload(Mgram mgram) {
        super(mgram);
    }

    IErrorHandle getErrorHandle() {
        return this;
    }

    public int getErrCode() {
        // Bytes 0 to 3 of the raw body.
        return ArrayUtil.readInt(body, 0);
    }

    public int getErrInfo() {
        // Bytes 4 to 7; further error data, if any, starts at byte 8.
        return ArrayUtil.readInt(body, 4);
    }
}
