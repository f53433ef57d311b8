/*
 * Wraps a protection level as a short that is written and read back as one two-byte value. It acts
 * as a subject-match object that only records itself in the search results on a prefix match.
 */
package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A quality-of-protection setting, serialized as a single short.
 */
public class QOP implements IQop, ISubjectMatchObject, java.io.Serializable
{
    private short protection;

    public QOP(int protection)
    {
        // The int is narrowed to short, keeping its low 16 bits, so 65537 becomes 1.
        this.protection = (short)protection;
    }

    public final void doneMatch(SearchResults results, boolean inline)
    {
    }

    /**
     * This overloads rather than overrides Object.equals, comparing only against a raw short.
     */
    public boolean equals(short protection)
    {
        if (this.protection != protection) 
            return false; 
        return true;
    }

    public short getProtection()
    {
        return(protection);
    }

    public final boolean localEffect()
    {
        return false;
    }

    public final void prefixMatch(SearchResults results)
    {
        results.setQOP(this);
    }

    public void serialize(DataOutput out)
        throws IOException
    {
        out.writeShort(getProtection());
    }

    public short setProtection(short protection)
    {
        short previous = this.protection;
        this.protection = protection;
        return(previous);
    }

    public static QOP unserialize(DataInput in)
        throws IOException
    {
        return(new QOP(in.readShort()));
    }
}
