/*
 * Wraps an HTTP tunnel client as a ProgressSocket. The connecting constructor reads a flag from
 * the caller's object or from system properties to pick the tunnel client class, then stores that
 * client as the wrapped socket.
 */
package progress.message.net.http.client;

import java.applet.Applet;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

import progress.message.net.ProgressSocket;
import progress.message.net.http.client.tunnel.HttpClientSocket;
import progress.message.zclient.Principal;

public final class ProgressHttpSocket extends ProgressSocket {

    /**
     * Wraps a socket that is already connected.
     */
    public ProgressHttpSocket(Socket s) {
	socket = s;
    }

    /**
     * A SecurityException on reading system properties leaves sysProps null, so no flag is found
     * and the default client gets null properties.
     */
    public ProgressHttpSocket(Principal sp, String host, int port, Object userObject)
	throws UnknownHostException, IOException {
	String useSonic35HTTPTunnelingPropertyName = "HTTP_SONIC_3.5_TUNNELING_CLIENT";
    Object        sysProps           = null;
	String useSonic35HTTPTunneling = null;

    try {
        if (userObject != null)
    	    sysProps = userObject;
        else
    	    sysProps = System.getProperties();
    } catch(SecurityException se) {
    }

	// System properties is a Hashtable, so it matches the first branch; any other object type
	// leaves the flag null.
	if (sysProps instanceof Hashtable)
		useSonic35HTTPTunneling = (String)((Hashtable)sysProps)
					.get(useSonic35HTTPTunnelingPropertyName);
	else if (sysProps instanceof Applet)
		useSonic35HTTPTunneling = ((Applet)sysProps)
					.getParameter(useSonic35HTTPTunnelingPropertyName);

	// Only "true", ignoring case, selects the reflective client; "yes" or "1" falls through to the
	// default.
	if (useSonic35HTTPTunneling != null &&
	   Boolean.valueOf(useSonic35HTTPTunneling).booleanValue() == true) {
		try {
			// The cast below requires this class to extend HttpClientSocket; any loading, lookup,
			// construction or cast failure becomes an IOException with the cause's message.
			String className = "progress.message.net.http.client.tunnel.jdk11x.HttpClientSocket_11x";
			Class thisClass = Class.forName(className);

			// Finds the (String, int) constructor by reflection.
			Constructor theConstructor = thisClass.getConstructor(new Class[] {String.class, Integer.TYPE});
			Object theReturnedObject = theConstructor.newInstance(new Object[] {host, new Integer(port)});

			socket = (HttpClientSocket)theReturnedObject;
		} catch (Exception e) {
			throw new IOException("Unable to load class to run Sonic 3.5 style HTTP Tunneling client: " + e.getMessage());
		}
	} else
		socket = new HttpClientSocket(host, port, sysProps);
    }
}
