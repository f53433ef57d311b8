package progress.message.zclient;

import progress.message.net.ISocket;

/**
 * What the sender threads and the connect handshake need of a connection: the socket it talks
 * through and the sender that writes to it.
 */
public abstract class BaseConnection
{
  /** The socket to the peer; tunnels share the socket of the connection they run through. */
  protected ISocket socket;

  public ISocket getSocket()
  {
    return socket;
  }

  /**
   * A tunnel returns the sender of the connection whose socket it uses.
   */
  public abstract Sender getSender();
}
