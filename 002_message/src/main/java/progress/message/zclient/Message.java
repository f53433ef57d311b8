package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import progress.message.client.EGeneralException;
import progress.message.util.EAssertFailure;

/**
 * The typed body of a message, with its subject. Values are written and read as DataOutput and
 * DataInput do: numbers big-endian, strings as writeUTF (a two-byte length, then modified
 * UTF-8). An object is an int length followed by its Java serialized form. One position serves
 * both reading and writing: gotoByte moves it, and a write past the end makes the body longer.
 * The body bytes are what Envelope puts into the mgram.
 */
public class Message implements IMessage, DataInput, DataOutput, Cloneable
{
  private String subject;
  /** The body, or null when there is none; only the first count bytes are in use. */
  private byte[] body;
  private int count;
  /**
   * pos never exceeds count: gotoByte, reads and writes all keep it within.
   */
  private int pos;
  /** Set when a protected clone shares the body; the next write copies it first. */
  private boolean shared;

  public Message()
  {
  }

  public Message(String subject)
  {
    this.subject = subject;
  }

  public String getSubject()
  {
    return subject;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public boolean isSubjectSet()
  {
    return subject != null && subject.length() > 0;
  }

  /**
   * Replaces the body with the given bytes (null clears it) and rewinds to its start.
   */
  public void setBody(byte[] body)
  {
    this.body = body;
    // The array is taken as given, not copied, so writes within its length also change the
    // caller's array.
    count = (body == null) ? 0 : body.length;
    pos = 0;
    shared = false;
  }

  /**
   * The bytes of the body, or null when there is none.
   */
  public byte[] getBody() throws EGeneralException
  {
    // An exactly full array is returned as is and shares the body; otherwise a trimmed copy, e.g.
    // a 100-byte array holding 60 bytes gives a new 60-byte array.
    if (body == null || body.length == count)
      return body;
    byte[] b = new byte[count];
    System.arraycopy(body, 0, b, 0, count);
    return b;
  }

  public byte[] getRawBody()
  {
    return body;
  }

  public int getRawBodyLength()
  {
    return count;
  }

  /**
   * Body bytes plus subject characters.
   */
  public int length()
  {
    // Subject counts in chars, not encoded bytes: subject "a.b" and 10 body bytes give 13.
    return count + ((subject == null) ? 0 : subject.length());
  }

  /** Number of bytes in the body. */
  public int cap()
  {
    return count;
  }

  public int countUnread()
  {
    return count - pos;
  }

  public void gotoByte(int offset) throws IOException
  {
    // offset may equal count, the end, where a write appends.
    if (offset < 0 || offset > count)
      throw new EOFException("offset " + offset + " outside body of " + count + " bytes");
    pos = offset;
  }

  /**
   * A copy with its own body.
   */
  public Object clone()
  {
    Message m = copy();
    if (body != null)
    {
      // Only the used count bytes are copied, so the clone's array is exactly full.
      m.body = new byte[count];
      System.arraycopy(body, 0, m.body, 0, count);
    }
    m.shared = false;
    return m;
  }

  /**
   * A copy that shares the body until either side writes to it.
   */
  public Object protectedClone()
  {
    Message m = copy();
    // Both sides are marked, so whichever writes first copies the body and the other never sees
    // its change.
    if (body != null)
      m.shared = shared = true;
    return m;
  }

  private Message copy()
  {
    try
    {
      return (Message) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new EAssertFailure(e.toString(), e);
    }
  }

  //=========================== writing ===========================

  /** Makes room for n more bytes at pos, copying a shared body first. */
  private void ensure(int n)
  {
    int need = pos + n;
    // A shared body is copied even when it has room, so the other clone keeps the old bytes.
    if (body == null || shared || need > body.length)
    {
      // At least doubles, and a first write starts at 64: a 64-byte body needing 70 becomes 128,
      // needing 200 becomes 200.
      byte[] b = new byte[Math.max(need, (body == null) ? 64 : body.length * 2)];
      if (body != null)
        System.arraycopy(body, 0, b, 0, count);
      body = b;
      shared = false;
    }
  }

  public void write(int b)
  {
    ensure(1);
    body[pos++] = (byte) b;
    // Writing before the end overwrites; count grows only when a write passes it.
    if (pos > count)
      count = pos;
  }

  public void write(byte[] b)
  {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len)
  {
    ensure(len);
    System.arraycopy(b, off, body, pos, len);
    pos += len;
    if (pos > count)
      count = pos;
  }

  public void writeBoolean(boolean v)
  {
    write(v ? 1 : 0);
  }

  public void writeByte(int v)
  {
    write(v);
  }

  public void writeShort(int v)
  {
    // Big-endian, high byte first: 0x1234 writes 0x12 then 0x34; write keeps only the low 8 bits.
    write(v >>> 8);
    write(v);
  }

  public void writeChar(int v)
  {
    writeShort(v);
  }

  public void writeInt(int v)
  {
    writeShort(v >>> 16);
    writeShort(v);
  }

  public void writeLong(long v)
  {
    writeInt((int) (v >>> 32));
    writeInt((int) v);
  }

  public void writeFloat(float v)
  {
    writeInt(Float.floatToIntBits(v));
  }

  public void writeDouble(double v)
  {
    writeLong(Double.doubleToLongBits(v));
  }

  public void writeBytes(String s)
  {
    // Only the low byte of each char is kept, as DataOutput.writeBytes does.
    for (int i = 0; i < s.length(); i++)
      write(s.charAt(i));
  }

  public void writeChars(String s)
  {
    for (int i = 0; i < s.length(); i++)
      writeChar(s.charAt(i));
  }

  /**
   * Throws UTFDataFormatException when the encoded string is longer than 65535 bytes.
   */
  public void writeUTF(String s) throws IOException
  {
    // Encoded through DataOutputStream, so the two-byte length and modified UTF-8 are what readUTF
    // expects.
    ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() + 2);
    new DataOutputStream(out).writeUTF(s);
    write(out.toByteArray());
  }

  public void writeObject(Object o) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeObject(o);
    // Closed first so all serialized bytes reach out before its size is taken.
    oos.close();
    // The length prefix lets readObject bound the object's bytes and step over them exactly.
    writeInt(out.size());
    write(out.toByteArray());
  }

  //=========================== reading ===========================

  /** The next byte, or -1 at the end of the body. */
  public int read()
  {
    // Masked to 0..255 so a 0xFF byte is not mistaken for the -1 end marker.
    return (pos < count) ? (body[pos++] & 0xff) : -1;
  }

  /**
   * Reads up to len bytes; returns how many, or -1 at the end of the body.
   */
  public int read(byte[] b, int off, int len)
  {
    if (pos >= count)
      return -1;
    int n = Math.min(len, count - pos);
    System.arraycopy(body, pos, b, off, n);
    pos += n;
    return n;
  }

  public void readFully(byte[] b) throws IOException
  {
    readFully(b, 0, b.length);
  }

  public void readFully(byte[] b, int off, int len) throws IOException
  {
    // Checked before copying, so a short body throws with pos unchanged.
    if (len > count - pos)
      throw new EOFException();
    System.arraycopy(body, pos, b, off, len);
    pos += len;
  }

  public int skipBytes(int n)
  {
    // A negative n skips nothing, and no skip goes past the end.
    int k = Math.max(0, Math.min(n, count - pos));
    pos += k;
    return k;
  }

  public boolean readBoolean() throws IOException
  {
    return readUnsignedByte() != 0;
  }

  public byte readByte() throws IOException
  {
    return (byte) readUnsignedByte();
  }

  public int readUnsignedByte() throws IOException
  {
    int c = read();
    if (c < 0)
      throw new EOFException();
    return c;
  }

  public short readShort() throws IOException
  {
    return (short) readUnsignedShort();
  }

  public int readUnsignedShort() throws IOException
  {
    // Java evaluates operands left to right, so the high byte is read first.
    return (readUnsignedByte() << 8) | readUnsignedByte();
  }

  public char readChar() throws IOException
  {
    return (char) readUnsignedShort();
  }

  public int readInt() throws IOException
  {
    return (readUnsignedShort() << 16) | readUnsignedShort();
  }

  public long readLong() throws IOException
  {
    // The low int is masked; a negative one would otherwise set all high 32 bits.
    return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
  }

  public float readFloat() throws IOException
  {
    return Float.intBitsToFloat(readInt());
  }

  public double readDouble() throws IOException
  {
    return Double.longBitsToDouble(readLong());
  }

  /**
   * Bytes up to a line end taken as chars, or null at the end of the body.
   */
  public String readLine()
  {
    if (pos >= count)
      return null;
    StringBuffer line = new StringBuffer();
    // Each byte becomes one char, so multi-byte UTF-8 is not decoded; a last line without a line
    // end is returned as well.
    while (pos < count)
    {
      int c = body[pos++] & 0xff;
      if (c == '\n')
        break;
      if (c == '\r')
      {
        if (pos < count && body[pos] == '\n')
          pos++;
        break;
      }
      line.append((char) c);
    }
    return line.toString();
  }

  public String readUTF() throws IOException
  {
    // The static DataInputStream.readUTF reads through this object, so pos moves past the string.
    return DataInputStream.readUTF(this);
  }

  /**
   * Strings are kept with a two-byte length only, as readUTF reads them.
   */
  public String readShortUTF() throws IOException
  {
    return readUTF();
  }

  /**
   * Reads a string and converts it to a byte. If the conversion fails the position goes back to
   * the string, so it can be read again another way.
   */
  public byte readUTFToByte() throws IOException
  {
    int start = pos;
    String s = readUTF();
    try
    {
      // Bytes range -128..127, so "200" fails here and the position goes back.
      return Byte.parseByte(s);
    }
    catch (NumberFormatException e)
    {
      pos = start;
      throw e;
    }
  }

  public Object readObject() throws IOException, ClassNotFoundException
  {
    int len = readInt();
    // Checked so a bad length cannot read past count into leftover array bytes.
    if (len < 0 || len > count - pos)
      throw new EOFException("object of " + len + " bytes");
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body, pos, len));
    // pos moves past the object before it is deserialized, so a failure there still leaves the
    // position after it.
    pos += len;
    return in.readObject();
  }

  /**
   * Reads the object at the current position and stays there, so each call gives a new copy.
   */
  public Object readObjectRepeatedly() throws IOException, ClassNotFoundException
  {
    int start = pos;
    try
    {
      return readObject();
    }
    finally
    {
      // Restored even when reading throws.
      pos = start;
    }
  }
}
