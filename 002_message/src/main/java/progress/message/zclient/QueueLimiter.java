package progress.message.zclient;

import progress.message.util.EAssertFailure;

/*
 * A QueueLimiter tracks how many bytes are pending for a queue against
 * a fixed limit.
 * 
 */
public final class
QueueLimiter
{
    public int m_size;
    public final int m_limit;

    public
    QueueLimiter(int limit)
    {
        m_limit = limit;
    }

    public void
    add(int size)
    {
        // A negative size releases space; the running total must never drop below zero.
        m_size += size;
        // a negative size means the bookkeeping has gone wrong
        if (m_size < 0)
            throw(new EAssertFailure(prAccessor.getString("STR083")));
    }

    public boolean
    hasRoom(int space)
    {
        // an empty queue always has room, even for a message larger
        // than the limit

        if ((m_size == 0) ||  ((m_size + space) < m_limit))
            return(true);

        return(false);
    }

    public void reset()
    {
        m_size = 0;
    }
}
