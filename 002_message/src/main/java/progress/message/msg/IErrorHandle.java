package progress.message.msg;

/**
 * The error code and error information of an error mgram (type -1).
 */
public interface IErrorHandle {

    /**
     * Meaningful for an error mgram (type -1) only.
     */
    int getErrCode();

    int getErrInfo();
}
