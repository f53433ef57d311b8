package progress.message.zclient;

import java.util.Enumeration;
import java.util.Stack;

import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;

/**
 * Same as <code>ClientSenderQueue</code>, but keeps a payload size count
 * rather than a message count, for enforcing channel-size limits.
 */
public class PayloadSenderQueue extends ClientSenderQueue
{
  /**
   * Queue whose limiter counts payload lengths instead of messages, and which parks nackable
   * messages for blocked destinations until they resume.
   */
  public PayloadSenderQueue(ClientOutQueue qout, PrioQueueLimiter limiter,
			    IndexedList pending, PrioQueueLimiter prioLim)
  {
    super(qout,limiter,pending,prioLim);
    if (DebugState.GLOBAL_DEBUG_ON) debugName("PayloadSenderQueue");
  }

  /** Dequeue at the given priority. */
  public synchronized Object dequeue(int priority)
  {
    PayloadWrapper w = (PayloadWrapper)outQueue.dequeue(priority);
    if (w == null) return null;
    Object p = w.getPayload();

    // a wrapper without payload yields nothing
    if (p == null)
      return null;

    // Takes the length back out of the limiter only after a payload is returned. Threads waiting
    // on this queue are then woken.
    prioLimiter.add(-w.getLength(),priority);
    notifyAll();

    return p;
  }


  /** Dequeue at or above the given priority. */
  public synchronized Object dequeueAtOrAbove(int priority)
  {
    PayloadWrapper w = (PayloadWrapper)outQueue.dequeueAtOrAbove(priority);
    if (w == null) return null;
    Object p = w.getPayload();

    // a wrapper without payload yields nothing
    if (p == null)
      return null;

    // Uses the wrapper's own priority, not the argument, because the message taken may sit at a
    // higher priority than the one asked for.
    prioLimiter.add(-w.getLength(),w.getPriority());
    notifyAll();

    return p;
  }

  /**
   * Enqueue with the given priority and no tracking number, expiration time
   * or destination.
   */
  public synchronized void enqueue(Object p, int priority) throws Exception
  {
    enqueue(p, priority, 0, 0, null, false);
  }

  /**
   * Enqueue message specifying as input its priority, tracking number and
   * expiration time.
   */
  public synchronized void enqueue(Object p, int priority, long nackNum,
                                   long expirationTime, String dest,
                                   boolean isAsyncDelivery)
  {
    PayloadWrapper pw =
      new PayloadWrapper(p,priority,nackNum,expirationTime,dest,isAsyncDelivery);
      
    // Nackable messages are counted in prioLimiter even while parked for a blocked destination.
    // That count drops only when they are dequeued.
    if (pw.isNackable())
    {
      //Check to see if the destination is in the blocked list.
      if (blockedDests.containsKey(dest))
      {
        //Add the message to unsent
        BlockedDestList lst = (BlockedDestList)blockedDests.get(dest);
        lst.addUnsent(pw);
      }
      else
      {
        //Add message to OutQueue.
        outQueue.enqueue(pw, pw.getPriority());
      }
      
      //OutQueue and PendingQueue.
      prioLimiter.add(pw.getLength(),pw.getPriority());
      // Keyed by tracking number so that nack and isAsyncDelivery can find the wrapper again. The
      // entry stays here after the message is sent.
      pendingQueue.appendNoDup(pw.getTrackingNum(),pw);
      limiter.add(pw.getLength(),pw.getPriority());
    }
    else
    {
      //Non-nackable messages are not tracked in the pending queue.
      outQueue.enqueue(pw, priority);
      prioLimiter.add(pw.getLength(),priority);
    }

    notifyAll();
  }

  /**
   * Built under the queue lock so that the array size matches the number of keys enumerated.
   */
  public synchronized String [] getBlockedDestinations()
  {
    String [] dests = new String[blockedDests.size()];
    int cntr=0;
    Enumeration keys = blockedDests.keys();
    while(keys.hasMoreElements())
    {
      dests[cntr++] = (String)keys.nextElement();
    }
    return dests;
  }
  
  /**
   * Returns false when the tracking number is no longer pending.
   */
  public boolean isAsyncDelivery(long trackingNum)
  {
    boolean asyncDelivery = false;
    
    PayloadWrapper pw = (PayloadWrapper)pendingQueue.get(trackingNum);
   
    if (pw != null)
    {
      asyncDelivery = pw.isAsyncDelivery();
    }
    
    return asyncDelivery;
  }
  
  /************************* Blocking/Blocking Related Methods *************/
  /**
   * Change the message from pending to pending nacked.
   */
  public synchronized void nack(long trackingNum) throws Exception
  {
    // The wrapper is looked up but stays in the pending queue. A nacked message remains tracked
    // until something else removes it.
    PayloadWrapper pw = (PayloadWrapper)pendingQueue.get(trackingNum);

    //Not pending any more.
    if (pw == null)
    {
      return; 
    }
    
    String dest = pw.getDestination();
    
    BlockedDestList lst =  (BlockedDestList)blockedDests.get(dest);
    if (lst != null)
    {
      // Lock order is this queue, then the destination list. The onResume methods take them in the
      // same order.
      synchronized(lst)
      {
        //A resuming destination takes the message straight back.
        if (lst.isResuming())
        {
          // onResumeBegin has already drained the nacked list, so a late nack is re-queued
          // directly rather than stranded.
          outQueue.enqueue(pw, pw.getPriority());
        }
        else
        {
          lst.addNacked(pw);
        }
        // Re-adds the length that was subtracted when the message was dequeued.
        prioLimiter.add(pw.getLength(),pw.getPriority());
      }
    }//End lst != null
    else
    {
      outQueue.enqueue(pw, pw.getPriority());
      prioLimiter.add(pw.getLength(),pw.getPriority());
    }
  }

  /** Remove the outMessageQ, for this destination, from the out going queue.
   *  On return we will have created a Hash-table entry in blockedDests map and
   *  paused the Queue to this destination until the resume happens.
   */
  public synchronized void onBlock(String destination, boolean isRoutingQueue) throws Exception
  {
    // Blocking an already blocked destination reuses its list, so parked messages are kept.
    BlockedDestList lst = (BlockedDestList)blockedDests.get(destination);
    if (lst == null)
    {
      lst = new BlockedDestList(destination);
      blockedDests.put(destination, lst);
    }

    if (isRoutingQueue == true)
    {
      lst.setForRoutingQueue();
    }

    //Move this destination's nackable messages from the OutQ to the unsent list.
    PriorityQueue newOutQueue = new PriorityQueue(outQueue.getNumPriorities());
    PayloadWrapper pw      = null;
    PayloadWrapper nextPw = null;
    while(outQueue.isEmpty() != true)
    {
      pw = (PayloadWrapper)outQueue.dequeue();
      if (pw.isNackable())
      {
        if (pw.getDestination().equals(destination))
        {
          lst.addUnsent(pw);
        }
        else
        {
          newOutQueue.enqueue(pw, pw.getPriority());
        }
      }
      else
      {
        newOutQueue.enqueue(pw, pw.getPriority());
      }
    }

    nextPw = null;
    //Put the remaining messages back onto the OutQ.
    while(newOutQueue.isEmpty() != true)
    {
      nextPw = (PayloadWrapper)newOutQueue.dequeue();
      outQueue.enqueue(nextPw, nextPw.getPriority());
    }
    //Destination blocked from now on.
  }

  /**
   * Replays nacked messages first. Unsent ones follow only in onResumeComplete, so earlier-sent
   * messages go out ahead of never-sent ones.
   */
  public synchronized void onResumeBegin(String destination, boolean isRoutingQueue)
  {
    BlockedDestList lst = (BlockedDestList)blockedDests.get(destination);

    //Nothing to do if the destination was not blocked.
    if (lst != null)
    {
      synchronized(lst)
      {
        lst.setResuming(true);
        Stack orderedNackedList = lst.buildOrderedNackStack();
        PayloadWrapper pw = null;

        //Add the nacks to outQ.
        while(!orderedNackedList.isEmpty())
        {
          pw = (PayloadWrapper)orderedNackedList.pop();
          outQueue.enqueue(pw, pw.getPriority());
        }
      }
    }
  }

  public synchronized void onResumeComplete(String destination, boolean isRoutingQueue)
  {
    // The entry is removed first, so enqueue and nack treat the destination as unblocked from here
    // on.
    BlockedDestList lst = (BlockedDestList)blockedDests.remove(destination);
    if (lst != null)
    {
      synchronized(lst)
      {
        lst.setResuming(false);

        //Get the unsent messages
        Stack unsentStack = lst.buildOrderedUnsentStack();
        PayloadWrapper pw = null;

        //Put it onto the out Q.
        while(!unsentStack.isEmpty())
        {
          pw = (PayloadWrapper)unsentStack.pop();
          outQueue.enqueue(pw, pw.getPriority());
        }
      }
    }
  }

} // end class PayloadSenderQueue
