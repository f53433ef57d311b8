package progress.message.jimpl;

import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.EGeneralException;
import progress.message.util.jclient.StreamMessageInputStream;
import progress.message.util.jclient.StreamMessageOutputStream;
import progress.message.zclient.Envelope;

/**
 * Body access uses one of two streams over the buffer from envelope.getMessage(). Every path
 * shown leaves exactly one of inputStream_ and outputStream_ non-null. Reads require bodyReadOnly
 * to be true and writes require it to be false, so the check must run before the stream field is
 * dereferenced.
 */
public class StreamMessage extends Message implements progress.message.jclient.StreamMessage
{

  /**
   * Construct a message object whose body starts out writable.
   */
  public StreamMessage()
  {
    super((short) 5);
    inputStream_  = null;
    // A new message starts with an output stream only. inputStream_ stays null until reset()
    // builds one over the written buffer.
    outputStream_ = new StreamMessageOutputStream(envelope.getMessage());
  }

  /**
   * Construct a stream message around an existing envelope; the body
   * is accessed through an input stream.
   */
  StreamMessage(Envelope envelope)
  {
    // outputStream_ is null on this path, so a write can only fail cleanly if the bodyReadOnly
    // check rejects it first.
    super(envelope);
    outputStream_ = null;
    inputStream_  = new StreamMessageInputStream(envelope.getMessage());
  }

  /**
   * Clear out the body of the message. This does <font color="red"><i>not</i></font> clear the
   * message's header values or the property entries.
   * <P>
   * If this message's body was read-only, calling this method leaves the message's body is cleared and in Write-Only mode.
   *
   * @exception  JMSException        if JMSmessage fails to clear message
   *                                 body due to some internal error.
   *
   * @see #reset
   */
  public void clearBody() throws JMSException
  {
    super.clearBody();
    inputStream_  = null;
    // Built after super.clearBody() so it wraps whatever buffer envelope holds once the body is
    // cleared.
    outputStream_ = new StreamMessageOutputStream(envelope.getMessage());
  }

  /**
   * Clone this message.
   */
  public Object clone()
  {
    // The clone gets a fresh stream over its own envelope buffer, so it never shares a stream
    // object with this message. A null outputStream_ means this message is in read mode.
    StreamMessage result = (StreamMessage)super.clone();
    if (outputStream_ == null)
      result.inputStream_ = new StreamMessageInputStream(result.envelope.getMessage());
    else
      result.outputStream_ = new StreamMessageOutputStream(result.envelope.getMessage());
    return result;
  }

  public Object protectedClone()
  {
    // Same mode-preserving rule as clone(): the stream is rebuilt for the mode this message is in.
    StreamMessage result = (StreamMessage)super.protectedClone();
    if (outputStream_ == null)
      result.inputStream_ = new StreamMessageInputStream(result.envelope.getMessage());
    else
      result.outputStream_ = new StreamMessageOutputStream(result.envelope.getMessage());
    return result;
  }

  /**
   * Read a <CODE>boolean</CODE> from the stream message.
   *
   * @return                        the boolean value read.
   *
   * @exception  JMSException       if JMS fails to read message
   *                                due to some internal error.
   * @exception  MessageNotReadableException if message in write-only mode.
   */
  public boolean readBoolean() throws JMSException
  {
    // Unlike most reads, an EOFException here is not turned into MessageEOFException. It surfaces
    // as a general JMSException.
    if (!bodyReadOnly) throw new MessageNotReadableException("");

    try
    {
      return inputStream_.readBoolean();
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Read a <CODE>byte</CODE> value from the stream message.
   *
   * @return                        the next byte from the stream message as a 8-bit <code>byte</code>.
   *
   * @exception  JMSException       if JMS fails to read message
   *                                due to some internal error.
   * @exception  MessageEOFException if unexpected end of message stream has been reached.
   * @exception  MessageNotReadableException if message in write-only mode.
   */
  public byte readByte() throws JMSException
  {
    if (!bodyReadOnly) throw new MessageNotReadableException("");

    try
    {
      return inputStream_.readByte();
    }
    catch (EOFException en)
    {
      // EOFException is a subclass of IOException, so this catch must come before the IOException
      // one or it would never be reached. The original exception stays linked as the cause.
      final MessageEOFException ex = new MessageEOFException(en.getMessage());
      ex.setLinkedException(en);
      throw ex;
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Read a byte array field from the stream message into the
   * specified byte[] object (the read buffer).
   *
   * @param bytes                   the buffer into which to read the stream message data.
   *
   * @return                        the total number of bytes read into the buffer,
   *                                or -1 if there is no more data because the end
   *                                of the byte field has been reached.
   *
   * @exception  JMSException       if JMS fails to read message
   *                                due to some internal error.
   * @exception  MessageNotReadableException if message in write-only mode.
   * @see        #readObject
   */
  public int readBytes(byte[] bytes) throws JMSException
  {
    // As with readBoolean, end of stream is not mapped to MessageEOFException. The -1 return is
    // left to the input stream.
    if (!bodyReadOnly) throw new MessageNotReadableException("");

    try
    {
      return inputStream_.readBytes(bytes);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Read a Unicode character value from the stream message.
   *
   * @return                        a Unicode character from the stream message.
   *
   * @exception  JMSException       if JMS fails to read message
   *                                due to some internal error.
   * @exception  MessageEOFException if unexpected end of message stream has been reached.
   * @exception  MessageNotReadableException if message in write-only mode.
   */
  public char readChar() throws JMSException
  {
    if (!bodyReadOnly) throw new MessageNotReadableException("");

    try
    {
      return inputStream_.readChar();
    }
    catch (EOFException en)
    {
      final MessageEOFException ex = new MessageEOFException(en.getMessage());
      ex.setLinkedException(en);
      throw ex;
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Read a <CODE>double</CODE> from the stream message.
   *
   * @return                        a <code>double</code> value from the stream message.
   *
   * @exception  JMSException       if JMS fails to read message
   *                                due to some internal error.
   * @exception  MessageEOFException if unexpected end of message stream has been reached.
   * @exception  MessageNotReadableException if message in write-only mode.
   */
  public double readDouble() throws JMSException
  {
    if (!bodyReadOnly) throw new MessageNotReadableException("");

    try
    {
      return inputStream_.readDouble();
    }
    catch (EOFException en)
    {
      final MessageEOFException ex = new MessageEOFException(en.getMessage());
      ex.setLinkedException(en);
      throw ex;
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Read a <CODE>float</CODE> from the stream message.
   *
   * @return                        a <code>float</code> value from the stream message.
   *
   * @exception  JMSException       if JMS fails to read message
   *                                due to some internal error.
   * @exception  MessageEOFException if unexpected end of message stream has been reached.
   * @exception  MessageNotReadableException if message in write-only mode.
   */
  public float readFloat() throws JMSException
  {
    if (!bodyReadOnly) throw new MessageNotReadableException("");

    try
    {
      return inputStream_.readFloat();
    }
    catch (EOFException en)
    {
      final MessageEOFException ex = new MessageEOFException(en.getMessage());
      ex.setLinkedException(en);
      throw ex;
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Read a <CODE>int</CODE> from the stream message.
   *
   * @return                        an <code>int</code> value from the stream message.
   *
   * @exception  JMSException       if JMS fails to read message
   *                                due to some internal error.
   * @exception  MessageEOFException if unexpected end of message stream has been reached.
   * @exception  MessageNotReadableException if message in write-only mode.
   */
  public int readInt() throws JMSException
  {
    if (!bodyReadOnly) throw new MessageNotReadableException("");

    try
    {
      return inputStream_.readInt();
    }
    catch (EOFException en)
    {
      final MessageEOFException ex = new MessageEOFException(en.getMessage());
      ex.setLinkedException(en);
      throw ex;
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Read a <CODE>long</CODE> from the stream message.
   *
   * @return                        a <code>long</code> value from the stream message.
   *
   * @exception  JMSException       if JMS fails to read message
   *                                due to some internal error.
   * @exception  MessageEOFException if unexpected end of message stream has been reached.
   * @exception  MessageNotReadableException if message in write-only mode.
   */
  public long readLong() throws JMSException
  {
    if (!bodyReadOnly) throw new MessageNotReadableException("");

    try
    {
      return inputStream_.readLong();
    }
    catch (EOFException en)
    {
      final MessageEOFException ex = new MessageEOFException(en.getMessage());
      ex.setLinkedException(en);
      throw ex;
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Read a Java object from the stream message.
   * <P>Note that this method can be used to read
   * String and byte[] objects.
   *
   * @return                        a Java object from the stream message,
   *                                in its Java object form.
   *
   * @exception  JMSException       if JMS fails to read message
   *                                due to some internal error.
   * @exception  MessageEOFException if unexpected end of message stream has been reached.
   * @exception  MessageNotReadableException if message in write-only mode.
   * @see        #writeObject
   */
  public Object readObject() throws JMSException
  {
    // readObject follows the same EOF mapping as the typed reads, so a caller sees
    // MessageEOFException when the stream runs out.
    if (!bodyReadOnly) throw new MessageNotReadableException("");

    try
    {
      return inputStream_.readObject();
    }
    catch (EOFException en)
    {
      final MessageEOFException ex = new MessageEOFException(en.getMessage());
      ex.setLinkedException(en);
      throw ex;
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Read a <CODE>short</CODE> from the stream message.
   *
   * @return                        a <code>short</code> value from the stream message.
   *
   * @exception  JMSException       if JMS fails to read message
   *                                due to some internal error.
   * @exception  MessageEOFException if unexpected end of message stream has been reached.
   * @exception  MessageNotReadableException if message in write-only mode.
   */
  public short readShort() throws JMSException
  {
    if (!bodyReadOnly) throw new MessageNotReadableException("");

    try
    {
      return inputStream_.readShort();
    }
    catch (EOFException en)
    {
      final MessageEOFException ex = new MessageEOFException(en.getMessage());
      ex.setLinkedException(en);
      throw ex;
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Read a <CODE>String</CODE> from the stream message.
   *
   * @return                        a Unicode string from the stream message.
   *
   * @exception  JMSException       if JMS fails to read message
   *                                due to some internal error.
   * @exception  MessageEOFException if unexpected end of message stream has been reached.
   * @exception  MessageNotReadableException if message in write-only mode.
   */
  public String readString() throws JMSException
  {
    if (!bodyReadOnly) throw new MessageNotReadableException("");

    try
    {
      return inputStream_.readString();
    }
    catch (EOFException en)
    {
      final MessageEOFException ex = new MessageEOFException(en.getMessage());
      ex.setLinkedException(en);
      throw ex;
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Put the message body in read-only mode and repositions
   * the stream to the beginning.
   *
   * @exception  JMSException       if JMS fails to reset the message
   *                                due to some internal error.
   */
  public void reset() throws JMSException
  {
    // The mode flags are switched before the rewind. If gotoByte throws, the message is already in
    // read mode with outputStream_ null, while inputStream_ keeps its previous value.
    bodyReadOnly = true;
    outputStream_ = null;

    try
    {
      // An empty buffer (cap() == 0) is not repositioned; only a non-empty one is rewound to byte
      // 0.
      if (envelope.getMessage().cap() != 0)
        envelope.getMessage().gotoByte(0);
    }
    catch (EGeneralException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    // Created after the rewind so reading starts at the first field. It replaces any earlier input
    // stream, discarding its read position.
    inputStream_ = new StreamMessageInputStream(envelope.getMessage());
  }

  /**
   * Write a <CODE>boolean</CODE> to the stream message.
   *
   * @exception  JMSException       if JMS fails to write message
   *                                due to some internal error.
   * @exception  MessageNotWriteableException if message in read-only mode.
   */
  public void writeBoolean(boolean value) throws JMSException
  {
    // Every write checks bodyReadOnly first, because outputStream_ is null in read mode and would
    // otherwise throw NullPointerException.
    if (bodyReadOnly) throw new MessageNotWriteableException("");

    try
    {
      outputStream_.writeBoolean(value);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Write a <CODE>byte</CODE> to the stream message.
   *
   * @exception  JMSException       if JMS fails to write message
   *                                due to some internal error.
   * @exception  MessageNotWriteableException if message in read-only mode.
   */
  public void writeByte(byte value) throws JMSException
  {
    if (bodyReadOnly) throw new MessageNotWriteableException("");

    try
    {
      outputStream_.writeByte(value);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Write a byte array field to the stream message.
   *
   * @exception  JMSException       if JMS fails to write message
   *                                due to some internal error.
   * @exception  MessageNotWriteableException if message in read-only mode.
   */
  public void writeBytes(byte[] value) throws JMSException
  {
    if (bodyReadOnly) throw new MessageNotWriteableException("");

    try
    {
      // A null array is not passed to the output stream. writeObject records it, so it reads back
      // through readObject.
      if (value != null)
        outputStream_.writeBytes(value);
      else
        writeObject(value);  // null: written as an object
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Write a portion of a byte array field to the stream message.
   *
   * @param value byte[] to be written
   *
   * @exception  JMSException       if JMS fails to write message
   *                                due to some internal error.
   * @exception  MessageNotWriteableException if message in read-only mode.
   */
  public void writeBytes(byte[] value, int offset, int length) throws JMSException
  {
    if (bodyReadOnly) throw new MessageNotWriteableException("");

    try
    {
      // Offset and length are not checked here; they are passed as given to the output stream.
      if (value != null)
        outputStream_.writeBytes(value, offset, length);
      else
        writeObject(value);  // null: written as an object
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Write a <CODE>char</CODE> to the stream message.
   *
   * @exception  JMSException       if JMS fails to write message
   *                                due to some internal error.
   * @exception  MessageNotWriteableException if message in read-only mode.
   */
  public void writeChar(char value) throws JMSException
  {
    if (bodyReadOnly) throw new MessageNotWriteableException("");

    try
    {
      outputStream_.writeChar(value);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Write a <CODE>double</CODE> to the stream message.
   *
   * @exception  JMSException       if JMS fails to write message
   *                                due to some internal error.
   * @exception  MessageNotWriteableException if message in read-only mode.
   */
  public void writeDouble(double value) throws JMSException
  {
    if (bodyReadOnly) throw new MessageNotWriteableException("");

    try
    {
      outputStream_.writeDouble(value);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Write a <CODE>float</CODE> to the stream message.
   *
   * @exception  JMSException       if JMS fails to write message
   *                                due to some internal error.
   * @exception  MessageNotWriteableException if message in read-only mode.
   */
  public void writeFloat(float value) throws JMSException
  {
    if (bodyReadOnly) throw new MessageNotWriteableException("");

    try
    {
      outputStream_.writeFloat(value);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Write a <CODE>int</CODE> to the stream message.
   *
   * @exception  JMSException       if JMS fails to write message
   *                                due to some internal error.
   * @exception  MessageNotWriteableException if message in read-only mode.
   */
  public void writeInt(int value) throws JMSException
  {
    if (bodyReadOnly) throw new MessageNotWriteableException("");

    try
    {
      outputStream_.writeInt(value);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Write a <CODE>long</CODE> to the stream message.
   *
   * @exception  JMSException       if JMS fails to write message
   *                                due to some internal error.
   * @exception  MessageNotWriteableException if message in read-only mode.
   */
  public void writeLong(long value) throws JMSException
  {
    if (bodyReadOnly) throw new MessageNotWriteableException("");

    try
    {
      outputStream_.writeLong(value);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Write a Java object to the stream message.
   *
   * @param value the object in the Java object form.
   *
   * @exception  JMSException       if JMS fails to write message
   *                                due to some internal error.
   * @exception  MessageNotWriteableException if message in read-only mode.
   * @see        #readObject
   */
  public void writeObject(Object value) throws JMSException
  {
    if (bodyReadOnly) throw new MessageNotWriteableException("");

    try
    {
      outputStream_.writeObject(value);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Write a <CODE>short</CODE> to the stream message.
   *
   * @param value                   the <code>short</code> value to be written to the stream message.
   *
   * @exception  JMSException       if JMS fails to write message
   *                                due to some internal error.
   * @exception  MessageNotWriteableException if message in read-only mode.
   */
  public void writeShort(short value) throws JMSException
  {
    if (bodyReadOnly) throw new MessageNotWriteableException("");

    try
    {
      outputStream_.writeShort(value);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Write a String to the stream message.
   *
   * @exception  JMSException       if JMS fails to write message
   *                                due to some internal error.
   * @exception  MessageNotWriteableException if message in read-only mode.
   */
  public void writeString(String value) throws JMSException
  {
    if (bodyReadOnly) throw new MessageNotWriteableException("");

    try
    {
      // A null String takes the writeObject path, like a null byte[]. writeObject repeats the
      // bodyReadOnly check, which already passed.
      if (value != null)
        outputStream_.writeString(value);
      else
        writeObject(value);  // null: written as an object
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * The InputStream which is derived from the Message Buffer
   */
  private StreamMessageInputStream  inputStream_ = null;

  /**
   * The OutputStream which is derived from the Message Buffer
   */
  private StreamMessageOutputStream outputStream_ = null;
}
