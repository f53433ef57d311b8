/*
 * Handles a dropped socket for every connection that shares it. The first pass marks each sibling
 * in the cloned brethren list as dropped, sets its drop reason and drops its transport socket,
 * which unblocks pending reads. Only after all of them are marked does a second pass notify each
 * one.
 */
package progress.message.zclient;

import java.util.Enumeration;

import progress.message.net.ISocket;
import progress.message.util.AutoVec;

public
class DefaultDropHandler extends SocketDropHandler {

    private Connection cx;

    public DefaultDropHandler(Connection con) {
        cx = con;
    }

    public void socketDropped(int channel, int reason, ISocket socket) {

        AutoVec brethren = cx.cloneBrethren();
        Connection brethrenMember = null;

        Enumeration elems = brethren.elements();
        // Reason -3 is kept as it is, and any other reason is recorded as ERR_CONNECTION_LOST. For
        // example, reason 5 is stored as ERR_CONNECTION_LOST.
        int newReason = (reason == -3)
                ? reason : IErrorCodes.ERR_CONNECTION_LOST;

        while (elems.hasMoreElements()) {
            // Null slots in the brethren list are skipped.
            if ((brethrenMember = (Connection)elems.nextElement()) != null) {

                brethrenMember.markSocketDropped();
                brethrenMember.setDropReason(newReason);

                /*
                 * barf out dropped socket in order to unblock pending reads
                 */
                (brethrenMember.getTransport()).dropSocket();
            }
        }

        // The second walk starts only after every member has been marked, and it passes the
        // caller's original reason, not newReason.
        elems = brethren.elements();
        while (elems.hasMoreElements()) {
            if ((brethrenMember = (Connection) elems.nextElement()) != null) {
                brethrenMember.notifySocketDropped(channel, reason);
            }
        }
    }
} // DefaultDropHandler
