package progress.message.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import progress.message.util.EAssertFailure;
import progress.message.zclient.ISHA;

/**
 * The SHA-1 message digest behind ISHA, loaded by class name. Strings are digested as their
 * UTF-8 bytes; digest() returns the 20-byte hash and starts a new one.
 */
public class SHA implements ISHA
{
  private MessageDigest md;

  public SHA()
  {
    try
    {
      // SHA-1 is a required algorithm on every Java platform, so this catch should never run. It
      // only turns the checked exception into an assertion failure.
      md = MessageDigest.getInstance("SHA-1");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new EAssertFailure(e.toString());
    }
  }

  public void add(String str)
  {
    try
    {
      // Every Java platform supports UTF-8, so the catch below only turns a checked exception into
      // an assertion failure.
      md.update(str.getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      throw new EAssertFailure(e.toString());
    }
  }

  public void add(byte[] bytes)
  {
    md.update(bytes);
  }

  public byte[] digest()
  {
    return md.digest();
  }
}
