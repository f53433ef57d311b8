package progress.message.net.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.zclient.Principal;

/**
 * Tcp implementation of ProgressServerSocket
 */
public class TcpServerSocket extends ProgressServerSocket {
  /* Socket options */
  Hashtable options = null;

  /**
   * Constructor for creating TCP/IP server socket implementation.
   * 
   * @param id
   *          is local identifier
   * @param port
   *          is local port, a server socket will start listening at
   * @param backlog
   *          is the maximum queue length for incoming connections.
   * @param ia
   *          the local IP address to bind to
   * @param options
   *          to set on the created Socket
   */
  TcpServerSocket(Principal id,
                  int port,
                  int backlog,
                  InetAddress ia,
                  Hashtable options) throws IOException {
    // A backlog of zero or less selects the platform default, and a null address listens on all
    // local interfaces.
    this(new ServerSocket(port, backlog, ia), options);
  }

  /**
   * Serves the connections of a server socket that is already listening, such as a TLS one.
   */
  public TcpServerSocket(ServerSocket socket, Hashtable options) {
    super();
    this.options = options;
    this.socket = socket;
  }

  /**
   * Accept a connection
   * 
   * @return new socket for communication with remote application
   */
  public final ProgressSocket accept() throws IOException {
    Socket s = socket.accept();

    if (options != null) {
      // The option value must be a String, or the cast throws ClassCastException.
      String noDelay = (String) options.get("TCP_NODELAY");
      try {
        // Only an explicit "false", with case and surrounding blanks ignored, leaves Nagle on. A
        // missing entry or any other value turns it off. A failure to set the option is ignored.
        if (noDelay != null
            && noDelay.trim().equalsIgnoreCase("FALSE"))
          s.setTcpNoDelay(false);
        else
          s.setTcpNoDelay(true);
      }
      catch (SocketException ex) {
      }
    }
    return (new TcpSocket(s));
  }
}
