package progress.message.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.tcp.TcpServerSocket;
import progress.message.net.tcp.TcpSocket;
import progress.message.zclient.Principal;
import progress.message.zclient.SessionConfig;

/**
 * Concrete implementation of ProgressSocketFactory for TLS over TCP/IP, with the JDK's default
 * SSL socket factories: the standard javax.net.ssl.* system properties choose the key store of
 * a server socket and the trust store of a client socket. Once connected, the sockets are served
 * as the TCP/IP ones are.
 */
public final class ProgressSslSocketFactory extends ProgressSocketFactory {

  /**
   * Creates a TLS server socket
   */
  public ProgressServerSocket createProgressServerSocket(Principal id,
                                                         int port,
                                                         int backlog,
                                                         InetAddress ia)
    throws IOException {
    // Without options, null goes to TcpServerSocket as the socket options.
    return createProgressServerSocket(id, port, backlog, ia, null);
  }

  /**
   * Creates a TLS server socket with the given socket options
   */
  public ProgressServerSocket createProgressServerSocket(Principal id,
                                                         int port,
                                                         int backlog,
                                                         InetAddress ia,
                                                         Hashtable SocketOptions)
    throws IOException {
    // The socket is only bound here. An accepted socket does its handshake later, at its first
    // read or write.
    return new TcpServerSocket(SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, ia),
                               SocketOptions);
  }

  /**
   * Creates a TLS client socket and completes its handshake, so that a broker whose certificate
   * is not trusted fails the connect.
   */
  public ProgressSocket createProgressSocket(Principal id,
                                             String host,
                                             int port,
                                             Object MulticastGroup)
    throws IOException {
    // Resolving the host and the TCP connect happen here. If they fail, the call throws before
    // there is a socket to close.
    SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
    try {
      // Set before the handshake, so the handshake's own small records also go out without delay.
      socket.setTcpNoDelay(SessionConfig.TCP_NODELAY);
      // Otherwise the handshake would start only at the first read or write. An untrusted
      // certificate would then fail there instead of in connect.
      socket.startHandshake();
    }
    catch (IOException ex) {
      // A socket whose setup failed is not left open, and the same exception reaches the caller.
      socket.close();
      throw ex;
    }
    return new TcpSocket(socket);
  }
}
