/*
 * Holds and reads the secure form of an mgram body, whose fields follow the plain body's 5 bytes
 * on the wire. It converts to and from the plain form by copying into a new body.
 */
package progress.message.msg.v24;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.zclient.IMessageProtection;

/**
 * The body of a secure mgram: the plain part, then pad, security attribute, message key and MAC.
 */
final class SecureMgramBody extends MgramBody {

    SecureMgramBody(Mgram mgram, IMessageProtection mp) {
        super(mgram);
    }

    /**
     * After the plain part come a 4-byte pad, a 1-byte security attribute, and the key and MAC,
     * each after an unsigned 2-byte length, so each is at most 65535 bytes; readFully throws if
     * the stream ends early.
     */
    void read(InputStream in) throws IOException {
        super.read(in);
        DataInputStream din = new DataInputStream(in);
        messagePad = din.readInt();
        securityAttribute = din.readByte();
        key = new byte[din.readUnsignedShort()];
        din.readFully(key);
        mac = new byte[din.readUnsignedShort()];
        din.readFully(mac);
    }

    void write(OutputStream out) throws IOException {
        writeSecure(out, null);
    }

    /**
     * With a 16-byte key and a 20-byte MAC this is 5+4+1+2+16+2+20 = 50 bytes.
     */
    int length() {
        return 5 + 4 + 1 + 2 + getKeyLength() + 2 + getMacLength();
    }

    MgramBody toPlainBody() {
        return copyTo(new PlainMgramBody(mgram));
    }

    MgramBody toSecureBody(IMessageProtection mp) {
        return this;
    }
}
