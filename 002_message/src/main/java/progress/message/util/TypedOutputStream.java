/*
 * Encodes values into a DataOutput as a one-byte type code followed by that type's DataOutput
 * encoding, the format TypedInputStream decodes. writeObject sends each boxed value or byte array
 * to the matching typed writer. Strings get separate codes for null and empty, and neither of
 * those carries a payload.
 */
package progress.message.util;

import java.io.DataOutput;
import java.io.IOException;

public class TypedOutputStream
{

    /**
     * The numbers must stay equal to the codes TypedInputStream switches on, or values will decode
     * as the wrong type.
     */
    static final int TYPE_BOOLEAN = 0;
    static final int TYPE_BYTE = 1;
    static final int TYPE_SHORT = 2;
    static final int TYPE_CHAR = 3;
    static final int TYPE_INT = 4;
    static final int TYPE_LONG = 5;
    static final int TYPE_FLOAT = 6;
    static final int TYPE_DOUBLE = 7;
    static final int TYPE_STRING = 8;
    static final int TYPE_BYTES = 9;
    static final int TYPE_EMPTY_STRING = 10;
    static final int TYPE_NULL_STRING = 11;

    private DataOutput output = null;

    public TypedOutputStream(DataOutput output)
    {
        this.output = output;
    }

    public void writeBoolean(boolean value) throws IOException
    {
        output.writeByte(TYPE_BOOLEAN);
        output.writeBoolean(value);
    }

    public void writeByte(byte value) throws IOException
    {
        output.writeByte(TYPE_BYTE);
        output.writeByte(value);
    }

    public void writeBytes(byte[] value) throws IOException
    {
        // Writes the code, then the length as a 4-byte int, then the raw bytes.
        output.writeByte(TYPE_BYTES);
        output.writeInt(value.length);
        output.write(value);
    }

    public void writeBytes(byte[] value, int offset, int length)
        throws IOException
    {
        output.writeByte(TYPE_BYTES);
        // Only the slice length is recorded, so the reader sees a plain array of length bytes.
        output.writeInt(length);
        output.write(value, offset, length);
    }

    public void writeChar(char value) throws IOException
    {
        output.writeByte(TYPE_CHAR);
        output.writeChar(value);
    }

    public void writeDouble(double value) throws IOException
    {
        output.writeByte(TYPE_DOUBLE);
        output.writeDouble(value);
    }

    public void writeFloat(float value) throws IOException
    {
        output.writeByte(TYPE_FLOAT);
        output.writeFloat(value);
    }

    public void writeInt(int value) throws IOException
    {
        output.writeByte(TYPE_INT);
        output.writeInt(value);
    }

    public void writeLong(long value) throws IOException
    {
        output.writeByte(TYPE_LONG);
        output.writeLong(value);
    }

    public void writeObject(Object value) throws IOException, EMessageFormatException
    {
        // A null value matches no instanceof test, so it throws EMessageFormatException here,
        // while writeString(null) writes the null-string code.
        if (value instanceof Boolean)
            this.writeBoolean(((Boolean) value).booleanValue());
        else if (value instanceof Byte)
            this.writeByte(((Byte) value).byteValue());
        else if (value instanceof byte[])
            this.writeBytes((byte[]) value);
        else if (value instanceof Character)
            this.writeChar(((Character) value).charValue());
        else if (value instanceof Double)
            this.writeDouble(((Double) value).doubleValue());
        else if (value instanceof Float)
            this.writeFloat(((Float) value).floatValue());
        else if (value instanceof Integer)
            this.writeInt(((Integer) value).intValue());
        else if (value instanceof Long)
            this.writeLong(((Long) value).longValue());
        else if (value instanceof Short)
            this.writeShort(((Short) value).shortValue());
        else if (value instanceof String)
            this.writeString((String) value);
        else
            throw new EMessageFormatException("");
    }

    public void writeShort(short value) throws IOException
    {
        output.writeByte(TYPE_SHORT);
        output.writeShort(value);
    }

    public void writeString(String value) throws IOException
    {
        // Null and empty strings write only a code byte, e.g. "" gives the single byte 10, while
        // "ab" gives code 8, a two-byte length of 2, then the two bytes.
        if (value == null)
            output.writeByte(TYPE_NULL_STRING);
        else if (value.length() == 0)
            output.writeByte(TYPE_EMPTY_STRING);
        else
        {
            output.writeByte(TYPE_STRING);
            // writeUTF throws UTFDataFormatException when the encoded form exceeds 65535 bytes,
            // after the code byte has already been written.
            output.writeUTF(value);
        }
    }

}
