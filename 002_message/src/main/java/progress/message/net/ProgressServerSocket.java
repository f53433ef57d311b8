/*
 * Base for listening sockets whose subclasses supply the wrapped ServerSocket and the accept
 * logic.
 */
package progress.message.net;

import java.io.IOException;
import java.net.ServerSocket;

public abstract class ProgressServerSocket {
    protected ServerSocket socket;

    public abstract ProgressSocket accept()
	throws IOException;

    public final void close()
	throws IOException {
	this.socket.close();
    }
}
