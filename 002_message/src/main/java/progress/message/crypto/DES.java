package progress.message.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import progress.message.util.EAssertFailure;
import progress.message.zclient.IDES;

/**
 * DES behind IDES, loaded by class name: ECB blocks without padding, so the length given to
 * doFinal is a multiple of the eight-byte block and the output is as long as the input.
 */
public class DES implements IDES
{
  private Cipher cipher;

  /**
   * Any mode other than ENCRYPT sets up decryption.
   */
  public void init(int mode, byte[] key)
  {
    try
    {
      // With ECB and NoPadding, a len that is not a multiple of 8 makes doFinal throw, which turns
      // into EAssertFailure.
      cipher = Cipher.getInstance("DES/ECB/NoPadding");
      // Only the first KEY_LENGTH bytes of key are used; a shorter array throws
      // IllegalArgumentException.
      cipher.init(mode == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                  new SecretKeySpec(key, 0, KEY_LENGTH, "DES"));
    }
    catch (GeneralSecurityException e)
    {
      throw new EAssertFailure(e);
    }
  }

  public void doFinal(byte[] msgPadded, int offset, int len, byte[] msgOut, int offsetEnc)
  {
    try
    {
      // decryptWithSessionKey passes the same array and offset for input and output.
      cipher.doFinal(msgPadded, offset, len, msgOut, offsetEnc);
    }
    catch (GeneralSecurityException e)
    {
      throw new EAssertFailure(e);
    }
  }
}
