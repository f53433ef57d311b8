/*
 * Builds version 24 mgrams from streams, bytes or nothing, and the fixed control mgrams of the
 * session. Stream reads pass no digest key or security objects, unlike V24MgramConverter. The
 * connect, ping reply, error and transaction builders share control(), which sets type, channel
 * and priority 12 on a blank mgram. Each then adds a body whose fields sit at fixed byte offsets.
 */
package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;

/**
 * The factory of version 24 mgrams.
 */
public final class V24MgramFactory extends MgramFactory {

    /** The priority of the control mgrams built here, above every message priority. */
    private static final byte CONTROL_PRIORITY = 12;

    public IMgram createMgram(InputStream in) throws IOException, EMgramVersionMismatch, EMgramFormatError {
        return Mgram.createMgram(in, null, null, null, null);
    }

    public IMgram createMgram(byte[] bytes) throws IOException, EMgramVersionMismatch, EMgramFormatError {
        return new Mgram(bytes);
    }

    public IMgram createMgram(boolean blankMgram) {
        return new Mgram(blankMgram);
    }

    /**
     * The shared start of every control mgram except the version mgram, which sets its own header
     * and no channel.
     */
    private static Mgram control(byte type, int channel) {
        Mgram m = new Mgram(true);
        m.setType(type);
        m.setChannel(channel);
        m.setPriority(CONTROL_PRIORITY);
        return m;
    }

    public IMgram buildConnectMgram(byte[] payload, int channel) {
        Mgram m = control((byte) 1, channel);
        m.setBody(payload);
        return m;
    }

    /**
     * Type 1, like the connect mgram, but carrying the session version in a fresh header instead
     * of a payload.
     */
    public IMgram buildVersionMgram(byte sessionVersion) {
        MgramHeader header = new MgramHeader();
        header.setSessionVersion(sessionVersion);
        Mgram m = new Mgram(true);
        m.setHeader(header);
        m.setType((byte) 1);
        m.setPriority(CONTROL_PRIORITY);
        return m;
    }

    public IMgram buildPingReply(IMgram ping) {
        Mgram m = control((byte) 0, ping.getChannel());
        m.setRequestReplyType(Mgram.REPLY);
        // The reply echoes the ping's body, capped at 8 bytes: a 20-byte request gives an 8-byte
        // length, a 5-byte one gives 5; with no body the reply has none.
        byte[] request = ping.getRawBody();
        if (request != null) {
            m.setBody(request, Math.min(request.length, 8));
        }
        return m;
    }

    public IMgram buildErrorMgram(int errCode, int errInfo, byte[] errData, int channel) {
        Mgram m = control((byte) -1, channel);
        // Body layout is errCode in bytes 0-3, errInfo in bytes 4-7, then the data. A 3-byte
        // errData gives an 11-byte body; null gives 8.
        int dataLength = errData == null ? 0 : errData.length;
        byte[] b = new byte[8 + dataLength];
        ArrayUtil.writeInt(b, 0, errCode);
        ArrayUtil.writeInt(b, 4, errInfo);
        if (errData != null) {
            System.arraycopy(errData, 0, b, 8, dataLength);
        }
        m.setBody(b);
        return m;
    }

    public IMgram buildTxnRequest(boolean isSync, int transactionId, int requestId, long clientId, int channel) {
        Mgram m = control((byte) 8, channel);
        m.setRequestReplyType(Mgram.REQUEST);
        // 17 bytes: requestId at 0-3, transactionId at 4-7, the sync flag as 1 or 0 at byte 8, and
        // the 8-byte clientId at 9-16.
        byte[] b = new byte[17];
        ArrayUtil.writeInt(b, 0, requestId);
        ArrayUtil.writeInt(b, 4, transactionId);
        b[8] = (byte) (isSync ? 1 : 0);
        ArrayUtil.writeLong(b, 9, clientId);
        m.setBody(b);
        return m;
    }
}
