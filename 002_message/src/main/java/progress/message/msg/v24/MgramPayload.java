package progress.message.msg.v24;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IAckHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.util.EAssertFailure;
import progress.message.zclient.MacInfoLinkedList;
import progress.message.zclient.SidebandData;

/**
 * The payload of an mgram: the fields it carries, then its raw body. Only the fields present
 * are written, in this order, big-endian:
 * <pre>
 * destination address  short length, bytes                 content flag DEST
 * reply-to address     byte format, short length, bytes    content flag REPLY_TO
 * reply-to string      UTF                                 content flag REPLY_TO_STRING
 * reply priority       byte                                header: request
 * subject              UTF                                 content flag SUBJECT
 * tracking number      long                                header: guaranteed
 * ID                   short length, bytes                 header: ID
 * transaction          int                                 header: txn
 * sideband data        the layout of SidebandData          content flag SIDEBAND
 * raw body             the rest, up to the message length of the body
 * </pre>
 * The content flags travel in the body. An mgram without fields, such as a connect mgram, has
 * its raw body as its whole payload. The subclasses read the raw body of their mgram types.
 */
abstract class MgramPayload implements Cloneable {

    static final int DEST = 0x1;
    static final int REPLY_TO = 0x2;
    static final int REPLY_TO_STRING = 0x4;
    static final int SUBJECT = 0x8;
    static final int SIDEBAND = 0x10;
    /** The flags that the body carries; the others follow from the header. */
    static final int CONTENT_FLAGS = 0xff;
    /**
     * These bits lie above 0xff, so CONTENT_FLAGS drops them before the body byte is written;
     * reading takes them from the header flags instead.
     */
    static final int REPLY_PRIORITY = 0x100;
    static final int TRACKING = 0x200;
    static final int ID = 0x400;
    static final int TXN = 0x800;

    /** The mgram this payload belongs to. */
    Mgram mgram;

    byte[] destination;
    byte[] replyTo;
    /** The reply-to address that setRequest builds is a match vector. */
    int replyToFormat = 3;
    String replyToString;
    int replyPriority;
    String subject;
    long trackingNum;
    byte[] id;
    int txn;
    SidebandData sideband;
    byte[] body;
    int bodyLength;

    /** The serialized payload and the layout it was built with; null after a change. */
    private byte[] bytes;
    private int builtLayout;

    MgramPayload(Mgram mgram) {
        this.mgram = mgram;
    }

    /** The fields that m's payload writes, from its content and its header flags. */
    static int layout(Mgram m) {
        // Example: a guaranteed request with destination and subject gives 0x1 | 0x8 | 0x100 |
        // 0x200 = 0x309.
        int layout = 0;
        // Asks the mgram, not these fields, so the layout follows what the mgram reports.
        if (m.getDestinationAddress() != null) {
            layout |= DEST;
        }
        if (m.getReplyToAddress() != null) {
            layout |= REPLY_TO;
        }
        if (m.getReplyToAddressString() != null) {
            layout |= REPLY_TO_STRING;
        }
        if (m.hasSubject()) {
            layout |= SUBJECT;
        }
        if (m.getSidebandData() != null) {
            layout |= SIDEBAND;
        }
        return layout | headerLayout(m);
    }

    private static int headerLayout(Mgram m) {
        int layout = 0;
        if (m.isRequest()) {
            layout |= REPLY_PRIORITY;
        }
        if (m.isGuarenteed()) {
            layout |= TRACKING;
        }
        if (m.hasID()) {
            layout |= ID;
        }
        if (m.hasTxn()) {
            layout |= TXN;
        }
        return layout;
    }

    private void changed() {
        bytes = null;
    }

    private byte[] build(int layout) {
        // 64 plus the body is only the starting size; the stream grows as needed.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(64 + bodyLength);
        DataOutputStream out = new DataOutputStream(bout);
        try {
            // The order here must equal the order in read and in the class comment; moving one
            // field in only one place shifts every later field.
            if ((layout & DEST) != 0) {
                writeBytes(out, destination);
            }
            if ((layout & REPLY_TO) != 0) {
                // The format byte goes before the address length.
                out.writeByte(replyToFormat);
                writeBytes(out, replyTo);
            }
            if ((layout & REPLY_TO_STRING) != 0) {
                out.writeUTF(replyToString);
            }
            if ((layout & REPLY_PRIORITY) != 0) {
                out.writeByte(replyPriority);
            }
            if ((layout & SUBJECT) != 0) {
                out.writeUTF(subject);
            }
            if ((layout & TRACKING) != 0) {
                out.writeLong(trackingNum);
            }
            if ((layout & ID) != 0) {
                // A null ID under a set ID flag is written as length 0 and read back as an empty
                // array, not null.
                writeBytes(out, id);
            }
            if ((layout & TXN) != 0) {
                out.writeInt(txn);
            }
            if ((layout & SIDEBAND) != 0) {
                // Only the serialized length of the sideband buffer is written; the buffer may be
                // longer.
                out.write(sideband.getRawSidebandBuffer(), 0, sideband.getSerializedLength());
            }
            if (body != null) {
                // Only bodyLength bytes count, even if the array is longer.
                out.write(body, 0, bodyLength);
            }
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail; only a too long UTF string gets here
            throw new EAssertFailure(e);
        }
        return bout.toByteArray();
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        if (b == null) {
            out.writeShort(0);
        } else {
            // Read back with readUnsignedShort, so lengths up to 65535 round-trip.
            out.writeShort(b.length);
            out.write(b);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return b;
    }

    /**
     * Reads the message length of the body in bytes and takes the fields out of them as the
     * content flags of the body and the header say.
     */
    void read(InputStream in) throws IOException {
        // The whole payload is read at once; a stream that ends early throws EOFException from
        // readFully.
        byte[] buf = new byte[mgram.getMessageLength()];
        new DataInputStream(in).readFully(buf);
        // The header-derived bits must match what the writer had, or the fields are read out of
        // step.
        int layout = mgram.getBody().getContentFlags() | headerLayout(mgram);

        ByteArrayInputStream bin = new ByteArrayInputStream(buf);
        DataInputStream din = new DataInputStream(bin);
        if ((layout & DEST) != 0) {
            destination = readBytes(din);
        }
        if ((layout & REPLY_TO) != 0) {
            replyToFormat = din.readByte();
            replyTo = readBytes(din);
        }
        if ((layout & REPLY_TO_STRING) != 0) {
            replyToString = din.readUTF();
        }
        if ((layout & REPLY_PRIORITY) != 0) {
            replyPriority = din.readByte();
        }
        if ((layout & SUBJECT) != 0) {
            subject = din.readUTF();
        }
        if ((layout & TRACKING) != 0) {
            trackingNum = din.readLong();
        }
        if ((layout & ID) != 0) {
            id = readBytes(din);
        }
        if ((layout & TXN) != 0) {
            txn = din.readInt();
        }
        if ((layout & SIDEBAND) != 0) {
            sideband = new SidebandData();
            sideband.readFromStream(din);
        }
        // Bytes taken by the fields. Example: a 100-byte payload with only a 10-byte destination
        // (2 + 10) gives start 12 and an 88-byte body.
        int start = buf.length - bin.available();
        bodyLength = buf.length - start;
        // Without fields the buffer is the body itself, with no copy.
        if (start == 0) {
            body = buf;
        } else {
            body = new byte[bodyLength];
            System.arraycopy(buf, start, body, 0, bodyLength);
        }
        // Keeping the buffer and its layout lets getBytes return the bytes as read until a field
        // or flag differs.
        bytes = buf;
        builtLayout = layout;
    }

    /** The serialized payload, built again when a field or a header flag changed. */
    byte[] getBytes() {
        int layout = layout(mgram);
        // Rebuilt when never built or changed, when a header flag alters the layout without
        // touching the payload, or when the sideband data reports itself dirty.
        if (bytes == null || layout != builtLayout || (sideband != null && sideband.isDirty())) {
            bytes = build(layout);
            builtLayout = layout;
        }
        return bytes;
    }

    int length() {
        return getBytes().length;
    }

    void sync() {
        getBytes();
    }

    void write(OutputStream out) throws IOException {
        out.write(getBytes());
    }

    /** The MAC of a payload covers all its bytes. */
    MacInfoLinkedList getMacInfoList() {
        // The MAC covers exactly the bytes that write sends.
        byte[] b = getBytes();
        return new MacInfoLinkedList(b, 0, b.length, null);
    }

    /** A full clone with its own sideband data, belonging to m. */
    MgramPayload clone(Mgram m) throws CloneNotSupportedException {
        MgramPayload p = shallowClone(m);
        if (sideband != null) {
            // Only the sideband data is copied; arrays and strings stay shared, as setters replace
            // rather than change them.
            p.sideband = (SidebandData) sideband.clone();
        }
        return p;
    }

    /**
     * A clone belonging to m. Setters replace the arrays and strings they change, so only the
     * sideband data is shared; protectSideband unshares it.
     */
    MgramPayload shallowClone(Mgram m) throws CloneNotSupportedException {
        MgramPayload p = (MgramPayload) super.clone();
        p.mgram = m;
        return p;
    }

    MgramPayload protectedClone(Mgram m) throws CloneNotSupportedException {
        // The same as shallowClone: the sideband data is still shared.
        return shallowClone(m);
    }

    void protectSideband() {
        if (sideband != null) {
            // Later changes to the sideband data in this mgram then no longer reach the mgram it
            // was shared with.
            sideband = (SidebandData) sideband.clone();
        }
    }

    // Views of the raw body, given by the payload classes of the types that carry them.

    IAckHandle getAckHandle() {
        return null;
    }

    IErrorHandle getErrorHandle() {
        return null;
    }

    IFlowControlHandle getFlowControlHandle() {
        return null;
    }

    IQueueFlowControlHandle getQueueFlowControlHandle() {
        return null;
    }

    // Fields

    void clearAddresses() {
        destination = null;
        replyTo = null;
        changed();
    }

    void clearID() {
        id = null;
        changed();
    }

    void createSidebandDataIfNeeded() {
        // changed() is not needed: the new sideband data alters the layout, and getBytes rebuilds
        // on that.
        if (sideband == null) {
            sideband = new SidebandData();
        }
    }

    byte[] getDestinationAddress() {
        return destination;
    }

    long getGuarenteedTrackingNum() {
        return trackingNum;
    }

    byte[] getID() {
        return id;
    }

    /** The raw body, exactly as long as it was set. */
    byte[] getRawBody() {
        // When the lengths match the stored array itself is returned, not a copy.
        if (body == null || body.length == bodyLength) {
            return body;
        }
        byte[] b = new byte[bodyLength];
        System.arraycopy(body, 0, b, 0, bodyLength);
        return b;
    }

    int getReplyPriority() {
        return replyPriority;
    }

    byte[] getReplyToAddress() {
        return replyTo;
    }

    int getReplyToAddressFormat() {
        return replyToFormat;
    }

    String getReplyToAddressString() {
        return replyToString;
    }

    SidebandData getSidebandData() {
        return sideband;
    }

    String getSubject() {
        return subject;
    }

    boolean hasBody() {
        // False for a zero length even when an array is set.
        return body != null && bodyLength > 0;
    }

    boolean hasSubject() {
        return subject != null;
    }

    /** A reply's destination ends with the tracking number of its request. */
    boolean hasTrackingNumber() {
        // The last 4 bytes hold the tracking number, so a shorter destination has none.
        return destination != null && destination.length >= 4;
    }

    void setBody(byte[] message, int length) {
        // The array is kept as given, not copied; changing it later changes the body.
        body = message;
        // A null message gives length 0 whatever length was passed.
        bodyLength = message == null ? 0 : length;
        changed();
    }

    void setDestinationAddress(byte[] d) {
        destination = d;
        changed();
    }

    void setGuarenteedTrackingNum(long n) {
        trackingNum = n;
        changed();
    }

    void setID(byte[] id) {
        this.id = id;
        changed();
    }

    void setReplyPriority(int priority) {
        replyPriority = priority;
        changed();
    }

    /**
     * Either value may be null; that field is then left out of the layout.
     */
    void setReplyTo(byte[] address, String replyToString) {
        replyTo = address;
        this.replyToString = replyToString;
        changed();
    }

    void setReplyToAddressFormat(int format) {
        replyToFormat = format;
        changed();
    }

    void setReplyToString(String s) {
        replyToString = s;
        changed();
    }

    void setSidebandData(SidebandData sb) {
        sideband = sb;
        changed();
    }

    void setSubject(String subject) {
        this.subject = subject;
        changed();
    }

    void setTxn(int tcn) {
        txn = tcn;
        changed();
    }
}
