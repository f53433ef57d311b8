package progress.message.msg.v24;

/**
 * The payload of status, request and notification mgrams (types 18 and 19), whose data travels
 * as sideband data in the common payload layout.
 */
final class SidebandPayload extends MgramPayload {

    /**
     * No fields of its own: MgramPayload's common layout carries the sideband data.
     */
    SidebandPayload(Mgram mgram) {
        super(mgram);
    }
}
