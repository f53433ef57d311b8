package progress.message.net.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.zclient.Principal;

/**
 * Concrete implementation of ProgressSocketFactory for TCP/IP. Using this class
 * it is possible to create server and client sockets based on TCP/IP.
 * 
 */
public final class ProgressTcpSocketFactory extends ProgressSocketFactory {

  /**
   * Creates a TCP/IP server socket
   */
  public ProgressServerSocket createProgressServerSocket(Principal id,
                                                         int port,
                                                         int backlog,
                                                         InetAddress ia)
    throws IOException {
    // A null option table means accepted sockets keep the platform's default TCP_NODELAY setting,
    // because TcpServerSocket applies options only when the table is non-null.
    return new TcpServerSocket(id, port, backlog, ia, null);
  }

  /**
   * Creates a TCP/IP server socket with the given socket options
   */
  public ProgressServerSocket createProgressServerSocket(Principal id,
                                                         int port,
                                                         int backlog,
                                                         InetAddress ia,
                                                         Hashtable SocketOptions)
    throws IOException {
    // The table is kept and read on every accept. Only a "TCP_NODELAY" String entry is looked at.
    return new TcpServerSocket(id, port, backlog, ia, SocketOptions);
  }

  /**
   * Creates a TCP/IP client socket.
   */
  public ProgressSocket createProgressSocket(Principal id,
                                             String host,
                                             int port,
                                             Object MulticastGroup)
    throws IOException {
    // MulticastGroup is part of the shared factory signature and TcpSocket does not use it.
    return new TcpSocket(id, host, port, MulticastGroup);
  }
}
