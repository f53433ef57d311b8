package progress.message.zclient;

/**
 * Reason codes that the listener and sender threads hand to the connection when a connect fails,
 * a channel errs or the socket goes away.
 */
public interface IErrorCodes
{
  /** The socket was lost or could not be read. */
  int ERR_CONNECTION_LOST = -5;
  /** The broker spoke an mgram version the client does not know. */
  int ERR_VERSION_MISMATCH = -15;
  /** An mgram arrived that the connect handshake did not expect. */
  int ERR_UNEXPECTED_MGRAM = -19;
  /** An mgram could not be parsed. */
  int ERR_MGRAM_FORMAT = -20;
  /** An unexpected exception or error ended the connect. */
  int ERR_INTERNAL = -22;
  /** The broker did not authenticate the client. */
  int ERR_INAUTHENTIC_CLIENT = -25;
  /** The client could not authenticate the broker. */
  int ERR_INAUTHENTIC_BROKER = -26;
  /** The broker redirected the client to another broker. */
  int ERR_BROKER_REDIRECTED = -34;
}
