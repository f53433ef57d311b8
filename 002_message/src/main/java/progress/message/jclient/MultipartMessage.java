package progress.message.jclient;

/**
 * Package implementation extension: a message made of parts. A message of this type is sent with
 * the extended type Constants.EXTENDED_TYPE_VALUE.
 */
public interface MultipartMessage extends javax.jms.Message {
}
