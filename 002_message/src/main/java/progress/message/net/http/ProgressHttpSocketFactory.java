/*
 * Creates HTTP transport sockets. Server sockets come from a server factory loaded by class name
 * on every call and reached through IHttpServerSocketFactory, so the server package is needed only
 * when listening. Client sockets are built directly as ProgressHttpSocket, which chooses its
 * tunnel implementation.
 */
package progress.message.net.http;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.ProgressHttpSocket;
import progress.message.zclient.Principal;

public final class ProgressHttpSocketFactory extends ProgressSocketFactory {

    /**
     * Must name a class with a public no-arg constructor that implements IHttpServerSocketFactory.
     */
    private static final String serverFactoryClassName =
	"progress.message.net.http.server.HttpServerSocketFactory";
    
    /**
     * A fresh server factory is created per call; a missing class, failed construction or wrong
     * type becomes an IOException without the original cause.
     */
    public final ProgressServerSocket createProgressServerSocket(Principal sp,
                                                                    int backlog,
                                                                    int port,
                                                                    InetAddress bindAddress)
	throws java.io.IOException {

	IHttpServerSocketFactory serverFactory = null;

	try {
		serverFactory = (IHttpServerSocketFactory)Class.forName(serverFactoryClassName).newInstance();
	} catch (Exception e) {
		throw new java.io.IOException();
	}

	if (serverFactory != null) {
		return serverFactory.createProgressServerSocket(sp,
								backlog,
								port,
								bindAddress);
	} else {
		return null;
	}
    }

    /**
     * Same loading as the four-argument form, with certInfo forwarded to the server factory.
     */
    public final ProgressServerSocket createProgressServerSocket(Principal sp,
								    int backlog,
								    int port,
								    InetAddress bindAddress,
								    Hashtable certInfo)
	throws java.io.IOException {

	IHttpServerSocketFactory serverFactory = null;

	try {
		serverFactory = (IHttpServerSocketFactory)Class.forName(serverFactoryClassName).newInstance();
	} catch (Exception e) {
		throw new java.io.IOException();
	}

	if (serverFactory != null) {
		return serverFactory.createProgressServerSocket(sp,
								backlog,
								port,
								bindAddress,
								certInfo);
	} else {
		return null;
	}
    }

    /**
     * The userObject reaches ProgressHttpSocket, which reads its tunnelling choice from it.
     */
    public final ProgressSocket createProgressSocket(Principal sp,
						    String address,
						    int port,
						    Object userObject)
	throws java.io.IOException{

	return new ProgressHttpSocket(sp, address, port, userObject);
    }
}
