package progress.message.jclient;

/**
 * Used to define constant values used by other various other classes.
 * 
 * @see             QueueReceiver
 * @see             Queue
 * 
 */
public final class Constants
{
	/** undelivererd messages reason codes. */
	public static final int UNDELIVERED_UNKNOWN_REASON = 0;
	/**
	 * Reason codes stored in the UNDELIVERED_REASON_CODE property; the values must not be
	 * renumbered.
	 */
	public static final int UNDELIVERED_TTL_EXPIRED = 1;
	public static final int UNDELIVERED_ROUTING_NOT_ENABLED = 2;
	public static final int UNDELIVERED_ROUTING_INVALID_NODE = 3;
	public static final int UNDELIVERED_ROUTING_INVALID_DESTINATION = 4;
	public static final int UNDELIVERED_ROUTING_TIMEOUT = 5;
	public static final int UNDELIVERED_ROUTING_INDOUBT = 6;
	public static final int UNDELIVERED_ROUTING_CONNECTION_AUTHENTICATION_FAILURE = 7;
	public static final int UNDELIVERED_ROUTING_CONNECTION_AUTHORIZATION_FAILURE = 8;
	public static final int UNDELIVERED_MESSAGE_TOO_LARGE_FOR_QUEUE = 9;
	public static final int UNDELIVERED_HTTP_GENERAL_ERROR = 10;
	public static final int UNDELIVERED_HTTP_HOST_UNREACHABLE = 11;
	public static final int UNDELIVERED_HTTP_BAD_REQUEST = 12;
	public static final int UNDELIVERED_HTTP_AUTHENTICATION_FAILURE = 13;
	public static final int UNDELIVERED_HTTP_FILE_NOT_FOUND = 14;
	public static final int UNDELIVERED_HTTP_REQUEST_TOO_LARGE = 15;
	public static final int UNDELIVERED_HTTP_INTERNAL_ERROR = 16;
	public static final int UNDELIVERED_HTTP_PROTOCOL_NOT_SUPPORTED = 17;

	/** Send the message to the dead message queue if the message is undeliverable. */
	public static final String PRESERVE_UNDELIVERED = "JMS_SonicMQ_preserveUndelivered";
	/*
	 ** Is this a internal CTS test message?
	 */
	public static final String CTS_TEST_MESSAGE = "JMS_SonicMQ_CTS_Message";
	/* Notify the client on asynchronous receivers? */
	public static final String NOTIFY_UNDELIVERED = "JMS_SonicMQ_notifyUndelivered";

	/** Reason code for the undelivered message. */
	public static final String UNDELIVERED_REASON_CODE = "JMS_SonicMQ_undeliveredReasonCode";

	/** Timestamp for when this message went from deliverable to undeliverable. */
	public static final String UNDELIVERED_TIMESTAMP = "JMS_SonicMQ_undeliveredTimestamp";

	/* per-message encryption property */
	public static final String ENCRYPT_MESSAGE = "JMS_SonicMQ_perMessageEncryption";

	/**
	 * System Name for Dead Message Queue.
	 */
	public static final String DEAD_MESSAGE_QUEUE = "SonicMQ.deadMessage";

	/* Text describing the problem with this message delivery. */
	public static final String UNDELIVERED_EXPLANATION_TEXT = "JMS_SonicMQ_undeliveredExplanationText";

	/* Extended type for a message part */
	public final static String EXTENDED_TYPE = "JMS_SonicMQ_ExtendedType";
	/**
	 * Value that goes with the EXTENDED_TYPE property to mark a multipart message.
	 */
	public final static String EXTENDED_TYPE_VALUE = "x-sonicmq-multipart";

	/* channel id for a message */
	public final static String CHANNEL = "JMS_SonicMQ_channel";

	/* prefix for undelivered messages */
	public final static String UNDELIVERED_PREFIX = "JMS_SonicMQ_";
}
