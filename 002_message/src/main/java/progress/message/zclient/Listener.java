package progress.message.zclient;

import java.io.IOException;

/**
 * Listener
 *
 * Manage a single listener: the thread that reads a socket
 *
 */
public abstract class Listener extends DebugThread
{
    /** The connection whose socket is read. */
    protected BaseConnection connection;

    //
    // constructors
    //
    public Listener(String name, BaseConnection bc)throws IOException {
        super(name + " " + bc);
        connection = bc;
    }

    /**
     * Closes the socket so that a read pending on it ends at once.
     */
    public void dropSocket()
    {
        try {
            // Closing from another thread makes the blocked read throw, so the listener thread can
            // end.
            connection.getSocket().close();
        } catch (IOException e) {
            // A failed close is only logged; the drop goes on regardless.
            if (DEBUG) debug("closing the dropped socket failed: " + e);
        }
    }
}
