package progress.message.msg.v24;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.IMessageProtection;

/**
 * The body of an mgram, between header and payload, big-endian:
 * <pre>
 * int    message length: the payload bytes that follow the body
 * byte   content flags: the optional payload fields present (see MgramPayload)
 * secure body only:
 * int    pad bytes that encryption adds to the payload
 * byte   security attribute
 * short  key length, key    (the message key, encrypted with the session key)
 * short  MAC length, MAC
 * </pre>
 * The length and the flags are taken from the payload whenever the body is written.
 */
abstract class MgramBody implements Cloneable {

    /** The mgram this body belongs to. */
    Mgram mgram;

    int messageLength;
    int contentFlags;
    int messagePad;
    byte securityAttribute;
    byte[] key;
    byte[] mac;

    MgramBody(Mgram mgram) {
        this.mgram = mgram;
    }

    /** Writes the body as its kind lays it out. */
    abstract void write(OutputStream out) throws IOException;

    abstract int length();

    abstract MgramBody toPlainBody();

    abstract MgramBody toSecureBody(IMessageProtection mp);

    /** Reads the message length and the content flags. */
    void read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        messageLength = din.readInt();
        // Read unsigned, so flags up to 0xff stay positive ints.
        contentFlags = din.readUnsignedByte();
    }

    /** Copies length, flags and security attribute into another kind of body. */
    MgramBody copyTo(MgramBody b) {
        // Key, MAC and pad are not copied; only length, flags and attribute move.
        b.messageLength = messageLength;
        b.contentFlags = contentFlags;
        b.securityAttribute = securityAttribute;
        return b;
    }

    /** A full clone, with its own key and MAC, belonging to m. */
    MgramBody clone(Mgram m) throws CloneNotSupportedException {
        MgramBody b = shallowClone(m);
        if (key != null) {
            b.key = key.clone();
        }
        if (mac != null) {
            b.mac = mac.clone();
        }
        return b;
    }

    /** A clone sharing key and MAC, belonging to m. */
    MgramBody shallowClone(Mgram m) throws CloneNotSupportedException {
        // super.clone copies the references, so key and MAC arrays stay shared until clone
        // replaces them; mgram is reset so the clone syncs from m.
        MgramBody b = (MgramBody) super.clone();
        b.mgram = m;
        return b;
    }

    byte[] getKey() {
        return key;
    }

    int getKeyLength() {
        return key == null ? 0 : key.length;
    }

    byte[] getMac() {
        return mac;
    }

    int getMacLength() {
        return mac == null ? 0 : mac.length;
    }

    int getContentFlags() {
        return contentFlags;
    }

    int getMessageLength() {
        return messageLength;
    }

    int getMessagePad() {
        return messagePad;
    }

    byte getSecurityAttribute() {
        return securityAttribute;
    }

    void setMac(byte[] mac) {
        this.mac = mac;
    }

    void setMessagePad(int pad) {
        messagePad = pad;
    }

    void setSecurityAttribute(byte attribute) {
        securityAttribute = attribute;
    }

    /** Takes the message length and the content flags from the payload. */
    void sync() {
        messageLength = mgram.getPayloadLength();
        // Only the low byte of the layout goes into the body; the bits from 0x100 up come from
        // header flags. Example: DEST, SUBJECT and TRACKING give layout 0x209 and content flags
        // 0x09.
        contentFlags = MgramPayload.layout(mgram) & MgramPayload.CONTENT_FLAGS;
    }

    byte[] toByteArray() {
        // length() only sizes the first buffer; the result is as long as write makes it.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(length());
        try {
            write(bout);
        } catch (IOException e) {
            // Writing to memory does not fail, so an IOException here is treated as a broken
            // assertion.
            throw new EAssertFailure(e);
        }
        return bout.toByteArray();
    }

    /** Writes the message length and the content flags. */
    void writePlain(OutputStream out) throws IOException {
        // Synced first, so the length and flags written match the payload as it is now, even after
        // fields changed.
        sync();
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeInt(messageLength);
        dout.writeByte(contentFlags);
    }

    /** Writes the plain part, then pad, security attribute, key and MAC. */
    void writeSecure(OutputStream out, IMessageProtection mp) throws IOException {
        // The order must follow the class comment: plain part, pad, attribute, key, MAC.
        writePlain(out);
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeInt(messagePad);
        dout.writeByte(securityAttribute);
        // Without a key a length of 0 and no bytes are written; the MAC is handled the same way.
        dout.writeShort(getKeyLength());
        if (key != null) {
            dout.write(key);
        }
        dout.writeShort(getMacLength());
        if (mac != null) {
            dout.write(mac);
        }
    }
}
