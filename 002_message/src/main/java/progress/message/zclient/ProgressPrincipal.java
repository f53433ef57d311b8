/*
 * Holds a principal's list of ACL subject strings, plus a serialization version and a stream
 * handle that are left out of Java serialization. Subclasses supply the name and the wire format
 * written through serialize.
 */
package progress.message.zclient;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import progress.message.util.DebugState;

/**
 * A principal known to messaging, carrying its ACL subjects.
 *
 */
public abstract class ProgressPrincipal extends DebugObject
    implements Principal, java.io.Serializable
{   
    private Vector aclSubjects = new Vector();
    transient public int m_serVersion;
    protected transient int streamHandle;

    ProgressPrincipal (String name)
    {
        // The name reaches the debug base only when global debugging is on; otherwise null is
        // passed.
        super(DebugState.GLOBAL_DEBUG_ON ? name : null);
    }

    public void addAclSubject (String subject)
    {
        aclSubjects.addElement (subject);
    }

    public Vector getAclSubjects ()
    {
        return aclSubjects;
    }

    public abstract String getName ();

    public int getSerVersion ()
    {
        return m_serVersion;
    }

    public int getStreamHandle ()
    {
        return streamHandle;
    }
 
    public void removeAclSubject (String subject)
    {
        aclSubjects.removeElement (subject);
    }

    public abstract void serialize(ISecurityCache cache, DataOutput serThis, int protocol)
        throws IOException;
}
