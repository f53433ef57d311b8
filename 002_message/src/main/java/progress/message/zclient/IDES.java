/*
 * Block cipher contract with 8-byte keys and blocks; init takes ENCRYPT or DECRYPT mode and a key.
 */
package progress.message.zclient;

public interface IDES  {
    int ENCRYPT = 1;
    int DECRYPT = 2;
    int KEY_SIZE = 8;
    int BLOCK_LENGTH = 8;
    int KEY_LENGTH = 8;
    void init(int mode, byte[] key);
    void doFinal(byte[] msgPadded, int offset, int len, byte[] msgOut, int offsetEnc);
}// IDES
