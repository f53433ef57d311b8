/*
 * Reads and writes shorts, ints and longs at a caller's offset, most significant byte first; the
 * long methods split into two int accesses, high half first.
 */
package progress.message.util;

/**
 * Big-endian number access in byte arrays, in the byte order DataOutput writes.
 */
public class ArrayUtil
{
  public static short readShort(byte[] buf, int offset)
  {
    // Masking with 0xff stops sign extension, e.g. bytes 0xff, 0x01 give 0xff01, which is -255.
    return (short) (((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff));
  }

  public static int readInt(byte[] buf, int offset)
  {
    return ((buf[offset] & 0xff) << 24) |
      ((buf[offset + 1] & 0xff) << 16) |
      ((buf[offset + 2] & 0xff) << 8) |
      (buf[offset + 3] & 0xff);
  }

  public static long readLong(byte[] buf, int offset)
  {
    // The low int is masked to 32 bits so its sign cannot set the high half.
    return ((long) readInt(buf, offset) << 32) | (readInt(buf, offset + 4) & 0xffffffffL);
  }

  public static void writeShort(byte[] buf, int offset, short value)
  {
    buf[offset] = (byte) (value >>> 8);
    buf[offset + 1] = (byte) value;
  }

  public static void writeInt(byte[] buf, int offset, int value)
  {
    buf[offset] = (byte) (value >>> 24);
    buf[offset + 1] = (byte) (value >>> 16);
    buf[offset + 2] = (byte) (value >>> 8);
    buf[offset + 3] = (byte) value;
  }

  public static void writeLong(byte[] buf, int offset, long value)
  {
    writeInt(buf, offset, (int) (value >>> 32));
    writeInt(buf, offset + 4, (int) value);
  }
}
