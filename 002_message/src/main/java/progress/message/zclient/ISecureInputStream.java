package progress.message.zclient;

import java.io.InputStream;

/**
 * Decrypts encrypted payloads read from the socket stream. The implementation is loaded by name.
 */
public interface ISecureInputStream {

    /**
     * in is the socket stream; mp decrypts what is read from it, with the key chosen below.
     */
    void initSecureInputStream(InputStream in, IMessageProtection mp, byte[] buffer);

    /** Decrypts the next payloads with the session key. */
    void useDefaultKey();

    /** Decrypts the next payloads with a message key. */
    void setKey(byte[] key);

    /** The number of encrypted bytes of the next payload, pad included. */
    void bytesExpected(int count);

    /** The stream that gives the decrypted bytes. */
    InputStream getInputStream();
}
