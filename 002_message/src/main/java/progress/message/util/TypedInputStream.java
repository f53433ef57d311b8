/*
 * Decodes values written by TypedOutputStream, where each value is a one-byte type code followed
 * by the DataInput encoding of that type. Each reader fetches a code unless one is already
 * pending, then reads the matching payload or converts a compatible one, such as widening a short
 * to an int or parsing a string. typeCode is the shared state: it is reset to -1 before the
 * payload is read, but stays set when a reader throws for an incompatible code, so the next call
 * reuses that code instead of reading another byte.
 */
package progress.message.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

public class TypedInputStream
{

    /**
     * Same numbering as TypedOutputStream's constants; the switches below match against that
     * class's copies.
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

    /**
     * -1 when no code has been read ahead; otherwise the code of the value the next reader will
     * decode.
     */
    private int typeCode = -1;
    private DataInput input = null;

    public TypedInputStream(DataInput input)
    {
        this.input = input;
    }

    private void resetTypeCode()
    {
        this.typeCode = -1;
    }

    /**
     * Reads len bytes in chunks of at most 8192, so the first allocation stays bounded however
     * large the length in the stream is, e.g. len 20000 reads 8192, 8192 and 3616.
     */
    private byte[] readByteArray(int len) throws IOException
    {
        if (len < 0)
            throw new IOException("Unexpected byte array length found in stream");
        byte[] chunk = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            // readFully throws EOFException if the stream ends before n bytes arrive.
            input.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Returns the pending code, reading a byte only when none is pending; it never resets the
     * code, so the next reader decodes the same value.
     */
    private int peekTypeCode() throws IOException
    {
        if (this.typeCode == -1)
            this.typeCode = input.readByte();
        return this.typeCode;
    }

    public boolean readBoolean()
        throws IOException, EMessageFormatException
    {
        if (this.typeCode == -1)
            this.typeCode = input.readByte();
        switch (this.typeCode)
        {
            case TypedOutputStream.TYPE_BOOLEAN:
                this.resetTypeCode();
                return input.readBoolean();
            case TypedOutputStream.TYPE_STRING:
                this.resetTypeCode();
                // Boolean(String) gives true only for "true", ignoring case; any other text gives
                // false.
                return new Boolean(input.readUTF()).booleanValue();
            case TypedOutputStream.TYPE_EMPTY_STRING:
            case TypedOutputStream.TYPE_NULL_STRING:
                this.resetTypeCode();
                return false;
        }
        // An unmatched code stays pending, so the caller can retry with another reader.
        throw new EMessageFormatException("");
    }

    public byte readByte() throws 
        IOException, EMessageFormatException
    {
        if (this.typeCode == -1)
            this.typeCode = input.readByte();
        switch (this.typeCode)
        {
            case TypedOutputStream.TYPE_BYTE:
                this.resetTypeCode();
                return input.readByte();
            case TypedOutputStream.TYPE_STRING:
                this.resetTypeCode();
                // Parses decimal text; text outside -128..127 throws NumberFormatException after
                // the code and string are already consumed.
                return new Byte(input.readUTF()).byteValue();
            case TypedOutputStream.TYPE_EMPTY_STRING:
            case TypedOutputStream.TYPE_NULL_STRING:
                this.resetTypeCode();
                return 0;
        }
        throw new EMessageFormatException("");
    }

    public int readBytes(byte[] value) throws IOException, EMessageFormatException
    {
        if (this.typeCode == -1)
            this.typeCode = input.readByte();
        switch (this.typeCode)
        {
            case TypedOutputStream.TYPE_BYTES:
                this.resetTypeCode();
                int len = input.readInt();
                if (len < 0)
                    throw new IOException("Unexpected byte array length found in stream");
                // Copies at most value.length bytes, e.g. a stored length of 10 into a 4-byte
                // array copies 4 and skips 6, so the stream lines up with the next value.
                int copied = (value.length > len) ? len : value.length;
                input.readFully(value, 0, copied);
                input.skipBytes(len - copied);
                return copied;
        }
        throw new EMessageFormatException("");
    }

    public char readChar()
        throws IOException, EMessageFormatException
    {
        if (this.typeCode == -1)
            this.typeCode = input.readByte();
        switch (this.typeCode)
        {
            case TypedOutputStream.TYPE_CHAR:
                this.resetTypeCode();
                // An empty UTF string gives char 0; otherwise only the first character is
                // returned.
                return input.readChar();
            case TypedOutputStream.TYPE_STRING:
                this.resetTypeCode();
                String s = input.readUTF();
                if (s.length() == 0)
                    return 0;
                else
                    return s.charAt(0);
            case TypedOutputStream.TYPE_EMPTY_STRING:
            case TypedOutputStream.TYPE_NULL_STRING:
                this.resetTypeCode();
                return 0;
        }
        throw new EMessageFormatException("");
    }

    public double readDouble()
        throws IOException, EMessageFormatException
    {
        if (this.typeCode == -1)
            this.typeCode = input.readByte();
        switch (this.typeCode)
        {
            case TypedOutputStream.TYPE_DOUBLE:
                this.resetTypeCode();
                return input.readDouble();
            case TypedOutputStream.TYPE_FLOAT:
                this.resetTypeCode();
                // Every float widens to a double exactly.
                return new Float(input.readFloat()).doubleValue();
            case TypedOutputStream.TYPE_STRING:
                this.resetTypeCode();
                return new Double(input.readUTF()).doubleValue();
        }
        throw new EMessageFormatException("");
    }

    public float readFloat() 
        throws IOException, EMessageFormatException
    {
        if (this.typeCode == -1)
            this.typeCode = input.readByte();
        switch (this.typeCode)
        {
            case TypedOutputStream.TYPE_FLOAT:
                this.resetTypeCode();
                return input.readFloat();
            case TypedOutputStream.TYPE_STRING:
                this.resetTypeCode();
                return new Float(input.readUTF()).floatValue();
        }
        throw new EMessageFormatException("");
    }

    public int readInt() throws IOException, EMessageFormatException
    {
        if (this.typeCode == -1)
            this.typeCode = input.readByte();
        switch (this.typeCode)
        {
            // Widens byte, short and int payloads; a long code is not accepted and falls through
            // to the exception.
            case TypedOutputStream.TYPE_BYTE:
                this.resetTypeCode();
                return input.readByte();
            case TypedOutputStream.TYPE_SHORT:
                this.resetTypeCode();
                return input.readShort();
            case TypedOutputStream.TYPE_INT:
                this.resetTypeCode();
                return input.readInt();
            case TypedOutputStream.TYPE_STRING:
                this.resetTypeCode();
                return new Integer(input.readUTF()).intValue();
        }
        throw new EMessageFormatException("");
    }

    public long readLong()
        throws IOException, EMessageFormatException
    {
        if (this.typeCode == -1)
            this.typeCode = input.readByte();
        switch (this.typeCode)
        {
            // Accepts every integer width, each sign-extended to a long.
            case TypedOutputStream.TYPE_BYTE:
                this.resetTypeCode();
                return input.readByte();
            case TypedOutputStream.TYPE_SHORT:
                this.resetTypeCode();
                return input.readShort();
            case TypedOutputStream.TYPE_INT:
                this.resetTypeCode();
                return input.readInt();
            case TypedOutputStream.TYPE_LONG:
                this.resetTypeCode();
                return input.readLong();
            case TypedOutputStream.TYPE_STRING:
                this.resetTypeCode();
                return new Long(input.readUTF()).longValue();
        }
        throw new EMessageFormatException("");
    }

    public Object readObject() throws IOException
    {
        if (this.typeCode == -1)
            this.typeCode = input.readByte();
        switch (this.typeCode)
        {
            case TypedOutputStream.TYPE_BOOLEAN:
                this.resetTypeCode();
                return new Boolean(input.readBoolean());
            case TypedOutputStream.TYPE_BYTE:
                this.resetTypeCode();
                return new Byte(input.readByte());
            case TypedOutputStream.TYPE_BYTES:
                this.resetTypeCode();
                // The length comes straight from the stream; readByteArray rejects negative
                // values.
                return readByteArray(input.readInt());
            case TypedOutputStream.TYPE_CHAR:
                this.resetTypeCode();
                return new Character(input.readChar());
            case TypedOutputStream.TYPE_DOUBLE:
                this.resetTypeCode();
                return new Double(input.readDouble());
            case TypedOutputStream.TYPE_FLOAT:
                this.resetTypeCode();
                return new Float(input.readFloat());
            case TypedOutputStream.TYPE_INT:
                this.resetTypeCode();
                return new Integer(input.readInt());
            case TypedOutputStream.TYPE_LONG:
                this.resetTypeCode();
                return new Long(input.readLong());
            case TypedOutputStream.TYPE_SHORT:
                this.resetTypeCode();
                return new Short(input.readShort());
            case TypedOutputStream.TYPE_STRING:
                this.resetTypeCode();
                return input.readUTF();
            // Null and empty strings both come back as "", so a null written by writeString does
            // not read back as null.
            case TypedOutputStream.TYPE_EMPTY_STRING:
            case TypedOutputStream.TYPE_NULL_STRING:
                this.resetTypeCode();
                return "";
        }
        // Unlike the typed readers, this throws IOException, and the code stays pending.
        throw new IOException("Unexpected type code found in stream");
    }

    public short readShort() throws IOException, EMessageFormatException
    {
        if (this.typeCode == -1)
            this.typeCode = input.readByte();
        switch (this.typeCode)
        {
            // Accepts byte and short payloads; int and long codes are refused rather than
            // narrowed.
            case TypedOutputStream.TYPE_BYTE:
                this.resetTypeCode();
                return (short) input.readByte();
            case TypedOutputStream.TYPE_SHORT:
                this.resetTypeCode();
                return input.readShort();
            case TypedOutputStream.TYPE_STRING:
                this.resetTypeCode();
                return new Short(input.readUTF()).shortValue();
        }
        throw new EMessageFormatException("");
    }

    public String readString()
        throws IOException, EMessageFormatException
    {
        if (this.typeCode == -1)
            this.typeCode = input.readByte();
        switch (this.typeCode)
        {
            // Turns any primitive payload into its String.valueOf text; only byte arrays are
            // refused.
            case TypedOutputStream.TYPE_BOOLEAN:
                this.resetTypeCode();
                return String.valueOf(input.readBoolean());
            case TypedOutputStream.TYPE_BYTE:
                this.resetTypeCode();
                return String.valueOf(input.readByte());
            case TypedOutputStream.TYPE_SHORT:
                this.resetTypeCode();
                return String.valueOf(input.readShort());
            case TypedOutputStream.TYPE_CHAR:
                this.resetTypeCode();
                return String.valueOf(input.readChar());
            case TypedOutputStream.TYPE_INT:
                this.resetTypeCode();
                return String.valueOf(input.readInt());
            case TypedOutputStream.TYPE_LONG:
                this.resetTypeCode();
                return String.valueOf(input.readLong());
            case TypedOutputStream.TYPE_FLOAT:
                this.resetTypeCode();
                return String.valueOf(input.readFloat());
            case TypedOutputStream.TYPE_DOUBLE:
                this.resetTypeCode();
                return String.valueOf(input.readDouble());
            case TypedOutputStream.TYPE_STRING:
                this.resetTypeCode();
                return input.readUTF();
            case TypedOutputStream.TYPE_EMPTY_STRING:
            case TypedOutputStream.TYPE_NULL_STRING:
                this.resetTypeCode();
                return "";
        }
        throw new EMessageFormatException("");
    }

}
