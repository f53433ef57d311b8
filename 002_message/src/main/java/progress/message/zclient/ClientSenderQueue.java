/*
 * Base for a channel's outgoing message queue. It holds an out queue, a table of blocked
 * destinations, two priority limiters and a pending-queue list; subclasses implement enqueue,
 * dequeue, nack and the block and resume callbacks. The shown methods synchronize on the instance,
 * and dumpOutQueue also locks outQueue while draining it.
 */
package progress.message.zclient;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.util.DebugState;
import progress.message.util.IndexedList;

public abstract class ClientSenderQueue extends DebugObject
{

    /**
     * Keyed by destination name; the values are BlockedDestList objects, which dumpOutQueue
     * empties.
     */
    Hashtable blockedDests;
    ClientOutQueue outQueue;
    PrioQueueLimiter prioLimiter;
    IndexedList pendingQueue;
    PrioQueueLimiter limiter;

    public ClientSenderQueue(ClientOutQueue outQueue,
                             PrioQueueLimiter prioLimiter,
                             IndexedList pendingQueue,
                             PrioQueueLimiter limiter)
    {


            // A debug name is passed only when global debugging is on.
            super( DebugState.GLOBAL_DEBUG_ON ?
                           "ClientSenderQueue" :
                           null );

        this.outQueue = outQueue;
        this.prioLimiter = prioLimiter;
        this.pendingQueue = pendingQueue;
        this.limiter = limiter;
            blockedDests = new Hashtable();
    }

    public synchronized boolean checkForBlockedMsgs()
    {

        if (! blockedDests.isEmpty())
            {
              return (true);
            }
        else
            {
                return (false);
            }
    }

    /**
     * A blocked destination counts as outgoing work even when outQueue is empty.
     */
    public synchronized boolean checkForOutgoingMsgs()
    {
        if (! outQueue.isEmpty() || ! blockedDests.isEmpty())  
            {
                return (true);

            }
        else
            {
                return (false);
            }
    }

    public abstract Object dequeue(int priority);

    public abstract Object dequeueAtOrAbove(int priority);

    /**
     * Discards every queued message: each blocked destination is removed and its list emptied,
     * outQueue is drained, and prioLimiter is reset. pendingQueue and limiter are left as they
     * are.
     */
    public synchronized void dumpOutQueue()
      {
	BlockedDestList dst;
	if (! blockedDests.isEmpty())
	  {
	    Enumeration keys = blockedDests.keys();

	    while( keys.hasMoreElements() )
	      {
                Object key = keys.nextElement();
                dst = (BlockedDestList)blockedDests.remove(key);
		dst.emptyBlockedList();
	      }
	  }
	synchronized(outQueue)
	  {
	    while (!outQueue.isEmpty())
	      {
		outQueue.dequeue();
	      }
	  }

	prioLimiter.reset(); 
      }

    public abstract void enqueue(Object msg, int prio) throws Exception;

    public synchronized boolean isDestinationBlocked(String dest)
      {
        if (blockedDests.containsKey (dest))
	  {
            return(true);
	  }
        else
	  {
            return (false);
	  }
    }

    public abstract void nack(long seqNo) throws Exception;

    public abstract void onBlock(String dest, boolean priv) throws Exception;

    public abstract void onResumeBegin(String dest, boolean priv);

    public abstract void onResumeComplete(String dest, boolean priv);

    /**
     * Replaces the pending queue and its limiter outright; the previous ones are not merged.
     */
    public synchronized void restorePendingQmsgs(IndexedList q,
                                                 PrioQueueLimiter lim)
    {
        this.pendingQueue = q;
        this.limiter = lim;
    }
}
