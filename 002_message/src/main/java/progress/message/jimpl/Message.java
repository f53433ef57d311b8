package progress.message.jimpl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.jclient.Channel;
import progress.message.jclient.Constants;
import progress.message.util.EAssertFailure;
import progress.message.zclient.Envelope;

/**
 * Implementation of the JMS Message interface over a zclient Envelope. For complete API
 * documentation, refer to the JMS specification.
 * <p>
 * Headers and properties are kept in the envelope as they are set, so they cross the wire with
 * it: priority, expiration and persistence in its Label; the destination as the subject of its
 * Message ("$Q.&lt;queue name&gt;" for a queue, the topic name for a topic); message ID (broker ID,
 * connection and local ID), timestamp, correlation ID, JMS type, reply-to (written as a subject),
 * the properties and the body type code in the sideband data of its mgram. The body is written
 * into the envelope's Message.
 */
public class Message implements javax.jms.Message, Cloneable {

    /** Subject prefix of a queue destination. */
    static final String QUEUE_PREFIX = "$Q.";

    /** The envelope holding the headers, the properties and the body. */
    Envelope envelope;

    /** Set while the body may only be read. */
    boolean bodyReadOnly = false;

    /** Set while the properties may only be read. */
    boolean propertiesReadOnly = false;

    /** Body type code: 0 none, 1 plain, 2 bytes, 3 map, 4 object, 5 stream, 6 text. */
    private short type;

    /** Message ID set by setJMSMessageID; when null the ID comes from the envelope. */
    private String messageID = null;
    /**
     * Kept apart from the label so that any value given reads back as set; the label records only
     * whether it equals PERSISTENT.
     */
    private int deliveryMode;
    /**
     * Held only in this object and never written into the envelope, so it does not travel with the
     * message.
     */
    private boolean redelivered = false;
    /**
     * Filled by getJMSDestination on first read. A null value is not cached, so each later call
     * decodes the subject again.
     */
    private Destination destination = null;
    private Destination replyTo = null;
    /**
     * The consumer that delivered the message. acknowledge() and the session's acknowledgement
     * both go through it.
     */
    private MessageConsumer consumer = null;
    private boolean acknowledgeEnabled = false;
    /**
     * Attached by setObjectProperty under Constants.CHANNEL and dropped by clearProperties.
     */
    private Channel channel = null;
    /** The message this one is a protected clone of, or null. */
    private Message original = null;

    /**
     * Constructs a message without a body.
     */
    public Message() {
        // Code 1 is the plain type, which createMessage rebuilds as Message through its default
        // case.
        this((short) 1);
    }

    /**
     * Constructs a message to be sent, with the JMS default delivery mode and priority.
     *
     * @param type the body type code
     */
    Message(short type) {
        this.type = type;
        envelope = new Envelope(new progress.message.zclient.Message());
        deliveryMode = DeliveryMode.PERSISTENT;
        // The label starts persistent to match deliveryMode; setJMSDeliveryMode keeps the two in
        // step.
        envelope.getLabel().setPersistent(true);
        // DEFAULT_PRIORITY is inherited from javax.jms.Message. The cast fits it to the label's
        // byte priority.
        envelope.getLabel().setPriority((byte) DEFAULT_PRIORITY);
    }

    /**
     * Constructs a message around a received envelope.
     *
     * @param envelope the envelope to wrap
     */
    Message(Envelope envelope) {
        this.envelope = envelope;
        type = envelope.getBodyType();
        // Rebuilt from the label's flag alone, so a received message only ever has one of the two
        // standard modes.
        deliveryMode = envelope.getLabel().isPersistent()
            ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT;
    }

    /**
     * Creates the message class that the body type code of the envelope names.
     *
     * @param env a received envelope
     * @return the message wrapping it
     */
    public static Message createMessage(Envelope env) throws JMSException {
        // Code 1 and any unknown code fall to the default case and become a plain Message; 0
        // becomes an EnvelopeMessage.
        switch (env.getBodyType()) {
        case 0:
            return new EnvelopeMessage(env);
        case 2:
            return new BytesMessage(env);
        case 3:
            try {
                return new MapMessage(env);
            } catch (IOException e) {
                // Reading the map body can fail with IOException, which is wrapped here.
                throw JMSExceptionUtil.createJMSException(e);
            }
        case 4:
            return new ObjectMessage(env);
        case 5:
            return new StreamMessage(env);
        case 6:
            return new TextMessage(env);
        default:
            return new Message(env);
        }
    }

    /**
     * Writes what is kept outside the envelope into it before the message is sent: the body type
     * code, read back by createMessage.
     */
    public void marshal() throws JMSException {
        // The envelope's body type is written only here. A message sent without marshal is rebuilt
        // by the receiver from whatever code the envelope held.
        envelope.setBodyType(type);
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    /**
     * A copy with its own envelope.
     */
    public Object clone() {
        // copy() is shallow, so cached destination, consumer, channel and original are shared;
        // only the envelope is replaced.
        Message m = copy();
        // With a deep-cloned envelope, header and property changes on either copy stay apart.
        // Because original is copied as is, a full clone of a protected clone still equals the
        // first message.
        m.envelope = (Envelope) envelope.deepClone();
        return m;
    }

    /**
     * A copy whose envelope shares label, body and mgram with this one until either side changes
     * them.
     */
    public Object protectedClone() {
        Message m = copy();
        m.envelope = (Envelope) envelope.protectedClone();
        // origin() rather than this: a clone of a clone points at the first message, so equality
        // never chains.
        m.original = origin();
        return m;
    }

    /**
     * A protected clone equals the message it was cloned from, so that the clone handed to the
     * application finds the delivered message kept by the session.
     */
    public boolean equals(Object o) {
        // Equality is identity of the origin. Two separate messages with equal content are never
        // equal.
        return o instanceof Message && ((Message) o).origin() == origin();
    }

    public int hashCode() {
        // Hashes the same origin that equals compares, so equal messages land in the same bucket.
        return System.identityHashCode(origin());
    }

    private Message origin() {
        return (original == null) ? this : original;
    }

    private Message copy() {
        try {
            return (Message) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this is not expected to happen and surfaces as an
            // assertion failure.
            throw new EAssertFailure(e.toString(), e);
        }
    }

    void setBodyReadOnly(boolean readOnly) {
        bodyReadOnly = readOnly;
    }

    void setPropertiesReadOnly(boolean readOnly) {
        propertiesReadOnly = readOnly;
    }

    /**
     * Stamps the message as sent now by the given connection; the message ID is built from
     * these values and the timestamp.
     *
     * @param brokerID the broker ID of the connection
     * @param connectionAndLocalID the connection ID prefix and the local message number
     * @param connectionKey the key of the connection
     */
    void setSenderInfo(long brokerID, long connectionAndLocalID, String connectionKey) {
        // An envelope with broker ID and connection/local ID both 0 reads as having no ID in
        // getJMSMessageID.
        envelope.setMessageID(brokerID, connectionAndLocalID, connectionKey);
        envelope.setTimestamp(System.currentTimeMillis());
    }

    /**
     * Sets or, with null, removes the extended type property.
     */
    void setExtendedType(String extendedType) {
        if (extendedType == null) {
            envelope.getProperties().remove(Constants.EXTENDED_TYPE);
        } else {
            envelope.setExtendedType(extendedType);
        }
    }

    public MessageConsumer getConsumer() {
        return consumer;
    }

    void setConsumer(MessageConsumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Lets acknowledge() act; set on messages delivered in a client acknowledged or transacted
     * session.
     */
    void enableAcknowledge() {
        acknowledgeEnabled = true;
    }

    /**
     * True when a Channel was attached with setObjectProperty(Constants.CHANNEL, channel).
     */
    public boolean hasChannelReference() {
        return channel != null;
    }

    public Channel getChannel() {
        return channel;
    }

    //
    // javax.jms.Message
    //

    /**
     * Acknowledges through the session of the consumer that delivered this message. Ignored
     * unless acknowledging was enabled.
     */
    public void acknowledge() throws JMSException {
        // Ignored both when acknowledging is not enabled and when no consumer is set, as on a
        // message the application built.
        if (acknowledgeEnabled && consumer != null) {
            consumer.session.acknowledge(this);
        }
    }

    public void clearBody() throws JMSException {
        envelope.getMessage().setBody(null);
        // Only the body and its read-only flag are reset; headers and properties stay.
        bodyReadOnly = false;
    }

    /**
     * The ID given by setJMSMessageID, or else "ID:" and the ID the sender put into the envelope,
     * or null when it has none.
     */
    public String getJMSMessageID() throws JMSException {
        // An ID given by setJMSMessageID wins. Otherwise both envelope parts 0 means the sender
        // never stamped one.
        if (messageID == null
            && (envelope.getBrokerID() != 0 || envelope.getConnectionAndLocalID() != 0)) {
            return "ID:" + envelope.getMessageID();
        }
        return messageID;
    }

    public void setJMSMessageID(String id) throws JMSException {
        messageID = id;
    }

    public long getJMSTimestamp() throws JMSException {
        return envelope.getTimestamp();
    }

    public void setJMSTimestamp(long timestamp) throws JMSException {
        envelope.setTimestamp(timestamp);
    }

    /**
     * The bytes are kept as the characters 0 to 255 of the correlation ID.
     */
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        String id = getJMSCorrelationID();
        try {
            // ISO-8859-1 maps each char 0 to 255 to the byte of the same value, e.g. U+00E9 to
            // 0xE9. A string ID with a char above 255 comes back with '?' for it.
            return (id == null) ? null : id.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 is a charset every Java platform must support.
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void setJMSCorrelationIDAsBytes(byte[] id) throws JMSException {
        try {
            // Each byte becomes the char of the same value, so getJMSCorrelationIDAsBytes returns
            // the same bytes.
            setJMSCorrelationID((id == null) ? null : new String(id, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void setJMSCorrelationID(String id) throws JMSException {
        envelope.setCorrelationID(id);
    }

    /**
     * The sideband carries an absent ID as "", which reads back as null.
     */
    public String getJMSCorrelationID() throws JMSException {
        return emptyToNull(envelope.getCorrelationID());
    }

    public Destination getJMSReplyTo() throws JMSException {
        if (replyTo == null) {
            // The reply-to subject is decoded once and the result cached.
            replyTo = toDestination(envelope.getReplyTo());
        }
        return replyTo;
    }

    public void setJMSReplyTo(Destination replyTo) throws JMSException {
        this.replyTo = replyTo;
        // The getter then returns this object itself, not one decoded from the subject.
        envelope.setReplyTo((replyTo == null) ? null : toSubject(replyTo));
    }

    /**
     * A received message takes its destination from the subject.
     */
    public Destination getJMSDestination() throws JMSException {
        if (destination == null) {
            destination = toDestination(envelope.getMessage().getSubject());
        }
        return destination;
    }

    /**
     * Also makes the destination the subject the message is sent to.
     */
    public void setJMSDestination(Destination destination) throws JMSException {
        this.destination = destination;
        if (destination != null) {
            envelope.getMessage().setSubject(toSubject(destination));
        }
    }

    /**
     * The mode given to setJMSDeliveryMode; only PERSISTENT marks the label persistent, so a
     * received message has PERSISTENT or NON_PERSISTENT.
     */
    public int getJMSDeliveryMode() throws JMSException {
        return deliveryMode;
    }

    public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
        this.deliveryMode = deliveryMode;
        // Any mode other than PERSISTENT, including an undefined value, marks the label
        // non-persistent, while the field keeps the value given.
        envelope.getLabel().setPersistent(deliveryMode == DeliveryMode.PERSISTENT);
    }

    public boolean getJMSRedelivered() throws JMSException {
        return redelivered;
    }

    public void setJMSRedelivered(boolean redelivered) throws JMSException {
        this.redelivered = redelivered;
    }

    public String getJMSType() throws JMSException {
        // An empty type reads as null, like the correlation ID.
        return emptyToNull(envelope.getType());
    }

    public void setJMSType(String type) throws JMSException {
        envelope.setType(type);
    }

    /**
     * 0 means the message does not expire.
     */
    public long getJMSExpiration() throws JMSException {
        Date expiration = envelope.getLabel().getExpiration();
        return (expiration == null) ? 0 : expiration.getTime();
    }

    public void setJMSExpiration(long expiration) throws JMSException {
        // 0 clears the label's date; e.g. 1000 becomes a Date 1000 ms after the epoch and reads
        // back as 1000.
        envelope.getLabel().setExpiration((expiration == 0) ? null : new Date(expiration));
    }

    public int getJMSPriority() throws JMSException {
        return envelope.getLabel().getPriority();
    }

    public void setJMSPriority(int priority) throws JMSException {
        // Values 0 to 9 pass unchanged. The cast keeps the low 8 bits, e.g. 300 reads back as 44.
        envelope.getLabel().setPriority((byte) priority);
    }

    //
    // properties
    //

    public void clearProperties() throws JMSException {
        envelope.getProperties().clear();
        // The attached Channel goes with the properties, so hasChannelReference is false
        // afterwards.
        channel = null;
        // Clearing also makes the properties writable again.
        propertiesReadOnly = false;
    }

    public boolean propertyExists(String name) throws JMSException {
        // A property set to null is removed, so it never exists. A null or empty name throws
        // IllegalArgumentException.
        return getProperty(name) != null;
    }

    /**
     * The conversions below follow the JMS 1.1 table. A missing property reads as the
     * valueOf(null) of the type asked for: false, a NumberFormatException or, for float and
     * double, a NullPointerException.
     */
    public boolean getBooleanProperty(String name) throws JMSException {
        Object value = getProperty(name);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value == null || value instanceof String) {
            // Any string other than "true", ignoring case, reads as false.
            return Boolean.valueOf((String) value).booleanValue();
        }
        throw conversionError(name, "boolean");
    }

    public byte getByteProperty(String name) throws JMSException {
        Object value = getProperty(name);
        if (value instanceof Byte) {
            return ((Byte) value).byteValue();
        }
        if (value == null || value instanceof String) {
            // A string out of range, e.g. "200", throws NumberFormatException.
            return Byte.valueOf((String) value).byteValue();
        }
        throw conversionError(name, "byte");
    }

    public short getShortProperty(String name) throws JMSException {
        Object value = getProperty(name);
        // Only widening is allowed: an Integer 5 is refused here even though it would fit.
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).shortValue();
        }
        if (value == null || value instanceof String) {
            return Short.valueOf((String) value).shortValue();
        }
        throw conversionError(name, "short");
    }

    public int getIntProperty(String name) throws JMSException {
        Object value = getProperty(name);
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value == null || value instanceof String) {
            return Integer.valueOf((String) value).intValue();
        }
        throw conversionError(name, "int");
    }

    public long getLongProperty(String name) throws JMSException {
        Object value = getProperty(name);
        if (value instanceof Long || value instanceof Integer || value instanceof Short
            || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value == null || value instanceof String) {
            return Long.valueOf((String) value).longValue();
        }
        throw conversionError(name, "long");
    }

    public float getFloatProperty(String name) throws JMSException {
        Object value = getProperty(name);
        // A Double is never narrowed to float.
        if (value instanceof Float) {
            return ((Float) value).floatValue();
        }
        if (value == null || value instanceof String) {
            return Float.valueOf((String) value).floatValue();
        }
        throw conversionError(name, "float");
    }

    public double getDoubleProperty(String name) throws JMSException {
        Object value = getProperty(name);
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value == null || value instanceof String) {
            return Double.valueOf((String) value).doubleValue();
        }
        throw conversionError(name, "double");
    }

    /**
     * Every property type converts to String.
     */
    public String getStringProperty(String name) throws JMSException {
        Object value = getProperty(name);
        // e.g. a Float 1.5 reads as "1.5" and a Boolean as "true" or "false".
        return (value == null) ? null : value.toString();
    }

    public Object getObjectProperty(String name) throws JMSException {
        return getProperty(name);
    }

    public Enumeration getPropertyNames() throws JMSException {
        // Includes Constants.EXTENDED_TYPE when set and Constants.CHANNEL when a channel was
        // attached.
        return envelope.getProperties().keys();
    }

    public void setBooleanProperty(String name, boolean value) throws JMSException {
        setProperty(name, new Boolean(value));
    }

    public void setByteProperty(String name, byte value) throws JMSException {
        setProperty(name, new Byte(value));
    }

    public void setShortProperty(String name, short value) throws JMSException {
        setProperty(name, new Short(value));
    }

    public void setIntProperty(String name, int value) throws JMSException {
        setProperty(name, new Integer(value));
    }

    public void setLongProperty(String name, long value) throws JMSException {
        setProperty(name, new Long(value));
    }

    public void setFloatProperty(String name, float value) throws JMSException {
        setProperty(name, new Float(value));
    }

    public void setDoubleProperty(String name, double value) throws JMSException {
        setProperty(name, new Double(value));
    }

    public void setStringProperty(String name, String value) throws JMSException {
        setProperty(name, value);
    }

    /**
     * Takes the objectified primitive types and String. A Channel set under Constants.CHANNEL is
     * attached to the message, and its channel ID becomes the property value.
     */
    public void setObjectProperty(String name, Object value) throws JMSException {
        if (value instanceof Channel && Constants.CHANNEL.equals(name)) {
            // The property is set before the channel is attached, so a read-only message or a bad
            // name throws and leaves channel unchanged.
            setProperty(name, ((Channel) value).getChannelID());
            channel = (Channel) value;
        } else if (value == null || value instanceof Boolean || value instanceof Byte
                   || value instanceof Short || value instanceof Integer
                   || value instanceof Long || value instanceof Float
                   || value instanceof Double || value instanceof String) {
            // null goes to setProperty, which removes the property.
            setProperty(name, value);
        } else {
            // Any other object, e.g. a Date or a byte[], is refused.
            throw new MessageFormatException(prAccessor.getString("INVALID_OBJECT_TYPE"));
        }
    }

    private Object getProperty(String name) {
        checkPropertyName(name);
        return envelope.getProperties().get(name);
    }

    /**
     * A null value removes the property, which then reads as missing.
     */
    private void setProperty(String name, Object value) throws JMSException {
        // Checked before the name, so a read-only message reports MessageNotWriteableException
        // even for a bad name.
        if (propertiesReadOnly) {
            throw new MessageNotWriteableException("Message properties are Read-Only");
        }
        checkPropertyName(name);
        if (value == null) {
            envelope.getProperties().remove(name);
        } else {
            envelope.getProperties().put(name, value);
        }
    }

    private static void checkPropertyName(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Invalid property name: " + name);
        }
    }

    private static MessageFormatException conversionError(String name, String type) {
        return new MessageFormatException("Property " + name + " cannot be read as " + type);
    }

    private static String emptyToNull(String s) {
        // For envelope fields that carry an absent value as "".
        return (s == null || s.length() == 0) ? null : s;
    }

    /**
     * The subject a destination is sent to.
     */
    static String toSubject(Destination destination) throws JMSException {
        if (destination instanceof javax.jms.Queue) {
            // e.g. queue "orders" is sent to "$Q.orders". Any destination that is not a Queue must
            // be a Topic, or the cast throws ClassCastException.
            return QUEUE_PREFIX + ((javax.jms.Queue) destination).getQueueName();
        }
        return ((javax.jms.Topic) destination).getTopicName();
    }

    /**
     * The destination a subject names, or null for none.
     */
    static Destination toDestination(String subject) throws JMSException {
        if (subject == null || subject.length() == 0) {
            return null;
        }
        // Any subject starting with "$Q." reads as a queue: "$Q.orders" gives queue "orders",
        // "prices" gives topic "prices".
        if (subject.startsWith(QUEUE_PREFIX)) {
            return new Queue(subject.substring(QUEUE_PREFIX.length()), true);
        }
        return new Topic(subject, true);
    }
}
