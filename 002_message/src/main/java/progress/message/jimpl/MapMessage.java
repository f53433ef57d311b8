package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.util.jclient.StreamMessageInputStream;
import progress.message.util.jclient.StreamMessageOutputStream;
import progress.message.zclient.Envelope;

/**
 * Implementation of the JMS MapMessage interface.  For complete API
 * documentation, refer to the JMS specification.
 */
public class MapMessage extends Message implements progress.message.jclient.MapMessage {

    /**
     * Transient, so Java serialization skips it; the body reaches the envelope only through
     * marshal() and is rebuilt by the Envelope constructor.
     */
    private transient Hashtable map = new Hashtable ();

    /**
     * External constructor used for creating messages to be sent out from the application.
     */
    public MapMessage () {
        // 3 is the map message type
        super((short) 3);
    } // constructor

    /**
     * Internal constructor used to create messages that are received by the application.
     *
     * @param e the envelope to wrap with the message.
     */
    MapMessage(Envelope e) throws IOException, javax.jms.MessageFormatException {
        // The body layout read here must match marshal(): one int count, then that many (String,
        // Object) pairs. Reading in any other order misaligns every later pair.
        super(e);

        // read the number of map items we have to read from the byte buffer ...
        int mapSize = envelope.getMessage().readInt();

        // Reads from the same message buffer the count was just taken from, so the first pair
        // follows the count.
        StreamMessageInputStream bufStream =
            new StreamMessageInputStream(envelope.getMessage());

        // read the pairs (String, Object) until we reach the
        // number of map items

        for (int i = 0; i < mapSize; i++) {
            String key = bufStream.readString();
            Object value = bufStream.readObject();
            // A duplicate key in the data keeps only its last value. Hashtable rejects null keys
            // and values, so a pair that decodes to null ends construction with
            // NullPointerException.
            map.put(key, value);
        } // for

    } // constructor

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void clearBody() throws JMSException {
        super.clearBody();
        // A fresh table is assigned instead of clearing the old one, so an Enumeration already
        // returned by getMapNames keeps walking the old entries.
        map = new Hashtable ();
    } // clearBody


    /**
     * Create a clone of this map message.
     */
    public Object clone () {
        MapMessage cloneMessage = (MapMessage) super.clone ();

        // Gives the copy its own table, so puts and removes on one message do not show in the
        // other. Hashtable.clone is shallow, so byte[] values stay shared between the two.
        cloneMessage.map = (Hashtable) this.map.clone ();
        return cloneMessage;
    } // clone

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public boolean getBoolean(String name)
        throws JMSException {

        // A missing name gives null, and Boolean.valueOf(null) is false. Any String other than
        // "true" (any case) is also false.
        Object result = map.get(name);
        if (result instanceof Boolean) {
            return ((Boolean) result).booleanValue();
        } else if (result == null || result instanceof String) {
            return Boolean.valueOf((String) result).booleanValue();
        } else {
            throw new MessageFormatException("");
        }
    } // getBoolean

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public byte getByte(String name)
        throws JMSException {

        // A missing name has no branch of its own and ends in MessageFormatException. A String
        // that does not parse throws NumberFormatException from Byte.parseByte.
        Object result = map.get(name);
        if (result instanceof Byte) {
            return ((Byte) result).byteValue();
        } else if (result instanceof String) {
            return Byte.parseByte((String) result);
        } else {
            throw new MessageFormatException("");
        }
    } // getByte

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public byte[] getBytes(String name)
        throws JMSException {

        Object result = map.get(name);

        // A missing name returns null here, unlike the numeric getters.
        if (result == null)
            return null;

        if (result instanceof byte []) {
            // Returns the stored array itself, so writes by the caller change this message's body.
            return ((byte []) result);
        } else {
            throw new MessageFormatException("");
        }
    } // getBytes

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public char getChar(String name)
        throws JMSException {
        // A missing name throws NullPointerException, not MessageFormatException.
        Object result = map.get(name);
        if (result instanceof Character) {
            return ((Character) result).charValue();
        } else if (result == null) {
            throw new NullPointerException();
        } else {
            throw new MessageFormatException("");
        }
    } // getChar

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public double getDouble(String name)
        throws JMSException {

        // Float widens to double exactly, so 0.1f reads back as 0.10000000149011612. A missing
        // name ends in MessageFormatException.
        Object result = map.get(name);
        if (result instanceof Double) {
            return ((Double) result).doubleValue();
        } else if (result instanceof Float) {
            return ((Float) result).doubleValue();
        } else if (result instanceof String) {
            return Double.valueOf((String) result).doubleValue();
        } else {
            throw new MessageFormatException("");
        }
    } // getDouble

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public float getFloat(String name)
        throws JMSException {

        // Only Float or String is accepted; a stored Double is rejected rather than narrowed.
        Object result = map.get(name);
        if (result instanceof Float) {
            return ((Float) result).floatValue();
        } else if (result instanceof String) {
            return Float.valueOf((String) result).floatValue();
        } else {
            throw new MessageFormatException("");
        }
    } // getFloat

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public int getInt(String name)
        throws JMSException {

        // Only lossless widenings are accepted (Byte, Short, Integer); a stored Long is rejected.
        // The String "42" gives 42, and "4.2" throws NumberFormatException.
        Object result = map.get(name);
        if (result instanceof Integer) {
            return ((Integer) result).intValue();
        } else if (result instanceof Byte) {
            return ((Byte) result).intValue();
        } else if (result instanceof Short) {
            return ((Short) result).intValue();
        } else if (result instanceof String) {
            return Integer.parseInt((String) result);
        } else {
            throw new MessageFormatException("");
        }
    } // getInt

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public long getLong(String name)
        throws JMSException {

        // Byte, Short and Integer widen to long. Float and Double are rejected.
        Object result = map.get(name);
        if (result instanceof Long) {
            return ((Long) result).longValue();
        } else if (result instanceof Byte) {
            return ((Byte) result).longValue();
        } else if (result instanceof Short) {
            return ((Short) result).longValue();
        } else if (result instanceof Integer) {
            return ((Integer) result).longValue();
        } else if (result instanceof String) {
            return Long.parseLong((String) result);
        } else {
            throw new MessageFormatException("");
        }
    } // getLong

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public Enumeration getMapNames()
        throws JMSException {
        // Names come in Hashtable order, not the order they were set.
        return map.keys();
    } // getMapNames

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public Object getObject(String name)
        throws JMSException {
        // A missing name returns null. A byte[] value is the stored array, not a copy.
        return map.get(name);
    }

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public short getShort(String name)
        throws JMSException {

        // Only Byte widens to short; an Integer is rejected even when it would fit.
        Object result = map.get(name);
        if (result instanceof Short) {
            return ((Short) result).shortValue();
        } else if (result instanceof Byte) {
            return ((Byte) result).shortValue();
        } else if (result instanceof String) {
            return Short.parseShort((String) result);
        } else {
            throw new MessageFormatException("");
        }
    } // getShort

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public String getString(String name)
        throws JMSException {

        // Every primitive wrapper converts through String.valueOf, so a Double 1.0 gives "1.0". A
        // byte[] value throws MessageFormatException, and a missing name returns null.
        Object result = map.get(name);
        if (result instanceof Boolean) {
            return (String.valueOf(((Boolean) result).booleanValue()));
        } else if (result instanceof Byte) {
            return (String.valueOf(((Byte) result).byteValue()));
        } else if (result instanceof Character) {
            return (String.valueOf(((Character) result).charValue()));
        } else if (result instanceof Double) {
            return (String.valueOf(((Double) result).doubleValue()));
        } else if (result instanceof Float) {
            return (String.valueOf(((Float) result).floatValue()));
        } else if (result instanceof Integer) {
            return (String.valueOf(((Integer) result).intValue()));
        } else if (result instanceof Long) {
            return (String.valueOf(((Long) result).longValue()));
        } else if (result instanceof Short) {
            return (String.valueOf(((Short) result).shortValue()));
        } else if (result instanceof String) {
            return ((String) result);
        } else if (result == null) {
            return null;
        } else {
            throw new MessageFormatException("");
        }
    } // getString


    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public boolean itemExists(String name)
        throws JMSException {
        return map.containsKey(name);
    } // itemExists

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void marshal() throws JMSException {
        // Order matters: the header goes first, then the old body is dropped, then the count and
        // the pairs are written in the layout the Envelope constructor reads.
        super.marshal();
        // remove the data from the previously created buffer
        envelope.getMessage().setBody(null);

        // write the number of items at the beginning of the array ..
        envelope.getMessage().writeInt(map.size());

        // Writes into the message buffer that the count was just written to, so the pairs follow
        // the count.
        StreamMessageOutputStream bufStream =
            new StreamMessageOutputStream(envelope.getMessage());

        // write the pairs (String, Object) until we run out of items

        Enumeration actualKeys = map.keys();
        // If an IOException stops the loop, the count is already written but not all pairs are.
        while (actualKeys.hasMoreElements()) {
            try {
                // The cast holds because every key enters the table through a String name.
                String key = (String) actualKeys.nextElement();

                bufStream.writeString(key);
                bufStream.writeObject(map.get(key));

            } catch (IOException e) {
                // if an IO exception was caught, wrap it in a JMS Exception
                // to be thrown to the application
                throw JMSExceptionUtil.createJMSException(e);
            } // catch (IOException)
        } // while
    } // marshal

    /**
     * Creates a protected clone of this message, with its own copy of the map.
     */
    public Object protectedClone() {
        MapMessage msg = (MapMessage) super.protectedClone();
        // Same as clone(): the copy gets its own table, and byte[] values stay shared.
        msg.map = (Hashtable) this.map.clone ();
        return msg;
    }

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void setBoolean(String name, boolean value)
        throws JMSException {
        // if the message body is not writeable, throw an exception
        if (bodyReadOnly) {
            // Every setter checks bodyReadOnly before touching the table, so a rejected call
            // leaves the body unchanged. A null name throws NullPointerException from
            // Hashtable.put.
            throw new javax.jms.MessageNotWriteableException(prAccessor.getString("MAP_MSG_BODY_READ_ONLY"));
        } // if
        map.put(name, new Boolean(value));
    } // setBoolean

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void setByte(String name, byte value)
        throws JMSException {
        // if the message body is not writeable, throw an exception
        if (bodyReadOnly) {
            throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
        } // if
        map.put(name, new Byte(value));
    } // setByte

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void setBytes(String name, byte [] value)
        throws JMSException {
        // if the message body is not writeable, throw an exception
        if (bodyReadOnly) {
            throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
        } // if
        if (value == null) {
            // Hashtable cannot store null, so a null value removes the entry. After that, getBytes
            // returns null and itemExists returns false.
            if (map.get(name) != null) {
                map.remove(name);
            }
        } else {
            // Stores the caller's array without copying, unlike the offset/length overload; later
            // writes by the caller change the body.
            map.put(name, value);
        }
    } // setBytes

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void setBytes(String name, byte [] value, int offset, int length)
        throws JMSException {
        // if the message body is not writeable, throw an exception
        if (bodyReadOnly) {
            throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
        } // if
        if (value == null) {
            if (map.get(name) != null) {
                map.remove(name);
            }
        } else {
            // the caller can modify the array without having effects
            // on the internal array of bytes - we have to copy.
            byte [] internalValue = new byte[length];
            // A 10-byte value with offset 2 and length 3 stores bytes 2 to 4. A negative length
            // throws NegativeArraySizeException one line earlier. A range past the array's end
            // throws IndexOutOfBoundsException, and nothing is stored.
            System.arraycopy(value, offset, internalValue, 0, length);
            map.put(name, internalValue);
        } // else
    } // setBytes

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void setChar(String name, char value)
        throws JMSException {
        // if the message body is not writeable, throw an exception
        if (bodyReadOnly) {
            throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
        } // if
        map.put(name, new Character(value));
    } // setChar

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void setDouble(String name, double value)
        throws JMSException {
        // if the message body is not writeable, throw an exception
        if (bodyReadOnly) {
            throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
        } // if
        map.put(name, new Double(value));
    } // setDouble

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void setFloat(String name, float value)
        throws JMSException {
        // if the message body is not writeable, throw an exception
        if (bodyReadOnly) {
            throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
        } // if
        map.put(name, new Float(value));
    } // setFloat

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void setInt(String name, int value)
        throws JMSException {
        // if the message body is not writeable, throw an exception
        if (bodyReadOnly) {
            throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
        } // if
        map.put(name, new Integer(value));
    } // setInt

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void setLong(String name, long value)
        throws JMSException {
        // if the message body is not writeable, throw an exception
        if (bodyReadOnly) {
            throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
        } // if
        map.put(name, new Long(value));
    } // setLong

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void setObject(String name, Object value)
        throws JMSException {
        // if the message body is not writeable, throw an exception
        if (bodyReadOnly) {
            throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
        } // if
        // Null removes the entry. Only the listed wrapper types, String and byte[] are stored;
        // anything else is rejected before the table changes. A byte[] is kept without copying.
        if (value == null) {
            if (map.get(name) != null) {
                map.remove(name);
            }
        } else if (value instanceof Boolean || value instanceof Byte || value instanceof Short
                   || value instanceof Character || value instanceof Integer
                   || value instanceof Long || value instanceof Float
                   || value instanceof Double || value instanceof String
                   || value instanceof byte[]) {
            map.put(name, value);
        } else {
            throw new MessageFormatException("");
        }
    } // setObject

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void setShort(String name, short value)
        throws JMSException {
        // if the message body is not writeable, throw an exception
        if (bodyReadOnly) {
            throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
        } // if
        map.put(name, new Short(value));
    } // setShort

    /**
     * See full description in JMS Specification.
     *
     * @throws JMSException on various failures.
     */
    public void setString(String name, String value)
        throws JMSException {
        // if the message body is not writeable, throw an exception
        if (bodyReadOnly) {
            throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
        } // if
        // Null removes the entry, so getString on that name then returns null.
        if (value == null) {
            if (map.get(name) != null) {
                map.remove(name);
            }
        } else {
            map.put(name, value);
        }
    } // setString


} // end MapMessage
