/*
 * Lets HTTP listening sockets be built through an implementation found by class name, so callers
 * compile only against this interface. Its two methods mirror the server-socket methods of
 * ProgressSocketFactory; the second also passes a Hashtable of extra settings through to the
 * implementation.
 */
package progress.message.net.http;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

import progress.message.net.ProgressServerSocket;
import progress.message.zclient.Principal;

/*
 * This interface exists to allow reflection methods to get to a server socket.
 */

public interface IHttpServerSocketFactory
{

  public ProgressServerSocket createProgressServerSocket(Principal sp,
                                                        int backlog,
                                                        int port,
                                                        InetAddress anInetAddress) 
    throws java.io.IOException;

  /**
   * Same as above, plus the Hashtable handed to the implementation unchanged.
   */
  public ProgressServerSocket createProgressServerSocket(Principal sp,
                                                        int backlog,
                                                        int port,
                                                        InetAddress anInetAddress,
                                                        Hashtable someProperties)
    throws java.io.IOException;
}
