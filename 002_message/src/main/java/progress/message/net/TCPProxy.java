package progress.message.net;

import java.net.Socket;

/**
 * Opens TCP connections through a proxy when one is configured.
 */
public class TCPProxy {

    /**
     * Returns a socket connected to host and port through the configured proxy, or null when the
     * caller should connect directly. No setting names a TCP proxy, so this is always null.
     */
    public static Socket connectProxy(String host, int port) {
	return null;
    }
}
