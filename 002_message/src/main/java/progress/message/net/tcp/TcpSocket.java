package progress.message.net.tcp;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import progress.message.net.ProgressSocket;
import progress.message.net.TCPProxy;
import progress.message.zclient.Principal;
import progress.message.zclient.SessionConfig;

/**
 * TCP/IP implementation of ProgressSocket
 */

public final class TcpSocket extends ProgressSocket {

  /**
   * Constructor
   * 
   * @param socket
   *          TCP/IP socket
   */
  public TcpSocket(Socket socket) {
    super();
    // Wraps a socket that is already connected, as handed out by TcpServerSocket.accept or by the
    // TLS factory. No options are set here.
    this.socket = socket;
  }

  /**
   * Constructor, creates a application <--> broker association
   * 
   * @param clientId
   *          clients identifier,
   * @param host
   *          target host,
   * @param port
   *          on the target host. first try to connect using the proxy
   *          mechanism. It the proxy returns null, create the Socket object
   *          using (host , port). Check if TCP_NODELAY is required
   */
  public TcpSocket(Principal clientId, String host, int port,
                   Object MulticastGroup) throws UnknownHostException,
    IOException {

    // A socket returned by the proxy is used as it is. The TCP_NODELAY setting below is applied
    // only to direct connections.
    if ((socket = TCPProxy.connectProxy(host, port)) == null) {
      socket = new Socket(host, port);
      try {
        // TCP_NODELAY is set explicitly either way, so the platform default never decides. If
        // setting it fails, the error is ignored and the connection is still used.
        if (SessionConfig.TCP_NODELAY)
          socket.setTcpNoDelay(true);
        else
          socket.setTcpNoDelay(false);
      }
      catch (SocketException ex) {
      }
    }
  }

  /**
   * Sets the timeout on this client's socket. When the socket connection times
   * out a {@link java.net.SocketTimeoutException SocketTimeoutException}will
   * be thrown.
   * 
   * @param timeout
   *          the timeout in milliseconds. 1 second == 1000 milliseconds
   * @exception SocketException
   *              if there is an error in the underlying protocol, such as a
   *              TCP error.
   */
  public void setSoTimeout(int timeout) throws IOException {
    // A timeout of zero waits forever, as with java.net.Socket.
    socket.setSoTimeout(timeout);
  }
}
