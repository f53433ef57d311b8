package progress.message.msg;

/**
 * Keys of the properties given to IMgramConverter.initializeConverter.
 */
public interface MgramConstants {

    /** byte[]: the buffer of the secure input stream. */
    String SECURITY_BUFFER = "SecurityBuffer";

    /** ISecureInputStream: decrypts encrypted payloads. */
    String SECURE_INPUT_STREAM = "SecureInputStream";

    /** IMessageProtection: decrypts keys and verifies MACs. */
    String MESSAGE_PROTECTION = "MessageProtection";

    /** ClientSecurityContext: holds the session and digest keys. */
    String CLIENT_SECURITY_CONTEXT = "ClientSecurityContext";
}
