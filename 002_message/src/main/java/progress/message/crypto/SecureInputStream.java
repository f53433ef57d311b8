package progress.message.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;

/**
 * Decrypts the encrypted payloads of the socket stream. After bytesExpected, the first read takes
 * that many encrypted bytes from the socket stream and decrypts them; the reads then give the
 * plain payload.
 */
public class SecureInputStream extends InputStream implements ISecureInputStream
{
  private DataInputStream in;
  private MessageProtection mp;
  private byte[] buffer;
  private byte[] key;
  private int expected;
  private byte[] plain;
  private int pos;

  public void initSecureInputStream(InputStream in, IMessageProtection mp, byte[] buffer)
  {
    this.in = new DataInputStream(in);
    this.mp = (MessageProtection) mp;
    this.buffer = buffer;
  }

  public void useDefaultKey()
  {
    key = mp.sessionKey;
  }

  public void setKey(byte[] key)
  {
    this.key = key;
  }

  public void bytesExpected(int count)
  {
    expected = count;
    plain = null;
  }

  public InputStream getInputStream()
  {
    return this;
  }

  /** False at the end of the payload. */
  private boolean fill() throws IOException
  {
    if (plain == null && expected > 0)
    {
      // The shared buffer is reused when the payload fits. A larger payload gets its own array;
      // for example, expected 5000 with a 4096-byte buffer allocates 5000 bytes.
      byte[] encrypted = expected <= buffer.length ? buffer : new byte[expected];
      in.readFully(encrypted, 0, expected);
      plain = mp.crypt(key, encrypted, 0, expected);
      pos = 0;
      // Clearing expected makes this a single decrypt. Once the plain bytes are used up, reads
      // return -1 until bytesExpected is called again.
      expected = 0;
    }
    return plain != null && pos < plain.length;
  }

  public int read() throws IOException
  {
    return fill() ? plain[pos++] & 0xff : -1;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    // A zero length returns 0 even at the end of the payload, as InputStream requires.
    if (len == 0)
      return 0;
    if (!fill())
      return -1;
    int n = Math.min(len, plain.length - pos);
    System.arraycopy(plain, pos, b, off, n);
    pos += n;
    return n;
  }
}
