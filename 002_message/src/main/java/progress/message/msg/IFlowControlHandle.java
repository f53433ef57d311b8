package progress.message.msg;

/**
 * What a flow control mgram (type 6) carries: the kind of flow control (10 stops sending below
 * priority 10, any other value resumes).
 */
public interface IFlowControlHandle {

    /**
     * Read from the first four bytes of the raw body on every call.
     */
    int getFlowType();
}
