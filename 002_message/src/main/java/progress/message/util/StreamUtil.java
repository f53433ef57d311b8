/*
 * Reads and writes fixed-width big-endian integers on raw byte streams, plus a read of a string
 * prefixed with a two-byte length, and a skip. Every read goes through readByte or a loop that
 * turns end of stream (-1) into EOFException, so a truncated stream never yields a partial value.
 * Writers emit the most significant byte first, the same order the readers expect.
 */
package progress.message.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil
{
  /**
   * Scratch space that skip reads into and discards; its contents are never used, and every call
   * shares it.
   */
  static byte[] skipBuffer = new byte[255];

  static public long read6ByteLong(InputStream stream) throws IOException
  {
    long b1,b2,b3,b4,b5,b6;
    b1 =  readByte(stream);
    b2 =  readByte(stream);
    b3 =  readByte(stream);
    b4 =  readByte(stream);
    b5 =  readByte(stream);
    b6 =  readByte(stream);

  // Masking with 0xff undoes the sign extension of each byte, e.g. bytes 01 00 00 00 00 00 give 1
  // << 40; the result ranges from 0 to 2^48 - 1.
  long ret = (b1 & 0xff) << 40 |
    (b2 & 0xff) << 32 |
    (b3 & 0xff) << 24 |
    (b4 & 0xff) << 16 |
    (b5 & 0xff) << 8  |
    (b6 & 0xff);

   return ret;
  }

  static public byte readByte(InputStream stream) throws IOException
  {
    int b = stream.read();
    if (b == -1)
    {
      throw new EOFException();
    }
    return (byte) b;
  }

  static public void readBytes(InputStream stream,byte[] data, int offset, int count) throws IOException
  {
    // Loops because a single read may return fewer bytes than asked for.
    for (int n = 0; n < count;)
    {
      int r = stream.read(data,offset+n,count-n);
      if (r == -1)
      {
        throw new EOFException();
      }
      n += r;
    }
  }

  static public int readInt(InputStream stream) throws IOException
  {
    // Java evaluates the operands left to right, so the first byte read becomes the top byte.
    return ((readByte(stream) & 0xff) << 24) |
      ((readByte(stream) & 0xff) << 16) |
      ((readByte(stream) & 0xff) << 8)  |
      ((readByte(stream) & 0xff));
  }

  static public long readLong(InputStream stream) throws IOException
  {
    long b1,b2,b3,b4,b5,b6,b7,b8;
    b1 =  readByte(stream);
    b2 =  readByte(stream);
    b3 =  readByte(stream);
    b4 =  readByte(stream);
    b5 =  readByte(stream);
    b6 =  readByte(stream);
    b7 =  readByte(stream);
    b8 =  readByte(stream);

    long ret = (b1 & 0xff) << 56 |
               (b2 & 0xff) << 48 |
               (b3 & 0xff) << 40 |
               (b4 & 0xff) << 32 |
               (b5 & 0xff) << 24 |
               (b6 & 0xff) << 16 |
               (b7 & 0xff) << 8  |
               (b8 & 0xff);

    return ret; 
  }

  static public short readShort(InputStream stream) throws IOException
  {
    byte b1 = readByte(stream);
    byte b2 = readByte(stream);

    // b1 is left unmasked, so the high byte's sign becomes the short's sign, e.g. FF FE gives -2.
    return (short) ((b1 << 8) | (b2 & 0xff));
  }

  static public byte[] readUTFString(InputStream stream) throws IOException
  {
    byte b1 = readByte(stream);
    byte b2 = readByte(stream);
    // The length is an unsigned 16-bit value from 0 to 65535; bytes 00 03 produce a 5-byte buffer.
    int count = b1 & 0xff;
    count = count << 8;
    count = count | (b2 & 0xff);
    
    // The buffer keeps the two length bytes ahead of the body, so the result is in the
    // length-prefixed form that DataInput.readUTF reads.
    byte[] buff = new byte[count + 2];
    buff[0] = b1;
    buff[1] = b2;
    
    readBytes(stream,buff,2,count);

    return buff;
  }
  
  static public void skip(InputStream stream, int count) throws IOException
  {
    // A count of zero or less reads nothing.
    if (count>0)
    {
      for (int n = 0; n < count;)
      {
        int r = 0;
        // Each read asks for at most 255 bytes, the size of the scratch buffer, e.g. a count of
        // 600 takes reads of at most 255, 255 and 90.
        if (count - n > skipBuffer.length)
        {
          r = stream.read(skipBuffer,0,skipBuffer.length);
        }
        else
        {
          r += stream.read(skipBuffer,0,count-n);
        }
        if (r == -1)
        {
          throw new EOFException();
        }
        n += r;
      }
    }
  }

  static public void write6ByteLong(long data, OutputStream stream) throws IOException
  {
    // Only the low 48 bits are written; any higher bits of data are dropped.
    stream.write((byte)(data >>> 40));
    stream.write((byte)(data >>> 32));
    stream.write((byte)(data >>> 24));
    stream.write((byte)(data >>> 16));
    stream.write((byte)(data >>> 8));
    stream.write((byte)(data));
  }

  static public void writeInt(int data, OutputStream stream) throws IOException
  {
    stream.write((byte)(data >>> 24));
    stream.write((byte)(data >>> 16));
    stream.write((byte)(data >>> 8));
    stream.write((byte)data);
  }

  static public void writeLong(long data, OutputStream stream) throws IOException
  {
    stream.write((byte)(data >>> 56));
    stream.write((byte)(data >>> 48));
    stream.write((byte)(data >>> 40));
    stream.write((byte)(data >>> 32));
    stream.write((byte)(data >>> 24));
    stream.write((byte)(data >>> 16));
    stream.write((byte)(data >>> 8));
    stream.write((byte)data);
  }

  static public void writeShort(short data, OutputStream stream) throws IOException
  {
    stream.write((byte)(data >>> 8));
    stream.write((byte)data);
  }

  
}
