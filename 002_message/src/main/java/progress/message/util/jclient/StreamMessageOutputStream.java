/*
 * Writes stream message fields to a DataOutput, each as a one-byte type code followed by the value
 * in DataOutput's encoding, the layout StreamMessageInputStream reads back. writeObject picks the
 * typed writer from the object's runtime class, so every path ends in one of the typed write
 * methods.
 */
package progress.message.util.jclient;

import java.io.DataOutput;
import java.io.IOException;

import javax.jms.MessageFormatException;

// Helper class for stream messages.
// It encapsulates writting of type information
// on top of available stream of the message implementation
public class StreamMessageOutputStream
{
  /**
   * Must match the codes in StreamMessageInputStream.
   */
  static final int TYPE_BOOLEAN = 0;
  static final int TYPE_BYTE    = 1;
  static final int TYPE_SHORT   = 2;
  static final int TYPE_CHAR    = 3;
  static final int TYPE_INT     = 4;
  static final int TYPE_LONG    = 5;
  static final int TYPE_FLOAT   = 6;
  static final int TYPE_DOUBLE  = 7;
  static final int TYPE_STRING  = 8;
  static final int TYPE_BYTES   = 9;
  static final int TYPE_NULL    = 10;

  private DataOutput output = null;
  
  public StreamMessageOutputStream(DataOutput output)
    { this.output = output; }
  
  public void writeBoolean(boolean bool) throws IOException
  {
    this.output.writeByte(TYPE_BOOLEAN);
    this.output.writeBoolean(bool);
  }
  
  public void writeByte(byte b) throws IOException
  {
    this.output.writeByte(TYPE_BYTE);
    this.output.writeByte(b);
  }
  
  /**
   * The code is followed by a four-byte length and then the bytes, so the reader knows where the
   * array ends.
   */
  public void writeBytes(byte bytes[]) throws IOException 
  {
    this.output.writeByte(TYPE_BYTES);
    this.output.writeInt(bytes.length);
    this.output.write(bytes);
  }

  /**
   * Only value[offset] through value[offset + length - 1] is written, and the prefix is length,
   * not value.length.
   */
  public void writeBytes(byte[] value, int offset, int length)
    throws IOException
  {
    this.output.writeByte(TYPE_BYTES);
    this.output.writeInt(length);
    this.output.write(value, offset, length);
  }
  
  public void writeChar(char c) throws IOException
  {
    this.output.writeByte(TYPE_CHAR);
    this.output.writeChar(c);
  }
  
  public void writeDouble(double d) throws IOException
  {
    this.output.writeByte(TYPE_DOUBLE);
    this.output.writeDouble(d);
  }
  
  public void writeFloat(float f) throws IOException
  {
    this.output.writeByte(TYPE_FLOAT);
    this.output.writeFloat(f);
  }
  
  public void writeInt(int i) throws IOException
  {
    this.output.writeByte(TYPE_INT);
    this.output.writeInt(i);
  }
  
  public void writeLong(long l) throws IOException
  {
    this.output.writeByte(TYPE_LONG);
    this.output.writeLong(l);
  }
  
  /**
   * A null field is just its type code, with no value bytes.
   */
  public void writeNull() throws IOException
    { this.output.writeByte(TYPE_NULL); }
  
  /**
   * byte[] is matched alongside the boxed primitives and null becomes a null field; any other
   * class, such as a Date, throws MessageFormatException before anything is written.
   */
  public void writeObject(Object obj)
    throws IOException, MessageFormatException
  {
    if (obj instanceof Boolean) 
      writeBoolean(((Boolean)obj).booleanValue());
    else if (obj instanceof Byte)
      writeByte(((Byte)obj).byteValue());
    else if (obj instanceof byte[])
      writeBytes((byte[])obj);
    else if (obj instanceof Character)
      writeChar(((Character)obj).charValue());
    else if (obj instanceof Double)
      writeDouble(((Double)obj).doubleValue());
    else if (obj instanceof Float)
      writeFloat(((Float)obj).floatValue());
    else if (obj instanceof Integer)
      writeInt(((Integer)obj).intValue());
    else if (obj instanceof Long)
      writeLong(((Long)obj).longValue());
    else if (obj instanceof Short)
      writeShort(((Short)obj).shortValue());
    else if (obj instanceof String)
      writeString((String)obj);
    else if (obj == null)
      writeNull();
    else
      throw new MessageFormatException("");
  }
  
  public void writeShort(short s) throws IOException
  {
    this.output.writeByte(TYPE_SHORT);
    this.output.writeShort(s);
  }
  
  /**
   * writeUTF uses modified UTF-8 behind a two-byte length, so a string encoding to more than 65535
   * bytes throws UTFDataFormatException after the type code has been written.
   */
  public void writeString(String str) throws IOException
  {
    this.output.writeByte(TYPE_STRING);
    this.output.writeUTF(str);
  }
}
