/*
 * Selects the socket factory for a transport and caches one instance per type. getType turns a
 * protocol name into one of the four type constants, and getFactory maps that constant to a
 * factory, loading the concrete class by name on first use. Lookups after the first reuse the
 * cached instance. Error texts come from prAccessor keys.
 */
package progress.message.net;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

import progress.message.util.EAssertFailure;
import progress.message.zclient.Principal;

public abstract class ProgressSocketFactory {
    private static Object lock = new Object();
    public static final int TCP = 0;
    public static final int SSL = 1;
    public static final int HTTP = 2;
    public static final int HTTPS = 3;

    /**
     * Indexed directly by the type constants, so each constant must be a valid slot.
     */
    private static ProgressSocketFactory[] factories = new ProgressSocketFactory[4]; // Keep in sync with constants above

    public abstract ProgressServerSocket createProgressServerSocket(Principal sp, int backlog, int port, InetAddress bindAddress)
	throws IOException;

    public abstract ProgressServerSocket createProgressServerSocket(Principal sp, int backlog, int port, InetAddress bindAddress, Hashtable certInfo)
	throws IOException;

    public abstract ProgressSocket createProgressSocket(Principal sp, String host, int port, Object userObject)
	throws IOException;

    /**
     * Checks once without the lock and again inside it, so concurrent first calls create the
     * factory only once; a type outside 0 to 3 throws ArrayIndexOutOfBoundsException here before
     * createFactory is reached.
     */
    public static ProgressSocketFactory getFactory(int type) {
	if (factories[type] == null)
	    synchronized (lock) {
		if (factories[type] == null)
		    factories[type] = createFactory(type);
	    }
	return factories[type];
    }

    /**
     * Loaded by name and built with the no-arg constructor, so this class compiles without the
     * transport packages; any loading or casting failure is printed and rethrown as
     * EAssertFailure.
     */
    private static ProgressSocketFactory createFactory(int socketType) {
	final String prefix = "progress.message.net.";
	String factoryClassName = null;

	switch (socketType) {
	case TCP:
	    factoryClassName = prefix + "tcp.ProgressTcpSocketFactory";
	    break;
	case SSL:
	    factoryClassName = prefix + "ssl.ProgressSslSocketFactory";
	    break;
	case HTTP:
	    factoryClassName = prefix + "http.ProgressHttpSocketFactory";
	    break;
	case HTTPS:
	    factoryClassName = prefix + "https.ProgressHttpsSocketFactory";
	    break;
	default:
	    throw new EAssertFailure(prAccessor.getString("STR007") + socketType);
	}

	try {
	    Class factoryClass = Class.forName(factoryClassName);


	    return (ProgressSocketFactory)factoryClass.newInstance();
	} catch (Throwable t) {
	    t.printStackTrace();
	    throw new EAssertFailure(prAccessor.getString("STR008") + t);
	}
    }

    /**
     * Case-insensitive, so "TCP" and "tcp" both give 0; "ssl.iaik" shares the SSL factory, and any
     * unknown name throws EAssertFailure.
     */
    public static int getType(String protocol) {
	if (protocol.equalsIgnoreCase("tcp")) {
	    return TCP;
	} else if (protocol.equalsIgnoreCase("ssl")) {
	    return SSL;
	} else if (protocol.equalsIgnoreCase("ssl.iaik")) {
	    return SSL;
	} else if (protocol.equalsIgnoreCase("http")) {
	    return HTTP;
	} else if (protocol.equalsIgnoreCase("https")) {
	    return HTTPS;
	} else {
	    throw new EAssertFailure(prAccessor.getString("STR006") + protocol);
	}
    }
}
