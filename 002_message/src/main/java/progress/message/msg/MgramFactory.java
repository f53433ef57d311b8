package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.v24.V24MgramConverter;
import progress.message.msg.v24.V24MgramFactory;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;

/**
 * Creates, reads and builds mgrams. The implementation is the one of the mgram version this
 * library speaks (24).
 */
public abstract class MgramFactory {

    /**
     * Created once when the class loads; every caller gets this same instance.
     */
    private static final MgramFactory factory = new V24MgramFactory();

    /**
     * Never null.
     */
    public static MgramFactory getMgramFactory() {
        return factory;
    }

    /**
     * A new converter for mgrams of the given version, to be initialized with the security
     * objects of a connection.
     */
    public static IMgramConverter getMgramConverter(int version) {
        // 24 is the only version with a converter; any other fails here rather than on the first
        // header read.
        if (version != 24) {
            throw new IllegalArgumentException("Unsupported mgram version " + version);
        }
        // A new converter on every call, since each one holds the security objects of a single
        // connection.
        return new V24MgramConverter();
    }

    /** Reads an mgram without security. */
    public abstract IMgram createMgram(InputStream in) throws IOException, EMgramVersionMismatch, EMgramFormatError;

    /** Reads an mgram from the bytes that toByteArray gives. */
    public abstract IMgram createMgram(byte[] bytes) throws IOException, EMgramVersionMismatch, EMgramFormatError;

    /**
     * With true, a blank mgram to fill through the setters (a message, type 2); with false, an
     * mgram with no header, body or payload yet.
     */
    public abstract IMgram createMgram(boolean blankMgram);

    /** A connect mgram (type 1) on the channel whose payload is the given bytes. */
    public abstract IMgram buildConnectMgram(byte[] payload, int channel);

    /** A version mgram: an empty connect mgram whose header carries the session version. */
    public abstract IMgram buildVersionMgram(byte sessionVersion);

    /** The reply to a ping request: a ping (type 0) whose raw body is the request's first 8 bytes. */
    public abstract IMgram buildPingReply(IMgram ping);

    /**
     * An error mgram (type -1) on the channel; its raw body is the code, the information and
     * the error data, if any.
     */
    public abstract IMgram buildErrorMgram(int errCode, int errInfo, byte[] errData, int channel);

    /**
     * A commit request (type 8, request) for a transaction. Its raw body is the request id
     * (int), the transaction id (int), the sync flag (byte) and the client id (long). The reply
     * (type 8, reply) carries in its payload the reply code (short), the request id (int) and
     * the transaction id to continue with (int).
     */
    public abstract IMgram buildTxnRequest(boolean isSync, int transactionId, int requestId, long clientId, int channel);
}
