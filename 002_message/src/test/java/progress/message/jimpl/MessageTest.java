/*
 * Tests the implementation message classes directly, without a broker: read-only bodies and
 * properties and their clearing, the conversions allowed between map, stream and property types,
 * zero-length and null byte fields, and reads past the end of a body. expect() runs an Action
 * lambda and passes only when that lambda throws an instance of the given type. A stream read that
 * fails a conversion is checked to leave the read position where it was.
 */
package progress.message.jimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Collections;

import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import org.junit.Test;

public class MessageTest
{
    /**
     * Declares throws Exception so the lambdas can call methods that throw checked JMS exceptions,
     * which Runnable would not allow.
     */
    private interface Action
    {
        void run() throws Exception;
    }

    private static void expect(Class<? extends Throwable> type, Action action) throws Exception
    {
        try
        {
            action.run();
            // fail throws an AssertionError, an Error and not an Exception, so the catch below
            // does not swallow it.
            fail("expected " + type.getName());
        }
        catch (Exception e)
        {
            // An exception of another type is rethrown, so the test fails with the real cause.
            if (!type.isInstance(e))
                throw e;
        }
    }

    @Test
    public void readOnlyBodyAndPropertiesRefuseWritesUntilCleared() throws Exception
    {
        final TextMessage text = new TextMessage();
        final BytesMessage bytes = new BytesMessage();
        final MapMessage map = new MapMessage();
        final StreamMessage stream = new StreamMessage();
        final ObjectMessage object = new ObjectMessage();
        Message[] all = { text, bytes, map, stream, object };
        for (int i = 0; i < all.length; i++)
        {
            // Both flags are set on all five message types.
            all[i].setBodyReadOnly(true);
            all[i].setPropertiesReadOnly(true);
        }
        expect(MessageNotWriteableException.class, () -> text.setText("a"));
        expect(MessageNotWriteableException.class, () -> bytes.writeInt(1));
        expect(MessageNotWriteableException.class, () -> map.setInt("a", 1));
        expect(MessageNotWriteableException.class, () -> stream.writeInt(1));
        expect(MessageNotWriteableException.class, () -> object.setObject("a"));
        expect(MessageNotWriteableException.class, () -> text.setIntProperty("p", 1));
        for (int i = 0; i < all.length; i++)
        {
            // clearBody and clearProperties lift the read-only state, so the same writes now
            // succeed.
            all[i].clearBody();
            all[i].clearProperties();
        }
        text.setText("a");
        bytes.writeInt(1);
        map.setInt("a", 1);
        stream.writeInt(1);
        object.setObject("a");
        text.setIntProperty("p", 1);
        assertEquals("a", text.getText());
    }

    @Test
    public void mapAndStreamConvertAsTheSpecAllows() throws Exception
    {
        final MapMessage map = new MapMessage();
        map.setShort("short", (short) 5);
        map.setString("text", "12");
        map.setString("word", "x");
        map.setFloat("float", 1.5f);
        // A short widens to long and reads as its string form.
        assertEquals(5L, map.getLong("short"));
        assertEquals("5", map.getString("short"));
        // A numeric string parses on read: "12" gives 12.
        assertEquals(12, map.getInt("text"));
        assertEquals(1.5, map.getDouble("float"), 0);
        // Narrowing a short to byte, reading a float as long, and reading a string as bytes are
        // all refused.
        expect(MessageFormatException.class, () -> map.getByte("short"));
        expect(MessageFormatException.class, () -> map.getLong("float"));
        expect(MessageFormatException.class, () -> map.getBytes("text"));
        // A string that is not a number fails with NumberFormatException rather than
        // MessageFormatException.
        expect(NumberFormatException.class, () -> map.getInt("word"));

        final StreamMessage stream = new StreamMessage();
        stream.writeInt(7);
        stream.writeString("8");
        stream.writeFloat(2.5f);
        // reset makes the stream readable from its first field.
        stream.reset();
        // The failed readShort does not move past the int, which the next line still reads as a
        // long.
        expect(MessageFormatException.class, () -> stream.readShort());
        assertEquals(7L, stream.readLong());
        // The string "8" reads as the int 8.
        assertEquals(8, stream.readInt());
        // A float cannot be read as long, and the same field then still reads as the double 2.5.
        expect(MessageFormatException.class, () -> stream.readLong());
        assertEquals(2.5, stream.readDouble(), 0);
    }

    @Test
    public void emptyAndNullByteFieldsReadBackAsWritten() throws Exception
    {
        byte[] data = { 1, 2, 3 };
        BytesMessage bytes = new BytesMessage();
        // Offset 1 with length 0 writes no bytes.
        bytes.writeBytes(data, 1, 0);
        bytes.reset();
        assertEquals(0, bytes.getBodyLength());

        MapMessage map = new MapMessage();
        map.setBytes("empty", data, 1, 0);
        // An empty byte field reads back as an empty array, not null.
        assertEquals(0, map.getBytes("empty").length);

        final StreamMessage stream = new StreamMessage();
        stream.writeBytes(data, 1, 0);
        stream.writeBytes(null);
        stream.writeInt(4);
        stream.writeInt(5);
        stream.reset();
        final byte[] buf = new byte[8];
        // The empty field reads as 0 bytes and the null field as -1.
        assertEquals(0, stream.readBytes(buf));
        assertEquals(-1, stream.readBytes(buf));
        assertEquals(4, stream.readInt());
        // The int field cannot be read as bytes, and the failed read does not consume it, so 5
        // still follows.
        expect(MessageFormatException.class, () -> stream.readBytes(buf));
        assertEquals(5, stream.readInt());
    }

    @Test
    public void readingPastTheEndGivesMessageEOFException() throws Exception
    {
        final BytesMessage bytes = new BytesMessage();
        bytes.writeShort((short) 1);
        bytes.reset();
        // writeShort adds two bytes to the body.
        assertEquals(2, bytes.getBodyLength());
        assertEquals(1, bytes.readShort());
        // A single-value read past the end throws, while readBytes at the end returns -1.
        expect(MessageEOFException.class, () -> bytes.readByte());
        assertEquals(-1, bytes.readBytes(new byte[4]));

        final StreamMessage stream = new StreamMessage();
        stream.writeInt(1);
        stream.reset();
        assertEquals(1, stream.readInt());
        // A stream read past its last field throws MessageEOFException.
        expect(MessageEOFException.class, () -> stream.readInt());
    }

    @Test
    public void propertiesConvertAsTheSpecAllows() throws Exception
    {
        final Message m = new Message();
        m.setByteProperty("byte", (byte) 3);
        m.setFloatProperty("float", 0.5f);
        m.setBooleanProperty("bool", true);
        m.setStringProperty("text", "4.5");
        m.setObjectProperty("long", new Long(9));
        // A byte property widens to long and reads as its string form.
        assertEquals(3L, m.getLongProperty("byte"));
        assertEquals("3", m.getStringProperty("byte"));
        assertEquals(0.5, m.getDoubleProperty("float"), 0);
        assertEquals("true", m.getStringProperty("bool"));
        // The string "4.5" parses to a float.
        assertEquals(4.5f, m.getFloatProperty("text"), 0);
        assertEquals(9L, m.getLongProperty("long"));
        // Widening a byte to float, narrowing a long to int, a float to long, and converting
        // between boolean and numbers are all refused.
        expect(MessageFormatException.class, () -> m.getFloatProperty("byte"));
        expect(MessageFormatException.class, () -> m.getIntProperty("long"));
        expect(MessageFormatException.class, () -> m.getLongProperty("float"));
        expect(MessageFormatException.class, () -> m.getIntProperty("bool"));
        expect(MessageFormatException.class, () -> m.getBooleanProperty("byte"));
        // "4.5" does not parse as an int, giving NumberFormatException.
        expect(NumberFormatException.class, () -> m.getIntProperty("text"));
        // Character is not an allowed type for an object property.
        expect(MessageFormatException.class, () -> m.setObjectProperty("c", new Character('c')));
        expect(IllegalArgumentException.class, () -> m.setIntProperty(null, 1));

        // a missing property reads as valueOf(null)
        assertFalse(m.getBooleanProperty("none"));
        assertNull(m.getStringProperty("none"));
        // A missing int reads like Integer.valueOf of null, which throws NumberFormatException.
        expect(NumberFormatException.class, () -> m.getIntProperty("none"));
        // Five names: the refused sets of "c" and of a null name added nothing.
        assertEquals(5, Collections.list(m.getPropertyNames()).size());
        m.clearProperties();
        assertFalse(m.propertyExists("byte"));
    }
}
