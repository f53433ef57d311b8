/*
 * Decodes the fields of a stream message body from a DataInput, where each field is a one-byte
 * type code followed by its value, and converts the field to whatever type the caller asks for.
 * The type code is read lazily into currentType and cleared only once a read accepts it, so a read
 * that rejects the field's type throws MessageFormatException and leaves the code pending for
 * another typed read. readBytes spans several calls: inBytesMode, bytesLength and bytesRead carry
 * one byte[] field across them, and while that mode is on every other read is refused. The codes
 * match those written by StreamMessageOutputStream.
 */
package progress.message.util.jclient;

import java.io.DataInput;
import java.io.IOException;

import javax.jms.MessageFormatException;

import progress.message.zclient.Message;

// Helper class for stream messages.
// Two main taks:
// 1. Read from the stream objects 
//    in the format accessible from readXXX() methods
// 2. Invoke correct JMS exception if necessary.
//
// @Depends It relies on the order in which the actual message stream
//              of the message implementation processes the type information.
//              
//              If the type is found, then the type information is discarded.
//              Otherwise it is kept.
public class StreamMessageInputStream
{
  /**
   * Type codes that precede each field's value; they must keep the same numbers as in
   * StreamMessageOutputStream, since the two classes write and read the same stream.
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

  /**
   * -1 means no type code is pending; otherwise it holds the code of the next field, already taken
   * from input but not yet accepted by a read.
   */
  private int            currentType = -1;
  private DataInput input = null;
  /**
   * Set while one byte[] field is being handed out over several readBytes calls; bytesLength is
   * that field's declared length (-1 when none) and bytesRead counts the bytes returned so far.
   */
  private boolean        inBytesMode = false;
  private int            bytesLength = -1;
  private int            bytesRead   = 0;
  
  public StreamMessageInputStream(DataInput input)
  {
    this.input = input;
  }
  
  /**
   * Leaves bytes mode only; currentType is not touched here.
   */
  private void resetBytesState()
  {
    inBytesMode = false;
    bytesLength = -1;
    bytesRead = 0;
  }

  private void clearCurrentType()
    { currentType = -1; }

  // Reads a byte[] of the given length, growing the buffer as data arrives.
  private byte[] readByteArray(int len) throws IOException
  {
    if (len < 0)
      throw new IOException("Invalid byte array length found in stream");
    // Starts with at most 8192 bytes and doubles as data arrives, so memory follows the bytes
    // actually read rather than the declared length; with len 20000 the buffer goes 8192, then
    // 16384, then exactly 20000.
    byte[] buf = new byte[Math.min(len, 8192)];
    int filled = 0;
    while (filled < len)
    {
      if (filled == buf.length)
      {
        // When doubling would pass len, jump straight to len so the returned array has exactly len
        // bytes and needs no trimming.
        int newLen = (buf.length > len - buf.length) ? len : buf.length * 2;
        byte[] larger = new byte[newLen];
        System.arraycopy(buf, 0, larger, 0, filled);
        buf = larger;
      }
      // Reads up to the end of the current buffer or the end of the field, whichever comes first;
      // readFully throws EOFException if the stream ends early.
      int n = Math.min(len - filled, buf.length - filled);
      input.readFully(buf, filled, n);
      filled += n;
    }
    return buf;
  }
  
  // Read type code if it wasn't already read.
  private int readTypeCode() throws IOException
  {
    if (currentType == -1)
    {
      currentType = this.input.readByte();
    }
    return currentType;
  }
   
  
  /**
   * Accepts a boolean field, a string parsed by Boolean rules (only "true", in any case, gives
   * true), or a null field.
   */
  public boolean readBoolean() throws IOException, MessageFormatException
  {
    // Partway through a byte[] field no other type can be read.
    if (inBytesMode)
      throw new MessageFormatException("");
      
    if (currentType == -1)
    {
      currentType = this.input.readByte();
    }
    
    boolean result = false;
    switch(currentType)
    {
      case TYPE_BOOLEAN:
      {
        // The code is cleared before the value is read, so an accepted field consumes its code and
        // its value together.
        clearCurrentType();
        result = input.readBoolean();
        break;
      }
      case TYPE_STRING:
      {
        clearCurrentType();
        result = new Boolean(input.readUTF()).booleanValue();
        break;
      }
      case TYPE_NULL:
      {
        // A null value reads as false, like Boolean.valueOf(null).
        clearCurrentType();
        break;
      }
      default:
        throw new MessageFormatException("");
    }
    return result;
  }
  
  public byte readByte() throws IOException, MessageFormatException
  {
    if (inBytesMode) throw new MessageFormatException("");
    
    if (currentType == -1)
    {
      currentType = this.input.readByte();
    }
    
    byte result = 0;
    switch(currentType)
    {
      case TYPE_BYTE: 
      {
        clearCurrentType();
	result = input.readByte();
	break;
      }
      case TYPE_STRING:
      {
        // String-to-byte conversion is handed to readUTFToByte, which needs the input to be a
        // progress.message.zclient.Message; the cast throws ClassCastException otherwise.
        result = ((Message)input).readUTFToByte();
	// Cleared only after the conversion returns, so if it throws the type code stays pending.
	clearCurrentType();
	break;
      }
      default:
        throw new MessageFormatException("");
    }
    return result;
  }
  
  /**
   * Returns the count copied into values, or -1 once the field is used up or is null. With an
   * 8-byte field and values of length 4, the first call returns 4, the second 4 with bytesRead 8,
   * and the third sees bytesLength == bytesRead and returns -1.
   */
  public int readBytes(byte values[]) throws IOException, MessageFormatException 
  {
    if (bytesLength == bytesRead && bytesLength != -1)
    {
      // The remaining bytes were read in the last call.
      // Return -1 to indicate the last call and reset the state.
      resetBytesState();
      return -1;
    }
    
    if (!inBytesMode) 
    {
      // First call for each increment of bytes in the current byte[].
      
      inBytesMode = true;
      
      if (currentType == -1)
      {
        currentType = this.input.readByte();
      }
      
      switch(currentType)
      {
	case TYPE_BYTES: 
	{
	  clearCurrentType();
	  // A four-byte length follows the type code of a byte[] field.
	  bytesLength = this.input.readInt();
	  if (bytesLength < 0)
	  {
	    resetBytesState();
	    throw new IOException("Invalid byte array length found in stream");
	  }
	  
	  // The first chunk is the smaller of values.length and the field length.
	  int bytesToRead = values.length > bytesLength ? bytesLength : values.length;
          // A 3-byte field read into values of length 4 returns 3 and leaves bytes mode here, so
          // the next call starts on the next field.
          if (bytesToRead < values.length)
          {
            // The rest of the byte[] fits into values, so leave bytes mode.
	    resetBytesState();
          }
          
	  input.readFully(values, 0, bytesToRead);
	  // When bytes mode was left above, bytesLength is already -1, so this count is not checked by
	  // the next call.
	  bytesRead = bytesToRead;
  
	  return bytesRead;
	}
	case TYPE_NULL:
	{
	  clearCurrentType();
	  // A null field returns -1 and leaves bytes mode, as for the end of a byte[].
	  resetBytesState();
	  return -1;
	}
	default:
          // The type code stays pending, so the proper typed read can still take this field.
          resetBytesState();
          throw new MessageFormatException("");
      }	   
    }
    else
    {
      // Second or more call to read for each increment of bytes in the current byte[].
      int bytesToRead = (values.length > (bytesLength - bytesRead)) ? (bytesLength - bytesRead) : values.length;
	
      if (bytesToRead < values.length)
      {
        // The rest of the byte[] fits into values, so leave bytes mode.
	resetBytesState();
      }
      
      // With a 10-byte field and values of length 4, calls return 4, 4, then 2; the last copy is
      // shorter than values, so the mode was left and bytesRead ends at 2 beside a bytesLength of
      // -1.
      input.readFully(values, 0, bytesToRead);
      bytesRead += bytesToRead;
  
      return bytesToRead;
    }
  }
      
  public char readChar() throws IOException, MessageFormatException
  {
    if (inBytesMode) throw new MessageFormatException("");
        
    if (currentType == -1)
    {
      currentType = this.input.readByte();
    }
    
    char result = 0;
    switch(currentType)
    {
      case TYPE_CHAR:
      {
        clearCurrentType();
	result = input.readChar();
	break;
      }
      case TYPE_NULL:
        // A null field cannot become a primitive char, so this throws NullPointerException with
        // the null code still pending.
        throw new NullPointerException(); 
      default:
        throw new MessageFormatException("");
    }
    return result;
  }
  
  public double readDouble() throws IOException, MessageFormatException
  {
    if (inBytesMode) throw new MessageFormatException("");

    if (currentType == -1)
    {
      currentType = this.input.readByte();
    }

    double result = 0;
    switch(currentType)
    {
      case TYPE_DOUBLE:
      {
        clearCurrentType();
	result = input.readDouble();
	break;
      }	
      case TYPE_FLOAT:
      {
        clearCurrentType();
	// A float field is widened to double.
	result = new Float(input.readFloat()).doubleValue();
	break;
      }	
      case TYPE_STRING:
      {
        clearCurrentType();
        // Strings go through the Double constructor; unparseable text throws
        // NumberFormatException, and since the code was cleared first, that field is consumed.
        result = new Double(input.readUTF()).doubleValue();
	break;
      }
      default:
        throw new MessageFormatException("");
    }
    return result;
      
  }
  
  public float readFloat() throws IOException, MessageFormatException
  {
    if (inBytesMode) throw new MessageFormatException("");

    if (currentType == -1)
    {
      currentType = this.input.readByte();
    }

    float result = 0;
    switch(currentType)
    {
      case TYPE_FLOAT:
      {
        clearCurrentType();
	result = input.readFloat();
	break;
      }
      case TYPE_STRING:
      {
        clearCurrentType();
        result = new Float(input.readUTF()).floatValue();
        break;
      }
      default:
        throw new MessageFormatException("");
    }
    return result;
  }
  
  public int readInt() throws IOException, MessageFormatException
  {
    if (inBytesMode) throw new MessageFormatException("");

    if (currentType == -1)
    {
      currentType = this.input.readByte();
    }

    int result = 0;
    // Accepts int, short and byte fields, sign-extended to int; long, float and double fields are
    // rejected.
    switch(currentType)
    {
      case TYPE_INT:
      {
        clearCurrentType();
	result = input.readInt();
	break;
      }
      case TYPE_SHORT:
      {
        clearCurrentType();
	result = input.readShort();
	break;
      }
      case TYPE_BYTE:
      {
        clearCurrentType();
	result = input.readByte();
	break;
      }
      case TYPE_STRING:
      {
        clearCurrentType();
	result = new Integer(input.readUTF()).intValue();
        break;
      }
      default:
        throw new MessageFormatException("");
    }
    return result;
  }

  public long readLong() throws IOException, MessageFormatException
  {
    if (inBytesMode) throw new MessageFormatException("");

    if (currentType == -1)
    {
      currentType = this.input.readByte();
    }

    long result = 0;
    // Accepts every integral width up to long, each sign-extended.
    switch(currentType)
    {
      case TYPE_LONG:
      {
        clearCurrentType();
	result = input.readLong();
	break;
      }	
      case TYPE_INT:
      {
        clearCurrentType();
	result = input.readInt();
	break;
      }	
      case TYPE_SHORT:
      {
        clearCurrentType();
	result = input.readShort();
	break;
      }	
      case TYPE_BYTE:
      {
        clearCurrentType();
	result = input.readByte();
	break;
      }	
      case TYPE_STRING:
      {
        clearCurrentType();
	result = new Long(input.readUTF()).longValue();
	break;
      }	
      default:
        throw new MessageFormatException("");
    }
    return result;

  }
  
  /**
   * Each primitive field comes back boxed, a string as String, a byte[] field as a new array and a
   * null field as null.
   */
  public Object readObject() throws IOException, MessageFormatException
  {
    if (inBytesMode) throw new MessageFormatException("");
      
    if (currentType == -1)
    {
      currentType = this.input.readByte();
    }

    Object result = null;
    switch(currentType)
    {
      case TYPE_BOOLEAN:
      {
        clearCurrentType();
	result = new Boolean(input.readBoolean());
	break;
      }
      case TYPE_BYTE:
      {
        clearCurrentType();
	result = new Byte(input.readByte());
	break;
      }
      case TYPE_SHORT:
      {
        clearCurrentType();
	result = new Short(input.readShort());
	break;
      }
      case TYPE_CHAR:
      {
        clearCurrentType();
	result = new Character(input.readChar());
	break;
      }
      case TYPE_INT:
      {
        clearCurrentType();
	result = new Integer(input.readInt());
	break;
      }
      case TYPE_LONG:
      {
        clearCurrentType();
	result = new Long(input.readLong());
	break;
      }
      case TYPE_FLOAT:
      {
        clearCurrentType();
	result = new Float(input.readFloat());
	break;
      }
      case TYPE_DOUBLE: 
      {
        clearCurrentType();
	result = new Double(input.readDouble());
	break;
      }
      case TYPE_STRING:
      {
        clearCurrentType();
	result = input.readUTF();
	break;
      }
      case TYPE_BYTES:
      { 
        clearCurrentType();
	// A negative length is rejected by readByteArray with IOException.
	int byteArrayLen = input.readInt();
	result = readByteArray(byteArrayLen);
	break;
      }
      case TYPE_NULL:
      {
        clearCurrentType();
	// result == null
	break;
      }
      default:
        // A code outside 0 to 10 is reported as IOException here, whereas the typed reads use
        // MessageFormatException for a type they cannot convert.
        throw new IOException("Unexpected type code found in stream");
    }
    
    return result;

  }

  public short readShort() throws IOException, MessageFormatException
  {
    if (inBytesMode) throw new MessageFormatException("");

    if (currentType == -1)
    {
      currentType = this.input.readByte();
    }
  
    short result = 0;
    switch(currentType)
    {
      case TYPE_SHORT:
      {
        clearCurrentType();
	result = input.readShort();
	break;
      }
      case TYPE_BYTE:
      {
        clearCurrentType();
	// The byte is sign-extended, so -1 stays -1.
	result = (short)input.readByte();
	break;
      }
      case TYPE_STRING:
      {
        clearCurrentType();
	result = new Short(input.readUTF()).shortValue();
	break;
      }
      default:
        throw new MessageFormatException(""); 
    }
    return result;
    
  }
  
  public String readString() throws IOException, MessageFormatException
  {
    if (inBytesMode) throw new MessageFormatException("");
      
    if (currentType == -1)
    {
      currentType = this.input.readByte();
    }
  
    // Accepts every field type except byte[], converting each value with String.valueOf; a null
    // field returns null rather than this empty string.
    String result = "";
    switch(currentType)
    {
      case TYPE_STRING:
      {
        clearCurrentType();
	result = input.readUTF();
	break;
      }
      case TYPE_BOOLEAN:
      {
        clearCurrentType();
	result = String.valueOf(input.readBoolean()); 
	break;
      }
      case TYPE_BYTE:
      {
        clearCurrentType();
	result = String.valueOf(input.readByte());
	break;
      }
      case TYPE_SHORT:
      {
        clearCurrentType();
	result = String.valueOf(input.readShort());
	break;
      }
      case TYPE_CHAR:
      {
        clearCurrentType();
	result = String.valueOf(input.readChar());
	break;
      }
      case TYPE_INT:
      {
        clearCurrentType();
	result = String.valueOf(input.readInt());
	break;
      }
      case TYPE_LONG:
      {
        clearCurrentType();
	result = String.valueOf(input.readLong());
	break;
      }
      case TYPE_FLOAT:
      {
        clearCurrentType();
	result = String.valueOf(input.readFloat());
	break;
      }
      case TYPE_DOUBLE:
      {
        clearCurrentType();
	result = String.valueOf(input.readDouble());
	break;
      }
      case TYPE_NULL:
      {
        clearCurrentType();
	result = null;
	break;
      }
      default:
        // A byte[] field lands here and throws, leaving its code pending for readBytes or
        // readObject.
        throw new MessageFormatException("");
    }
    return result;
  }
}
