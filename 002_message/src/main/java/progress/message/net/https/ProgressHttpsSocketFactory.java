package progress.message.net.https;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.ProgressHttpSocket;
import progress.message.zclient.Principal;

/**
 * The HTTP tunnel over https. Its requests go through HttpsURLConnection, whose default socket
 * factory takes the trust store from the javax.net.ssl.* system properties.
 */
public final class ProgressHttpsSocketFactory extends ProgressSocketFactory {

    /**
     * The server side is the HTTP factory's, which receives certInfo as passed.
     */
    public final ProgressServerSocket createProgressServerSocket(Principal sp,
								    int backlog,
								    int port,
								    InetAddress bindAddress)
	throws IOException {
	// Delegates to the HTTP factory, so the server side is the same for http and https.
	return getFactory(HTTP).createProgressServerSocket(sp, backlog, port, bindAddress);
    }

    public final ProgressServerSocket createProgressServerSocket(Principal sp,
								    int backlog,
								    int port,
								    InetAddress bindAddress,
								    Hashtable certInfo)
	throws IOException {
	return getFactory(HTTP).createProgressServerSocket(sp, backlog, port, bindAddress, certInfo);
    }

    /**
     * As with http, the tunnel's options come from userObject, or from the system properties when
     * it is null.
     */
    public final ProgressSocket createProgressSocket(Principal sp,
						    String address,
						    int port,
						    Object userObject)
	throws IOException {
	// A given userObject is passed on as the tunnel parameters; otherwise the JVM-wide system
	// properties are.
	return new ProgressHttpSocket(new HttpsClientSocket(address, port,
	    userObject != null ? userObject : System.getProperties()));
    }
}
