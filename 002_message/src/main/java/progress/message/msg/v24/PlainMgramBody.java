package progress.message.msg.v24;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.zclient.IMessageProtection;

/**
 * The body of an mgram without security: message length and content flags.
 */
final class PlainMgramBody extends MgramBody {

    PlainMgramBody(Mgram mgram) {
        super(mgram);
    }

    void write(OutputStream out) throws IOException {
        writePlain(out);
    }

    /**
     * Five bytes, the plain part that writePlain writes; SecureMgramBody's length counts the same
     * five before its own fields.
     */
    int length() {
        return 5;
    }

    MgramBody toPlainBody() {
        return this;
    }

    MgramBody toSecureBody(IMessageProtection mp) {
        return copyTo(new SecureMgramBody(mgram, mp));
    }
}
