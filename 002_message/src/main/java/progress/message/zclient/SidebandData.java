package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.util.TypedInputStream;
import progress.message.util.TypedOutputStream;

/**
 * Optional message metadata serialized as an int total length (including itself), a short body
 * type, a short flag mask, and then only the fields whose flags are set, in flag-bit order. The
 * dirty flag marks when rawBuffer no longer matches the fields.
 */
public class SidebandData implements Cloneable {
  final static short TYPE_FLAG = 0x1;
  final static short BROKER_CONNECTION_FLAG = 0x2;
  final static short CORRELATION_ID_FLAG = 0x4;
  final static short REPLY_TO_FLAG = 0x8;
  final static short TIMESTAMP_FLAG = 0x10;
  final static short ROUTING_FLAG = 0x20;
  final static short PROPERTIES_FLAG = 0x40;

  private boolean dirty = true;
  private byte[] rawBuffer = null;

  short bodyType;
  String type       = "";
  String correlationID = "";
  String replyTo    = "";
  long timestamp;
  String routing;
  long brokerID;
  long connectionAndLocalID;
  String connectionID = "";
  boolean hasConnectionInfo = false;
  int serializedLength = 0;
  private Hashtable properties;

  public Object clone() {
    try {
      SidebandData toReturn = (SidebandData)super.clone();
      if (properties != null) {
        toReturn.properties = (Hashtable)properties.clone();
      }
      // Only a clean object has a rawBuffer that matches its fields. A dirty clone re-serializes
      // on its own first sync, so no copy is made.
      if (! dirty) {
        // Deep clone the raw buffer so that the original object can be updated
        // independently
        toReturn.rawBuffer = new byte[rawBuffer.length];
        System.arraycopy(rawBuffer, 0, toReturn.rawBuffer, 0, rawBuffer.length);
      }
      return toReturn;
    }
    catch (CloneNotSupportedException ex) {
      throw new EAssertFailure(ex.toString(), ex);
    }
  }

  public int fromByteArray(byte[] invalue, int offset) {
    return fromByteArray(invalue, offset, true);
  }

  /**
   * With copy false, rawBuffer aliases the caller's array and does not start at the offset. The
   * buffer is then valid only for offset 0, which is how readFromStream calls this.
   */
  public int fromByteArray(byte[] invalue, int offset, boolean copy) {
    ByteArrayInputStream bIn = new ByteArrayInputStream(invalue, offset, invalue.length - offset);
    DataInputStream inVal = new DataInputStream(bIn);
    TypedInputStream tIn = new TypedInputStream(inVal);
    // A parse error throws IllegalArgumentException, as a bad length does; fields read before
    // the failure remain set.
    int length = 0;
    try {
      length = inVal.readInt();
      type         = "";
      correlationID  = "";
      replyTo     = "";
      hasConnectionInfo = false;
      connectionID = "";
      brokerID = 0;
      connectionAndLocalID = 0;
      timestamp = 0;
      routing = null;
      properties = null;

      // Get the body type
      bodyType = inVal.readShort();

      // See which other fields should be read
      short flags  = inVal.readShort();
      if ((flags & TYPE_FLAG) != 0) {
        type       = inVal.readUTF();
      }
      if ((flags & BROKER_CONNECTION_FLAG) != 0) {
        hasConnectionInfo = true;
        connectionID = inVal.readUTF();
        brokerID = inVal.readLong();
        connectionAndLocalID = inVal.readLong();
      }
      if ((flags & CORRELATION_ID_FLAG) != 0) {
        correlationID  = inVal.readUTF();
      }
      if ((flags & REPLY_TO_FLAG) != 0) {
        replyTo     = inVal.readUTF();
      }
      if ((flags & TIMESTAMP_FLAG) != 0) {
        timestamp   = inVal.readLong();
      }
      if ((flags & ROUTING_FLAG) != 0) {
        routing     = inVal.readUTF();
      }
      if ((flags & PROPERTIES_FLAG) != 0) {
        int numProperties = inVal.readInt();
        if (numProperties < 0) {
          throw new IOException("Invalid property count: " + numProperties);
        }
        // Capacity is capped by the remaining bytes, so a huge count read from the wire cannot
        // force a huge allocation before reading fails.
        properties = new Hashtable(Math.min(numProperties, bIn.available()));
        synchronized (properties) {
          for (int i=0; i<numProperties; i++) {
            String key = inVal.readUTF();
            Object value = tIn.readObject();
            properties.put(key, value);
          }
        }
      }
    }
    catch (Exception ex) {
      throw new IllegalArgumentException("Invalid sideband record: " + ex, ex);
    }
    // Validated after parsing, so a bad length still leaves the fields updated but rawBuffer
    // unchanged.
    if (length < 0 || length > invalue.length - offset) {
      throw new IllegalArgumentException("Invalid sideband length: " + length);
    }
    serializedLength = length;
    if (copy) {
      // Always a new buffer: the old one may be shared with a shallow clone or be a caller's
      // array, and writeToStream and toByteArray send the whole array.
      rawBuffer = new byte[length];
      System.arraycopy(invalue, offset, rawBuffer, 0, length);
    }
    else {
      rawBuffer = invalue;
    }
    dirty = false;
    return length;
  }

  /**
   * Returns the type of the body that this sideband data is associated with
   */
  public short getBodyType() {
    return bodyType;
  }

  public long getBrokerID() {
    return brokerID;
  }

  public long getConnectionAndLocalID() {
    return connectionAndLocalID;
  }

  /**
   * Retrieves the correlation ID of the message
   */
  public String getCorrelationID() {
    return correlationID;
  }

  /**
   * The caller may mutate the returned table, so the object is marked dirty even when nothing
   * changes.
   */
  public Hashtable getProperties() {
    if (properties == null) {
      properties = new Hashtable();
    }
    dirty = true;
    return properties;
  }

  /**
   * Returns the raw sideband buffer
   */
  public byte[] getRawSidebandBuffer() {
    sync();
    return rawBuffer;
  }

  /**
   * Returns the replyTo for this message
   */
  public String getReplyTo() {
    return replyTo;
  }

  /**
   * Returns the routing mode to be used when submitting the message to the broker.
   * The default for this is null.
   */
  public String getRouting() {
    return routing;
  }

  public int getSerializedLength() {
    sync();
    return serializedLength;
  }

  /**
   * Return the timestamp of the message being sent
   */

  public long getTimestamp() {
    return timestamp;
  }
  /**
   * Returns the type of the message, this can be considered the OP code
   * for this message, but may be empty
   */
  public String getType() {
    return type;
  }

  public boolean isDirty() {
    return dirty;
  }

  /**
   * The length prefix counts its own 4 bytes, so anything under 4 is impossible. The prefix is
   * written back in so that rawBuffer holds the full record at offset 0.
   */
  public int readFromStream(InputStream in) throws IOException {
    int n = StreamUtil.readInt(in);
    if (n < 4) {
      throw new IOException("Invalid sideband length: " + n);
    }
    ByteArrayOutputStream bOut = new ByteArrayOutputStream(Math.min(n, SessionConfig.IO_BUFFER_SIZE));
    byte[] header = new byte[4];
    ArrayUtil.writeInt(header, 0, n);
    bOut.write(header, 0, 4);
    int remaining = n - 4;
    // Reads in chunks of at most IO_BUFFER_SIZE, so a large declared length never allocates
    // everything up front; a truncated stream fails in readBytes.
    byte[] chunk = new byte[Math.min(remaining, SessionConfig.IO_BUFFER_SIZE)];
    while (remaining > 0) {
      int count = Math.min(remaining, chunk.length);
      StreamUtil.readBytes(in, chunk, 0, count);
      bOut.write(chunk, 0, count);
      remaining -= count;
    }
    rawBuffer = bOut.toByteArray();
    try {
      fromByteArray(rawBuffer, 0, false);
    }
    catch (IllegalArgumentException e) {
      throw new IOException(e.getMessage(), e);
    }
    return n;
  }

  void setBodyType(short value) {
    bodyType     = value;
    dirty = true;
  }

  void setCorrelationID(String value) {
    correlationID = value;
    dirty = true;
  }

  void setBrokerAndConnection(long brokerID, long connectionAndLocalID, String connectionID) {
    this.brokerID = brokerID;
    this.connectionAndLocalID = connectionAndLocalID;
    this.connectionID = connectionID;
    this.hasConnectionInfo = true;
    dirty = true;
  }

  /**
   * Copies the table, so later changes to the caller's table do not leak in. A null argument
   * throws.
   */
  public void setProperties(Hashtable properties) {
    this.properties = (Hashtable)properties.clone();
    dirty = true;
  }

  void setReplyTo(String value) {
    replyTo = value;
    dirty = true;
  }
  void setRouting(String value) {
    routing = value;
    dirty = true;
  }

  /**
   * Sets the timestamp of the message being sent
   */
  void setTimestamp(long value) {
    timestamp = value;
    dirty = true;
  }
  void setType(String value) {
    type       = value;
    dirty = true;
  }

  /**
   * Shares the raw buffer with the original, unlike clone. This is only sound while neither side
   * writes into the array.
   */
  public Object shallowClone() {
    try {
      SidebandData toReturn = (SidebandData)super.clone();
      if (properties != null) {
        toReturn.properties = (Hashtable)properties.clone();
      }
      return toReturn;
    }
    catch (CloneNotSupportedException ex) {
      throw new EAssertFailure(ex.toString(), ex);
    }
  }

  public void sync() {
    if (isDirty()) {
      // Write all the data to an off-line buffer
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      DataOutputStream outValue = new DataOutputStream(bOut);
      TypedOutputStream tOut = new TypedOutputStream(outValue);
      try {
        // Write a 0 length that will be updated with the actual length when we're done
        outValue.writeInt(0);

        // Write the data type the body was assocated with
        outValue.writeShort(bodyType);

        // Determine which fields to write out
        short flags = 0;
        if (type != null && !type.equals("")) {
          flags |= TYPE_FLAG;
        }
        if (hasConnectionInfo) {
          flags |= BROKER_CONNECTION_FLAG;
        }
        if (correlationID != null && !correlationID.equals("")) {
          flags |= CORRELATION_ID_FLAG;
        }
        if (replyTo != null && !replyTo.equals("")) {
          flags |= REPLY_TO_FLAG;
        }
        // A timestamp of 0 is never written, so it reads back as "unset". An empty type,
        // correlation ID or replyTo is treated as absent in the same way, while an empty routing
        // is still sent.
        if (timestamp != 0) {
          flags |= TIMESTAMP_FLAG;
        }
        if (routing != null) {
          flags |= ROUTING_FLAG;
        }
        if (properties != null && properties.size() > 0) {
          flags |= PROPERTIES_FLAG;
        }

        // Write out the flags indicating which fields will be written
        outValue.writeShort(flags);

        // Write out each field whose flag is set
        if ((flags & TYPE_FLAG) != 0) {
          outValue.writeUTF(type);
        }
        if ((flags & BROKER_CONNECTION_FLAG) != 0) {
          outValue.writeUTF(connectionID);
          outValue.writeLong(brokerID);
          outValue.writeLong(connectionAndLocalID);
        }
        if ((flags & CORRELATION_ID_FLAG) != 0) {
          outValue.writeUTF(correlationID);
        }
        if ((flags & REPLY_TO_FLAG) != 0) {
          outValue.writeUTF(replyTo);
        }
        if ((flags & TIMESTAMP_FLAG) != 0) {
          outValue.writeLong(timestamp);
        }
        if ((flags & ROUTING_FLAG) != 0) {
          outValue.writeUTF(routing);
        }
        if ((flags & PROPERTIES_FLAG) != 0) {
          // Locked so that the size, keys and values come from one consistent view of the table;
          // keys and elements are assumed to enumerate in the same order.
          synchronized (properties) {
            outValue.writeInt(properties.size());
            Enumeration keys = properties.keys();
            Enumeration values = properties.elements();
            while (keys.hasMoreElements()) {
              outValue.writeUTF((String)keys.nextElement());
              tOut.writeObject(values.nextElement());
            }
          }
        }
        bOut.flush();
      }
      catch (Exception ex) {
        // A string over the UTF limit or a property value of an unsupported type; as in
        // MgramPayload.build, nothing partial is kept or sent.
        throw new EAssertFailure(ex.toString(), ex);
      }

      // Everything is written out; patch the actual length into the first four bytes
      byte[] tmp = bOut.toByteArray();

      ByteArrayOutputStream lengthBytes = new ByteArrayOutputStream(4);
      DataOutputStream out = new DataOutputStream(lengthBytes);

      try {
        // The length counts the 4-byte header itself, matching what readFromStream and
        // fromByteArray expect.
        out.writeInt(tmp.length);
        out.flush();
      }
      catch (Exception e) {
      }
      System.arraycopy(lengthBytes.toByteArray(), 0, tmp, 0, 4);
      rawBuffer = tmp;
      serializedLength = tmp.length;

      dirty = false;
    }
  }

  public byte[] toByteArray() {
    sync();
    byte[] returnValue = new byte[rawBuffer.length];
    System.arraycopy(rawBuffer, 0, returnValue, 0, rawBuffer.length);
    return returnValue;
  }

  public void writeToStream(OutputStream out) throws IOException {
    sync();
    out.write(rawBuffer);
  }
}
