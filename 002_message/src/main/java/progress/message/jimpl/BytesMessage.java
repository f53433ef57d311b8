package progress.message.jimpl;

import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * Bytes message body that is either being written or being read. reset() switches it from writing
 * to reading, and each accessor checks bodyReadOnly first.
 */
public class BytesMessage extends Message implements progress.message.jclient.BytesMessage
{
    //
    // CONSTRUCTORS
    //
	/**
	 * Constructs an empty message. 
	 */ 
    public BytesMessage()
    {
        super((short) 2);
    }

	/**
	 * Constructs a message from the given message.
	 * @param message the given message
	 */ 
    BytesMessage(Envelope message)
    { super(message); }
    
    /**
     * Small driver that writes a string into a new message and then tries to read it back.
     */
    public static void main(String[] args)
    {
        BytesMessage bytesMessage = new BytesMessage();
        System.out.println("Successfully instantiated BytesMessage.");
        
        try
        {
            bytesMessage.writeUTF("It is time for all good men to run");
            bytesMessage.reset();
    
            String retrievedString = bytesMessage.readUTF();
            System.out.println("Marshalled and Unmarshalled Message String: " + retrievedString);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //
    // ACCESSOR METHODS
    //

    /**
     * Gets the number of bytes of the message body when the message is in read-only mode.
     *
     * @return The number of bytes in the message body.
     *
     * @exception JMSException General exception.
     */
    public long
    getBodyLength()
    throws JMSException
    {
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        return envelope.getMessage().cap();
    }

    /**
     * Reads a <CODE>boolean</CODE> from the bytes message stream.
     * 
     * @return The <CODE>boolean</CODE> value read.
     *
     * @exception JMSException General exception.
     */ 
    public boolean
    readBoolean()
    throws JMSException
    {
        // Reads are allowed only after reset() has put the body in read-only mode.
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        boolean result = false;
        try
        { result = envelope.getMessage().readBoolean(); }
        catch (ESecurityGeneralException securityGeneralException)
        { throw new JMSSecurityException(securityGeneralException.getMessage()); }
        catch (progress.message.client.EGeneralException emgrException)
        { throw JMSExceptionUtil.createJMSException(emgrException); }
        catch (java.io.IOException ioException)
        { throw JMSExceptionUtil.createJMSException(ioException); }
        
        return result;
    }

    /**
     * Reads a signed 8-bit value from the bytes message stream.
     * 
     * @return The next byte from the bytes message stream as a
     * signed 8-bit byte.
     *
     * @exception JMSException General exception.
     */ 
    public byte
    readByte()
    throws JMSException
    {
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        byte result = 0;
        try
        { result = envelope.getMessage().readByte(); }
        catch (ESecurityGeneralException securityGeneralException)
        { throw new JMSSecurityException(securityGeneralException.getMessage()); }
        catch (progress.message.client.EGeneralException emgrException)
        { throw JMSExceptionUtil.createJMSException(emgrException); }
        catch (IOException ioException)
        { 
            // Only readByte turns an end-of-stream into MessageEOFException. The other typed reads
            // wrap every IOException in a general JMSException.
            if (ioException instanceof EOFException)
			{ throw new MessageEOFException(ioException.getMessage()); }
            else
			{ throw JMSExceptionUtil.createJMSException(ioException); }
        }
        
        return result;
    }

    /**
     * Reads a byte stream from the bytes message stream.
     *
     * <p>If the length of array <CODE>value</CODE> is less than the 
     * bytes remaining to be read from the stream, the array 
     * should be filled. A subsequent call reads the next 
     * increment, etc.
     *
     * <p>If the bytes remaining in the stream is less than the 
     * length of array <CODE>value</CODE>, the bytes should
     * be read into the array. The return value of the total 
     * number of bytes read will be less than the length of the 
     * array, indicating that there are no more bytes left to 
     * be read from the stream. The next read of the stream 
     * returns -1. 
     *
     * @param value The buffer into which the data is read.
     *
     * @return The total number of bytes read into the buffer, or
     * -1 if there is no more data because the end of the stream
     * has been reached.
     *
     * @exception JMSException General exception.
     */ 
    public int
    readBytes(byte[] value)
    throws JMSException
    {
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        int result = -1;
		// If no bytes remain unread, -1 is returned without touching the buffer, signalling end of
		// stream.
		if (envelope.getMessage().countUnread() == 0)
			return result;

        // The number of bytes read can be less than value.length when fewer bytes remain. Call
        // again to read the next part.
        result = envelope.getMessage().read(value, 0, value.length);

        return result;
    }

    /**
     * Reads a portion of the bytes message stream.
     * 
     * @param value The buffer into which the data is read.
     *
     * @param length The number of bytes to read. The number of 
     * bytes to read must be no greater than <CODE>value.length</CODE>.
     *
     * @return The total number of bytes read into the buffer, or
     * -1 if there is no more data because the end of the stream
     * has been reached.
     *
     * @exception JMSException General exception.
     */ 
    public int
    readBytes(byte[] value, int length)
    throws JMSException
    {
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        // length must lie between 0 and value.length inclusive, so the read can never run past the
        // end of the caller's array.
        if (length < 0 || length > value.length)
        { throw new IndexOutOfBoundsException(); }

        int result = -1;
		if (envelope.getMessage().countUnread() == 0)
			return result;

        result = envelope.getMessage().read(value, 0, length);

        return result;
    }

    /**
     * Reads a Unicode character value from the bytes message stream.
     *
     * @return A Unicode character from the bytes message stream.
     *
     * @exception JMSException General exception.
     */ 
    public char
    readChar()
    throws JMSException
    {
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        char result = 0;
        try
        { result = envelope.getMessage().readChar(); }
        catch (ESecurityGeneralException securityGeneralException)
        { throw new JMSSecurityException(securityGeneralException.getMessage()); }
        catch (progress.message.client.EGeneralException emgrException)
        { throw JMSExceptionUtil.createJMSException(emgrException); }
        catch (java.io.IOException ioException)
        { throw JMSExceptionUtil.createJMSException(ioException); }

        return result;
    }

    /**
     * Reads a <CODE>double</CODE> from the bytes message stream.
     *
     * @return A <CODE>double</CODE> from the bytes message stream.
     *
     * @exception JMSException General exception.
     */ 
    public double
    readDouble()
    throws JMSException
    {
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        double result = 0;
        try
        { result = envelope.getMessage().readDouble(); }
        catch (ESecurityGeneralException securityGeneralException)
        { throw new JMSSecurityException(securityGeneralException.getMessage()); }
        catch (progress.message.client.EGeneralException emgrException)
        { throw JMSExceptionUtil.createJMSException(emgrException); }
        catch (java.io.IOException ioException)
        { throw JMSExceptionUtil.createJMSException(ioException); }

        return result;
    }

    /**
     * Reads a <CODE>float</CODE> from the bytes message stream.
     *
     * @return A <CODE>float</CODE> from the bytes message stream.
     *
     * @exception JMSException General exception.
     */ 
    public float
    readFloat()
    throws JMSException
    {
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        float result = 0;
        try
        { result = envelope.getMessage().readFloat(); }
        catch (ESecurityGeneralException securityGeneralException)
        { throw new JMSSecurityException(securityGeneralException.getMessage()); }
        catch (progress.message.client.EGeneralException emgrException)
        { throw JMSExceptionUtil.createJMSException(emgrException); }
        catch (java.io.IOException ioException)
        { throw JMSExceptionUtil.createJMSException(ioException); }

        return result;
    }

    /**
     * Reads a signed 32-bit integer from the bytes message stream.
     *
     * @return An <CODE>int</CODE> from the bytes message stream.
     *
     * @exception JMSException General exception.
     */ 
    public int
    readInt()
    throws JMSException
    {
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        int result = 0;
        try
        { result = envelope.getMessage().readInt(); }
        catch (ESecurityGeneralException securityGeneralException)
        { throw new JMSSecurityException(securityGeneralException.getMessage()); }
        catch (progress.message.client.EGeneralException emgrException)
        { throw JMSExceptionUtil.createJMSException(emgrException); }
        catch (java.io.IOException ioException)
        { throw JMSExceptionUtil.createJMSException(ioException); }

        return result;
    }

    /**
     * Reads a signed 64-bit integer from the bytes message stream.
     *
     * @return A <CODE>long</CODE> from the bytes message stream.
     *
     * @exception JMSException General exception.
     */ 
    public long
    readLong()
    throws JMSException
    {
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        long result = 0;
        try
        { result = envelope.getMessage().readLong(); }
        catch (ESecurityGeneralException securityGeneralException)
        { throw new JMSSecurityException(securityGeneralException.getMessage()); }
        catch (progress.message.client.EGeneralException emgrException)
        { throw JMSExceptionUtil.createJMSException(emgrException); }
        catch (java.io.IOException ioException)
        { throw JMSExceptionUtil.createJMSException(ioException); }

        return result;
    }

    /**
     * Reads a signed 16-bit integer from the bytes message stream.
     *
     * @return A <CODE>short</CODE> from the bytes message stream.
     *
     * @exception JMSException General exception.
     */ 
    public short
    readShort()
    throws JMSException
    {
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        short result = 0;
        try
        { result = envelope.getMessage().readShort(); }
        catch (ESecurityGeneralException securityGeneralException)
        { throw new JMSSecurityException(securityGeneralException.getMessage()); }
        catch (progress.message.client.EGeneralException emgrException)
        { throw JMSExceptionUtil.createJMSException(emgrException); }
        catch (java.io.IOException ioException)
        { throw JMSExceptionUtil.createJMSException(ioException); }

        return result;
    }

    /**
     * Reads a string that has been UTF-8 encoded from the bytes 
     * message stream.  
     *
     * @return A Unicode string from the bytes message stream.
     *
     * @exception JMSException General exception.
     */ 
    public String
    readUTF()
    throws JMSException
    {
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        String result = null;

		try
		{
			// A message carrying the JMS_SonicMQ_CTS_Message property is read with readShortUTF
			// instead of readUTF, so the reader must match how the body was written.
			boolean isCTSMessage = this.getBooleanProperty("JMS_SonicMQ_CTS_Message");
			if (isCTSMessage)
			    result = envelope.getMessage().readShortUTF();
			else
			    result = envelope.getMessage().readUTF();
		}
		catch (ESecurityGeneralException securityGeneralException)
		{ throw new JMSSecurityException(securityGeneralException.getMessage()); }
		catch (progress.message.client.EGeneralException emgrException)
		{ throw JMSExceptionUtil.createJMSException(emgrException); }
		catch (java.io.IOException ioException)
		{ throw JMSExceptionUtil.createJMSException(ioException); }
        
        return result;
    }

    /**
     * Reads an unsigned 8-bit integer from the bytes message stream.
     *
     * @return The next byte from the bytes message stream as an
     * unsigned 8-bit integer.
     *
     * @exception JMSException General exception.
     */ 
    public int
    readUnsignedByte()
    throws JMSException
    {
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        int result = 0;
        try
        { result = envelope.getMessage().readUnsignedByte(); }
        catch (ESecurityGeneralException securityGeneralException)
        { throw new JMSSecurityException(securityGeneralException.getMessage()); }
        catch (progress.message.client.EGeneralException emgrException)
        { throw JMSExceptionUtil.createJMSException(emgrException); }
        catch (java.io.IOException ioException)
        { throw JMSExceptionUtil.createJMSException(ioException); }

        return result;
    }

    /**
     * Reads an unsigned 16-bit integer from the bytes message stream.
     *
     * @return The next two bytes from the bytes message stream, 
     *         interpreted as an unsigned 16-bit integer.
     *
     * @exception JMSException General exception.
     */ 
    public int
    readUnsignedShort()
    throws JMSException
    {
        if (!bodyReadOnly)
        { throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY")); }

        int result = 0;
        try
        { result = envelope.getMessage().readUnsignedShort(); }
        catch (ESecurityGeneralException securityGeneralException)
        { throw new JMSSecurityException(securityGeneralException.getMessage()); }
        catch (progress.message.client.EGeneralException emgrException)
        { throw JMSExceptionUtil.createJMSException(emgrException); }
        catch (java.io.IOException ioException)
        { throw JMSExceptionUtil.createJMSException(ioException); }

        return result;
    }

    /**
     * Puts the message body in read-only mode and repositions the
     * stream of bytes to the beginning.
     *
     * @exception JMSException General exception.
     */ 
    public void
    reset()
    throws JMSException
    {
        try
		{ 
			// bodyReadOnly is set before the empty check, so an empty body still becomes readable even
			// though there is nothing to rewind.
			bodyReadOnly = true;
			if (envelope.getMessage().cap() == 0)
				return;
			// Rewind to the first byte so reads start from the beginning of the body.
			envelope.getMessage().gotoByte(0); 
		}
        catch (EGeneralException emgrException)
        { throw JMSExceptionUtil.createJMSException(emgrException); }
       catch (IOException ioException)
        { throw JMSExceptionUtil.createJMSException(ioException); }
    }

    //
    // MUTATOR METHODS
    //

    /**
     * Writes a <CODE>boolean</CODE> to the bytes message stream as 
     * a 1-byte value. The value <CODE>true</CODE> is written 
     * as the value <CODE>(byte)1</CODE>; the value
     * <CODE>false</CODE> is written as the value <CODE>(byte)0</CODE>.
     *
     * @param value The <CODE>boolean</CODE> value to be written.
     *
     * @exception JMSException General exception.
     */ 
    public void
    writeBoolean(boolean value)
    throws JMSException
    {
        // Writes are refused once reset() has made the body read-only.
        if (bodyReadOnly)
        { throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY")); }

        envelope.getMessage().writeBoolean(value);
    }

    /**
     * Writes a <CODE>byte</CODE> to the bytes message stream as a 
     * 1-byte value.
     *
     * @param value The <CODE>byte</CODE> value to be written.
     *
     * @exception JMSException General exception.
     */ 
    public void
    writeByte(byte value)
    throws JMSException
    {
        if (bodyReadOnly)
        { throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY")); }

		envelope.getMessage().writeByte(value);
    }

    /**
     * Writes a byte array to the bytes message stream.
     *
     * @param value The byte array to be written.
     *
     * @exception JMSException General exception.
     */ 
    public void
    writeBytes(byte[] value)
    throws JMSException
    {
        if (bodyReadOnly)
        { throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY")); }

        // A null array is rejected here before reaching the body stream.
        if (value == null)
		{ throw new NullPointerException(); }

        envelope.getMessage().write(value);
    }

    /**
     * Writes a portion of a byte array to the bytes message stream.
     *
     * @param value The byte array value to be written.
     *
     * @param offset The initial offset within the byte array.
     *
     * @param length The number of bytes to use.
     *
     * @exception JMSException General exception.
     */ 
    public void
    writeBytes(byte[] value, int offset, int length)
    throws JMSException
    {
        if (bodyReadOnly)
        { throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY")); }

        if (value == null)
		{ throw new NullPointerException(); }

        envelope.getMessage().write(value, offset, length);
    }

    /**
     * Writes a <CODE>char</CODE> to the bytes message stream as a 2-byte 
     * value, high byte first.
     *
     * @param value The <CODE>char</CODE> value to be written.
     *
     * @exception JMSException General exception.
     */ 
    public void
    writeChar(char value)
    throws JMSException
    {
        if (bodyReadOnly)
        { throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY")); }

        envelope.getMessage().writeChar(value);
    }

    /**
     * Writes a <CODE>double</CODE> to the bytes message stream as a 8-bytes 
     * value.
     *
     * @param value The <CODE>double</CODE> value to be written.
     *
     * @exception JMSException General exception.
     */ 
    public void
    writeDouble(double value)
    throws JMSException
    {
        if (bodyReadOnly)
        { throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY")); }

        envelope.getMessage().writeDouble(value);
    }

    /**
     * Writes a <CODE>float</CODE> to the bytes message stream as a 4-byte 
     * value.
     *
     * @param value The <CODE>float</CODE> value to be written.
     *
     * @exception JMSException General exception.
     */ 
    public void
    writeFloat(float value)
    throws JMSException
    {
        if (bodyReadOnly)
        { throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY")); }

        envelope.getMessage().writeFloat(value);
    }

    /**
     * Writes an <CODE>int</CODE> to the bytes message stream as four bytes, 
     * high byte first.
     *
     * @param value The <CODE>int</CODE> value to be written.
     *
     * @exception JMSException General exception.
     */ 
    public void
    writeInt(int value)
    throws JMSException
    {
        if (bodyReadOnly)
        { throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY")); }

        envelope.getMessage().writeInt(value);
    }

    /**
     * Writes a <CODE>long</CODE> to the bytes message stream as eight bytes, 
     * high byte first.
     *
     * @param value The <CODE>long</CODE> value to be written.
     *
     * @exception JMSException General exception.
     */ 
    public void
    writeLong(long value)
    throws JMSException
    {
        if (bodyReadOnly)
        { throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY")); }

        envelope.getMessage().writeLong(value);
    }

	/**
	 * Writes an object value to a bytes message.
	 * The object value must either be one of these type objects:
	 *	Boolean
	 *	Byte
	 *	Short
	 *	Integer
	 *	Long
	 *	Float
	 *	Double
	 *	String object, or
	 *	byte[]
	 *
	 * @param object
	 *				The object to be written taking one of the above
	 *				types.
	 *
	 * @exception javax.jms.JMSException
	 *					Thrown on all other failures.
	 *
	 * @exception javax.jms.MessageNotWriteableException
	 *					Thrown if the message is read-only.
	 *
	 * @exception javax.jms.MessageFormatException
	 *					Thrown if the object is of an invalid type.
	 *
	 * @exception java.lang.NullPointerException
	 *					Thrown if the object is null.
	 */
	public void writeObject(Object object) 
						throws JMSException
	{
        if (bodyReadOnly)
        { throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY")); }

		// The order of the instanceof tests decides which writer is used. null matches none of
		// them and reaches the explicit null branch below.
		if (object instanceof Boolean)
		{
			this.writeBoolean(((Boolean)object).booleanValue());
		}
		else if (object instanceof Byte)
		{
			this.writeByte(((Byte)object).byteValue());
		}
		else if (object instanceof byte[])
		{
			this.writeBytes((byte[])object);
		}
		else if (object instanceof Short)
		{
			this.writeShort(((Short)object).shortValue());
		}
		else if (object instanceof Integer)
		{
			this.writeInt(((Integer)object).intValue());
		}
		else if (object instanceof Long)
		{
			this.writeLong(((Long)object).longValue());
		}
		else if (object instanceof Float)
		{
			this.writeFloat(((Float)object).floatValue());
		}
		else if (object instanceof Double)
		{
			this.writeDouble(((Double)object).doubleValue());
		}
        else if (object instanceof String)
        {
            // Strings go through writeUTF, so they are read back with readUTF.
            this.writeUTF(object.toString());
		}
		else if (object == null)
		{
			throw new NullPointerException();
		}
		else
		{
			// Any type not listed above, such as Character, is rejected with
			// MessageFormatException.
			throw new MessageFormatException(prAccessor.getString("INVALID_OBJECT_TYPE"));
		}
	}

    /**
     * Writes a <CODE>short</CODE> to the bytes message stream as two bytes, 
     * high byte first.
     * 
     * @param value The <CODE>short</CODE> value to be written.
     *
     * @exception JMSException General exception.
     */ 
    public void
    writeShort(short value)
    throws JMSException
    {
        if (bodyReadOnly)
        { throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY")); }

        envelope.getMessage().writeShort(value);
    }

    /**
     * Writes a string to the bytes message stream using UTF-8 
     * encoding.  
     *
     * @param value The <CODE>String</CODE> value to be written.
     *
     * @exception JMSException General exception.
     */ 
    public void
    writeUTF(String value)
    throws JMSException
    {
        if (bodyReadOnly)
        { throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY")); }

        // A null string is rejected before it is encoded.
        if (value == null)
		{ throw new NullPointerException(); }

        try
        { envelope.getMessage().writeUTF(value); }
        catch (java.io.IOException ioException)
        { throw JMSExceptionUtil.createJMSException(ioException); }
    }
}
