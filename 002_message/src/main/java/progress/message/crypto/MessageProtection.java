package progress.message.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import progress.message.client.EIntegrityCompromised;
import progress.message.util.EAssertFailure;
import progress.message.zclient.IDES;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.MacInfoLinkedList;
import progress.message.zclient.ProgressSecureRandom;

/**
 * Message protection once QOP security is on, loaded by class name. Both keys come from the
 * handshake's master secret through SHA-1: the session key is a DES key holding keyBits secret
 * bits, the digest key the 20-byte hash. MACs are HMAC-SHA1. A payload is encrypted with DES in
 * CBC mode with PKCS5 padding, behind a fresh eight-byte IV that goes first on the wire.
 */
public class MessageProtection implements IMessageProtection
{
  private static final int HASH_SIZE = 20;

  private int mode;

  /** The key that the secure streams use by default. */
  byte[] sessionKey;

  /**
   * mode decides the direction of crypt; key becomes the session key that decryptWithSessionKey
   * uses.
   */
  public void init(int mode, byte[] key)
  {
    this.mode = mode;
    sessionKey = key;
  }

  /**
   * Keeps the low keyBits of 56 hashed bits and spreads them, seven to a byte, over the eight
   * bytes of a DES key (whose low bits are parity).
   */
  public byte[] generateSessionKey(byte[] masterSecret, int keyBits)
  {
    // Label 1 here and 2 for the digest key make the two keys differ even though they come from
    // one master secret.
    byte[] hash = derive(masterSecret, 1);
    long secret = 0;
    // Packs the first seven hash bytes, big-endian, into a 56-bit value.
    for (int i = 0; i < 7; i++)
      secret = (secret << 8) | (hash[i] & 0xff);
    // Keeps only the low keyBits; for example, keyBits 40 clears the top 16 bits, and 56 or more
    // keeps all of them.
    if (keyBits < 56)
      secret &= (1L << keyBits) - 1;

    byte[] key = new byte[IDES.KEY_LENGTH];
    for (int i = 0; i < key.length; i++)
      key[i] = (byte) (((secret >>> (7 * (7 - i))) & 0x7f) << 1);
    return key;
  }

  public byte[] generateDigestKey(byte[] masterSecret)
  {
    return derive(masterSecret, 2);
  }

  private static byte[] derive(byte[] masterSecret, int label)
  {
    SHA sha = new SHA();
    // The label byte goes in before the secret; changing the order changes both keys.
    sha.add(new byte[] {(byte) label});
    sha.add(masterSecret);
    return sha.digest();
  }

  /** The length must be a multiple of the DES block, as message keys are. */
  public void decryptWithSessionKey(byte[] buf, int offset, int len)
  {
    DES des = new DES();
    des.init(IDES.DECRYPT, sessionKey);
    des.doFinal(buf, offset, len, buf, offset);
  }

  public int getHashSize()
  {
    return HASH_SIZE;
  }

  /** The IV, then the payload padded to the next whole block. */
  public int getOutputSize(int len)
  {
    // For example, len 13 gives 8 + 16 = 24 and len 16 gives 8 + 24 = 32, because PKCS5 adds a
    // full block when len is already whole blocks.
    return IDES.BLOCK_LENGTH + (len / IDES.BLOCK_LENGTH + 1) * IDES.BLOCK_LENGTH;
  }

  /**
   * Encrypts (mode 1) or decrypts (mode 2) one payload with key. A payload that does not decrypt
   * was changed on the way.
   */
  byte[] crypt(byte[] key, byte[] data, int offset, int len)
  {
    try
    {
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeySpec spec = new SecretKeySpec(key, 0, IDES.KEY_LENGTH, "DES");
      // mode from init, not the key, decides the direction; any mode other than ENCRYPT decrypts.
      if (mode == IDES.ENCRYPT)
      {
        byte[] out = new byte[getOutputSize(len)];
        byte[] iv = new byte[IDES.BLOCK_LENGTH];
        // A fresh random IV for each payload makes equal payloads encrypt differently.
        ProgressSecureRandom.theSecureRandom().nextBytes(iv);
        System.arraycopy(iv, 0, out, 0, iv.length);
        cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
        cipher.doFinal(data, offset, len, out, iv.length);
        return out;
      }
      // The first eight bytes are the IV, and len counts them, matching what getOutputSize
      // produces.
      cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(data, offset, IDES.BLOCK_LENGTH));
      return cipher.doFinal(data, offset + IDES.BLOCK_LENGTH, len - IDES.BLOCK_LENGTH);
    }
    catch (BadPaddingException e)
    {
      // Bad padding after decryption means a changed payload or a wrong key; it surfaces as the
      // unchecked EIntegrityCompromised.
      throw new EIntegrityCompromised();
    }
    catch (GeneralSecurityException e)
    {
      // A ciphertext that is not whole blocks ends up here as EAssertFailure, not as
      // EIntegrityCompromised.
      throw new EAssertFailure(e);
    }
  }

  public void mac(byte[] key, int keyOffset, int keyLen, MacInfoLinkedList data, byte[] hash, int hashOffset, int hashLen)
  {
    byte[] h = hmac(key, keyOffset, keyLen, data);
    // Copies at most 20 bytes; a smaller hashLen truncates the MAC, and a truncated MAC never
    // passes verifyMac.
    System.arraycopy(h, 0, hash, hashOffset, Math.min(hashLen, h.length));
  }

  /** Only a whole MAC made with a key verifies. */
  public boolean verifyMac(byte[] key, int keyOffset, int keyLen, MacInfoLinkedList data, byte[] hash, int hashOffset, int hashLen)
  {
    // SecretKeySpec would throw on an empty key, and a MAC length other than 20 is rejected
    // instead of being compared.
    if (keyLen == 0 || hashLen != HASH_SIZE)
      return false;
    byte[] expected = new byte[hashLen];
    System.arraycopy(hash, hashOffset, expected, 0, hashLen);
    // MessageDigest.isEqual does not stop at the first byte that differs.
    return MessageDigest.isEqual(hmac(key, keyOffset, keyLen, data), expected);
  }

  public boolean verifyMac(byte[] key, int keyOffset, int keyLen, byte[] data, int dataOffset, int dataLen, byte[] hash, int hashOffset, int hashLen)
  {
    // Wraps the one slice as a single-node list whose next is null.
    return verifyMac(key, keyOffset, keyLen, new MacInfoLinkedList(data, dataOffset, dataLen, null),
                     hash, hashOffset, hashLen);
  }

  private static byte[] hmac(byte[] key, int keyOffset, int keyLen, MacInfoLinkedList data)
  {
    try
    {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key, keyOffset, keyLen, "HmacSHA1"));
      // Feeds the nodes in list order, so changing the order changes the MAC.
      for (MacInfoLinkedList d = data; d != null; d = d.next)
        mac.update(d.data, d.offset, d.length);
      return mac.doFinal();
    }
    catch (GeneralSecurityException e)
    {
      throw new EAssertFailure(e);
    }
  }
}
