package progress.message.crypto;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;

/**
 * Encrypts payloads onto the socket stream: what is written is gathered, and flush encrypts it
 * as one payload and writes the result to the socket stream.
 */
public class SecureOutputStream extends OutputStream implements ISecureOutputStream
{
  private OutputStream out;
  private MessageProtection mp;
  private byte[] buffer;
  private int count;
  private byte[] key;

  public void initSecureOutputStream(OutputStream out, IMessageProtection mp, byte[] buffer)
  {
    this.out = out;
    this.mp = (MessageProtection) mp;
    this.buffer = buffer;
  }

  public void useDefaultKey()
  {
    key = mp.sessionKey;
  }

  public OutputStream getOutputStream()
  {
    return this;
  }

  public void write(int b)
  {
    write(new byte[] {(byte) b}, 0, 1);
  }

  public void write(byte[] b, int off, int len)
  {
    if (count + len > buffer.length)
    {
      // The buffer grows to at least double its size. For example, a 1024-byte buffer holding 1000
      // bytes, with 100 more written, becomes 2048 bytes.
      byte[] larger = new byte[Math.max(count + len, 2 * buffer.length)];
      System.arraycopy(buffer, 0, larger, 0, count);
      buffer = larger;
    }
    System.arraycopy(b, off, buffer, count, len);
    count += len;
  }

  public void flush() throws IOException
  {
    // key stays null until useDefaultKey is called. Everything gathered since the previous flush
    // is encrypted as one payload.
    byte[] encrypted = mp.crypt(key, buffer, 0, count);
    count = 0;
    out.write(encrypted);
  }
}
