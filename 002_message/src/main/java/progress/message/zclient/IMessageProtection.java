package progress.message.zclient;

/**
 * Encryption and MAC of mgrams once QOP security is on. The implementation is loaded by name.
 */
public interface IMessageProtection {

    /** Sets up the cipher; mode 1 encrypts, mode 2 decrypts. */
    void init(int mode, byte[] key);

    /**
     * Derives a session key of keyBits bits from the master secret.
     */
    byte[] generateSessionKey(byte[] masterSecret, int keyBits);

    byte[] generateDigestKey(byte[] masterSecret);

    /** Decrypts len bytes of buf at offset, in place, with the session key. */
    void decryptWithSessionKey(byte[] buf, int offset, int len);

    int getHashSize();

    /** The length that len bytes take once padded for encryption. */
    int getOutputSize(int len);

    /** Computes the MAC of the regions of data into hash. */
    void mac(byte[] key, int keyOffset, int keyLen, MacInfoLinkedList data, byte[] hash, int hashOffset, int hashLen);

    /**
     * True if hash matches the MAC of data's regions, taken in list order.
     */
    boolean verifyMac(byte[] key, int keyOffset, int keyLen, MacInfoLinkedList data, byte[] hash, int hashOffset, int hashLen);

    /**
     * The same check over one contiguous region of data.
     */
    boolean verifyMac(byte[] key, int keyOffset, int keyLen, byte[] data, int dataOffset, int dataLen, byte[] hash, int hashOffset, int hashLen);
}
