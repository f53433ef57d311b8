/*
 * Supplies the client package's texts as a table of key and TranslatableString pairs, handed out
 * through getContents. prAccessor loads this class by the name progress.message.client.prBundle,
 * first as a resource bundle and then by reflection, and asks it for a text by key. When anything
 * in that lookup throws, the caller receives the key itself, so a missing entry shows up as its
 * key instead of an error. Each key appears once in the table.
 */
package progress.message.client;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * prAccessor creates instances through ResourceBundle.getBundle or
 * Class.forName(...).newInstance(), and both need the implicit public no-argument constructor. If
 * that constructor could not be used, loading would fail and every lookup would return the bare
 * key.
 */
public class prBundle extends ProgressResources {
    double version = 1.0;
    Locale locale;

    /**
     * Texts of the client package and the JMS layer. Texts that end in ": " or a space get a name
     * appended by the caller; {0} and {1} are filled by prMessageFormat.format.
     */
    static final Object[][] contents = {
	{ "INCOMPATIBLE_VERSION", new TranslatableString("Incompatible serialized factory version: ", "TopicConnectionFactory", 82.0, "", true) },
	{ "CONN_INVALID_CLIENT_ID", new TranslatableString("Invalid client ID (the characters #, *, $ and . are not allowed): ", "Connection", 132.0, "", true) },
	{ "INVALID_INTERVAL", new TranslatableString("The monitor interval must not be negative", "TopicConnectionFactory", 82.0, "", true) },
	{ "VERSION_MISMATCH", new TranslatableString("Session version mismatch: broker version {0}, client version {1}", "ConnectionManager", 128.0, "", true) },
	{ "CONNECTION_MANAGER_TIMEOUT", new TranslatableString("The reconnect timeout has passed without a connection to the broker", "ConnectionManager", 134.0, "", true) },
	{ "LOCAL_STORE_FULL", new TranslatableString("The local store has no room for the message; LocalStoreSize: ", "LocalStoreConnection", 122.0, "", true) },
	{ "STR006", new TranslatableString("Interrupted while waiting for a message", "MessageConsumer", 78.0, "", true) },
	{ "CONN_INVALID_USER", new TranslatableString("Invalid user name", "Connection", 34.0, "", true) },
	{ "CONN_ALREADY_EXISTS", new TranslatableString("A connection already exists for user {1} in realm {0}", "Connection", 106.0, "", true) },
	{ "SF_NOT_ALLOWED", new TranslatableString("{0} is not allowed while the local store is enabled", "Connection", 102.0, "", true) },
	{ "CONNECTION_CLOSED", new TranslatableString("The connection is closed", "Connection", 48.0, "", true) },
	{ "CLIENT_ID_ALREADY_SET", new TranslatableString("The client ID is already set", "Connection", 56.0, "", true) },
	{ "REMOTE_TOPIC_ILLEGAL", new TranslatableString("Remote topic names (containing ::) are not allowed", "Topic", 100.0, "", true) },
	{ "DEST_Q_NULL", new TranslatableString("The queue is null", "QueueSender", 34.0, "", true) },
	{ "TEMPORARY_QUEUE_INVALID_ACCESS", new TranslatableString("A temporary queue can only be consumed by the connection that created it", "QueueSession", 144.0, "", true) },
	{ "TOP_PUB_UNIDENT_TOPIC", new TranslatableString("No topic was given", "TopicPublisher", 36.0, "", true) },
	{ "TOP_PUB_DELETED_TEMPORARY_TOPIC", new TranslatableString("The temporary topic has been deleted", "TopicPublisher", 72.0, "", true) },
	{ "CHANNEL_PUSUB_UNSUPPORTED", new TranslatableString("A message on a channel cannot be published to a topic", "TopicPublisher", 106.0, "", true) },
	{ "TOP_PUB_INVALID_CHARS", new TranslatableString("A topic to publish to must not contain * or #", "TopicPublisher", 90.0, "", true) },
	{ "DISCARDABLE_INVALID", new TranslatableString("The DISCARDABLE delivery mode is not allowed here", "TopicPublisher", 98.0, "", true) },
	{ "TOP_PUB_ALREADY_SET", new TranslatableString("The publisher already has a topic; use a publish method without one", "TopicPublisher", 134.0, "", true) },
	{ "QUEUEBROWSER_CANNOT_USE_REMOTE_QUEUE", new TranslatableString("A queue browser cannot browse a queue on a remote node", "QueueBrowser", 108.0, "", true) },
	{ "INVALID_PREFETCH_COUNT", new TranslatableString("The prefetch count must be at least 1 and not below the prefetch threshold", "QueueReceiver", 148.0, "", true) },
	{ "INVALID_PREFETCH_THRESHOLD", new TranslatableString("The prefetch threshold must not exceed the prefetch count", "QueueReceiver", 114.0, "", true) },
	{ "LOAD_CLASS_FAILED", new TranslatableString("Failed to load class ", "TopicConnection", 42.0, "", true) },
	{ "CHANNEL_CLASS_NOT_FOUND", new TranslatableString("The channel support class was not found", "QueueConnection", 78.0, "", true) },
	{ "CHANNEL_CLASS_PERMISSION_DENIED", new TranslatableString("Access to the channel support class was denied", "QueueConnection", 92.0, "", true) },
	{ "CHANNEL_CLASS_LOAD_EXCEPTION", new TranslatableString("The channel support class could not be instantiated", "QueueConnection", 102.0, "", true) },
	{ "PRI_OUT_RANGE", new TranslatableString("The priority must be between 0 and 9", "QueueSender", 72.0, "", true) },
	{ "CHANNEL_SEND_ON_TXN_SESSION", new TranslatableString("A message on a channel cannot be sent in a transacted session", "QueueSender", 122.0, "", true) },
	{ "NOT_AUTH_SEND", new TranslatableString("Not authorized to send to queue ", "QueueSender", 64.0, "", true) },
	{ "DEST_Q_ALREADY_SET", new TranslatableString("The sender already has a queue; use a send method without one", "QueueSender", 122.0, "", true) },
	{ "SESSION_CLOSED", new TranslatableString("The session is closed", "QueueSender", 42.0, "", true) },
	{ "MAP_MSG_BODY_READ_ONLY", new TranslatableString("The map message body is read-only", "MapMessage", 66.0, "", true) },
	{ "DEST_T_NULL", new TranslatableString("The topic is null", "TopicSession", 34.0, "", true) },
	{ "TEMPORARY_TOPIC_INVALID_DURABLE_SUBSCRIPTION", new TranslatableString("A durable subscription to a temporary topic is not allowed", "TopicSession", 116.0, "", true) },
	{ "TEMPORARY_TOPIC_INVALID_ACCESS", new TranslatableString("A temporary topic can only be consumed by the connection that created it", "TopicSession", 144.0, "", true) },
	{ "DUR_SUB_DOES_NOT_EXIST", new TranslatableString("The durable subscription does not exist", "TopicSession", 78.0, "", true) },
	{ "DUR_SUB_ALREADY_ACTIVE", new TranslatableString("The durable subscription is in use by an active connection", "TopicSession", 116.0, "", true) },
	{ "NOT_AUTH_RECV", new TranslatableString("Not authorized to receive from ", "TopicSubscriber", 62.0, "", true) },
	{ "TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC", new TranslatableString("A topic subscriber cannot subscribe to a remote topic", "TopicSubscriber", 106.0, "", true) },
	{ "MSG_BODY_WRITE_ONLY", new TranslatableString("The message body is write-only", "BytesMessage", 60.0, "", true) },
	{ "MSG_BODY_READ_ONLY", new TranslatableString("The message body is read-only", "BytesMessage", 58.0, "", true) },
	{ "INVALID_OBJECT_TYPE", new TranslatableString("Invalid object type", "BytesMessage", 38.0, "", true) },
	{ "OBJ_MSG_READ_ONLY", new TranslatableString("The object message body is read-only", "ObjectMessage", 72.0, "", true) },
	{ "SESSION_CLOSED_TXN_TIMEOUT", new TranslatableString("The transaction was rolled back because it stayed idle too long", "TransactionIdleTimeoutHandler", 126.0, "", true) },
	{ "QUEUERECEIVER_CANNOT_USE_REMOTE_QUEUE", new TranslatableString("A queue receiver cannot receive from a queue on a remote node", "QueueReceiver", 122.0, "", true) },
	{ "Q_RECEIVER_CLOSED", new TranslatableString("The queue receiver is closed", "QueueReceiver", 56.0, "", true) },
	{ "SESSION_NOT_TRANSACTED", new TranslatableString("The session is not transacted", "Session", 58.0, "", true) },
	{ "SESSION_TRANSACTED", new TranslatableString("The operation is not allowed on a transacted session", "Session", 104.0, "", true) },
	{ "SESSION_DELIVERY_CONFLICT", new TranslatableString("A session listener and consumer listeners or synchronous receives cannot be mixed", "Session", 162.0, "", true) },
	{ "SESSION_WRONG_DOMAIN", new TranslatableString("The operation does not belong to the messaging domain of this session", "Session", 136.0, "", true) },
	{ "INVALID_QUEUE_NAME", new TranslatableString("Invalid queue name: ", "DestUtil", 40.0, "", true) },
	{ "INVALID_ROUTING_NAME", new TranslatableString("Invalid routing node name: ", "DestUtil", 54.0, "", true) },
	{ "INVALID_TOPIC_NAME", new TranslatableString("Invalid topic name: ", "DestUtil", 40.0, "", true) },
	{ "CONN_WRONG_DESTINATION_TYPE", new TranslatableString("The destination does not suit this connection: ", "Connection", 94.0, "", true) },
	{ "QUEUECONNECTION_CANNOT_CREATE_DURABLE_CC", new TranslatableString("A durable connection consumer cannot be created on a QueueConnection", "QueueConnection", 136.0, "", true) },
    };

    /**
     * Returns the shared static table itself, not a copy, so any change a caller makes to it is
     * seen by every instance. In VERSION_MISMATCH, EBrokerVersionMismatch passes the broker
     * version first and the client version second, so 5 and 6 give "Session version mismatch:
     * broker version 5, client version 6". CONN_ALREADY_EXISTS prints {1} before {0}, so a caller
     * must pass the realm as the first argument and the user as the second. For a text such as
     * LOAD_CLASS_FAILED, appending the name Foo gives "Failed to load class Foo".
     */
    public Object[][] getContents() {
    return contents;
    }
}
