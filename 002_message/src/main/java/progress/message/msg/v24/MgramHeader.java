package progress.message.msg.v24;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgramStatusListener;
import progress.message.util.ArrayUtil;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.SessionConfig;

/**
 * The header of an mgram, big-endian:
 * <pre>
 *  0  version (24)          1  type            2  session version
 *  3  flags (short)         5  priority        6  route limit
 *  7  channel (int)        11  destination address format
 * 12  source address format
 * 13  TTE (long)            only with the TTE flag
 *     security attribute    only with the secure flag
 * </pre>
 * The two low bits of the flags hold the request/reply field type (0 send, 2 request, 3 reply).
 * An mgram of type 4 is this header alone.
 */
final class MgramHeader implements Cloneable {

    /** The mgram format that this package reads and writes. */
    static final byte VERSION = 24;

    /**
     * Bits 0 and 1 hold the request/reply type (values 0 to 3); every other flag is a single bit
     * above them.
     */
    static final int RR_MASK = 0x3;
    static final int GUARENTEED = 0x4;
    static final int ID = 0x8;
    static final int TXN = 0x10;
    static final int TTE = 0x20;
    static final int DISCARDABLE = 0x40;
    static final int JMS_PERSISTENT = 0x80;
    static final int SECURE = 0x100;
    static final int SUCCESSOR = 0x200;
    static final int POST_V22 = 0x400;

    /**
     * Bytes 0 to 12: version, type and session version (3), flags (2), priority and route limit
     * (2), channel (4), two address formats (2).
     */
    private static final int FIXED_LENGTH = 13;

    private byte version = VERSION;
    private byte type;
    private byte sessionVersion = SessionConfig.SESSION_VER;
    private int flags;
    private byte priority;
    private byte routeLimit;
    private int channel;
    private byte destFormat;
    private byte sourceFormat;
    private long tte;
    private byte securityAttribute;

    /** The serialized header; null after a change until it is built again. */
    private byte[] raw;

    /** A blank header: a message (type 2) until setType says otherwise. */
    MgramHeader() {
        type = 2;
    }

    /**
     * Reads a header; a version other than 24 throws EMgramVersionMismatch.
     */
    MgramHeader(InputStream in, IMgramStatusListener listener, Mgram mgram) throws IOException, EMgramVersionMismatch {
        DataInputStream din = new DataInputStream(in);
        version = din.readByte();
        if (version != VERSION) {
            // Checked before any other field, so nothing else is taken from a stream of another
            // version.
            throw new EMgramVersionMismatch(version);
        }
        type = din.readByte();
        sessionVersion = din.readByte();
        // Read unsigned, so the int holds only the 16 flag bits and no sign bits above them.
        flags = din.readUnsignedShort();
        priority = din.readByte();
        routeLimit = din.readByte();
        channel = din.readInt();
        destFormat = din.readByte();
        sourceFormat = din.readByte();
        // TTE comes before the security attribute here and in build; both must keep this order.
        if ((flags & TTE) != 0) {
            tte = din.readLong();
        }
        if ((flags & SECURE) != 0) {
            securityAttribute = din.readByte();
        }
        // Built from the fields just read, so toByteArray gives these bytes until a setter changes
        // a field.
        raw = build();
    }

    private byte[] build() {
        // Example: with TTE and SECURE set the header is 13 + 8 + 1 = 22 bytes; with neither it is
        // 13.
        int len = length();
        byte[] b = new byte[len];
        b[0] = version;
        b[1] = type;
        b[2] = sessionVersion;
        // The cast keeps the low 16 bits of flags.
        ArrayUtil.writeShort(b, 3, (short) flags);
        b[5] = priority;
        b[6] = routeLimit;
        ArrayUtil.writeInt(b, 7, channel);
        b[11] = destFormat;
        b[12] = sourceFormat;
        int pos = FIXED_LENGTH;
        if ((flags & TTE) != 0) {
            ArrayUtil.writeLong(b, pos, tte);
            pos += 8;
        }
        if ((flags & SECURE) != 0) {
            // pos is 13 without TTE and 21 with it.
            b[pos] = securityAttribute;
        }
        return b;
    }

    private void setFlag(int flag, boolean on) {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
        // Every change to a field must clear raw, or toByteArray keeps returning the old bytes.
        raw = null;
    }

    void clearAddresses() {
        // Only the formats are cleared here; the addresses themselves are held by the payload.
        destFormat = 0;
        sourceFormat = 0;
        raw = null;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** The header has no shared parts, so a shallow clone is a full one. */
    MgramHeader shallowClone() throws CloneNotSupportedException {
        return (MgramHeader) clone();
    }

    int getChannel() {
        return channel;
    }

    int getDestinationAddressFormat() {
        return destFormat;
    }

    byte getPriority() {
        return priority;
    }

    /** The header bytes as read or as last built. */
    byte[] getRawHeader() {
        // Returns the cached array itself, not a copy; changing it changes what write sends until
        // the next change rebuilds it.
        return toByteArray();
    }

    int getRequestReplyFieldType() {
        return flags & RR_MASK;
    }

    int getRouteLimit() {
        return routeLimit;
    }

    byte getSessionVersion() {
        return sessionVersion;
    }

    int getSourceAddressFormat() {
        return sourceFormat;
    }

    /** The time to expire, or 0 without the TTE flag. */
    long getTTE() {
        return (flags & TTE) != 0 ? tte : 0;
    }

    byte getType() {
        return type;
    }

    byte getVersion() {
        return version;
    }

    boolean hasID() {
        return (flags & ID) != 0;
    }

    boolean hasTxn() {
        return (flags & TXN) != 0;
    }

    boolean isDiscardable() {
        return (flags & DISCARDABLE) != 0;
    }

    boolean isGuarenteed() {
        return (flags & GUARENTEED) != 0;
    }

    boolean isJMSPersistent() {
        return (flags & JMS_PERSISTENT) != 0;
    }

    boolean isReply() {
        return getRequestReplyFieldType() == Mgram.REPLY;
    }

    boolean isRequest() {
        return getRequestReplyFieldType() == Mgram.REQUEST;
    }

    boolean isSecure() {
        return (flags & SECURE) != 0;
    }

    boolean isSuccessor() {
        return (flags & SUCCESSOR) != 0;
    }

    /** A reply is addressed to the reply-to address of its request, which ends with the tracking number. */
    boolean isTracked() {
        return isReply();
    }

    int length() {
        return FIXED_LENGTH + ((flags & TTE) != 0 ? 8 : 0) + ((flags & SECURE) != 0 ? 1 : 0);
    }

    void setChannel(int n) {
        channel = n;
        raw = null;
    }

    void setDestinationAddressFormat(int f) {
        destFormat = (byte) f;
        raw = null;
    }

    void setDiscardable(boolean flag) {
        setFlag(DISCARDABLE, flag);
    }

    void setGuarenteedFlag(boolean flag) {
        setFlag(GUARENTEED, flag);
    }

    void setIDFlag() {
        setFlag(ID, true);
    }

    void setJMSPersistent(boolean flag) {
        setFlag(JMS_PERSISTENT, flag);
    }

    void setPostV22() {
        setFlag(POST_V22, true);
    }

    void setPriority(byte p) {
        priority = p;
        raw = null;
    }

    void setRequestReplyType(int rr) {
        // Only the two low bits of rr count; for example 6 stores 2, a request.
        flags = (flags & ~RR_MASK) | (rr & RR_MASK);
        raw = null;
    }

    void setRouteLimit(int rLimit) {
        // Cast to byte: values above 127 come back negative, e.g. 200 reads back as -56; the same
        // holds for the destination format.
        routeLimit = (byte) rLimit;
        raw = null;
    }

    void setSecure(boolean flag) {
        setFlag(SECURE, flag);
    }

    void setSecurityAttribute(byte attribute) {
        securityAttribute = attribute;
        raw = null;
    }

    void setSessionVersion(byte v) {
        sessionVersion = v;
        raw = null;
    }

    void setSuccessor(boolean flag) {
        setFlag(SUCCESSOR, flag);
    }

    /** Sets the time to expire and the TTE flag. */
    void setTTE(long t) {
        // The value stays after setTTEFlag(false) but is then neither written nor returned.
        tte = t;
        setFlag(TTE, true);
    }

    void setTTEFlag(boolean flag) {
        setFlag(TTE, flag);
    }

    void setTxnFlag(boolean flag) {
        setFlag(TXN, flag);
    }

    void setType(byte t) {
        type = t;
        raw = null;
    }

    /** Builds the header bytes from the fields. */
    void sync() {
        raw = build();
    }

    byte[] toByteArray() {
        if (raw == null) {
            // Built lazily, only when a setter cleared raw.
            sync();
        }
        return raw;
    }

    /** Writes the header; the bytes are the same on the network and on other streams. */
    void write(OutputStream out, boolean isWriteToNetworkStream) throws IOException {
        out.write(toByteArray());
    }
}
