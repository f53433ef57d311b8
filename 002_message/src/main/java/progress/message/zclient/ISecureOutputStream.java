package progress.message.zclient;

import java.io.OutputStream;

/**
 * Encrypts payloads written to the socket stream. The implementation is loaded by name.
 */
public interface ISecureOutputStream {

    /**
     * out is the socket stream; mp encrypts what is written through it.
     */
    void initSecureOutputStream(OutputStream out, IMessageProtection mp, byte[] buffer);

    /** Encrypts the next payloads with the session key. */
    void useDefaultKey();

    /** The stream that encrypts what is written to it. */
    OutputStream getOutputStream();
}
