package progress.message.zclient;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;
import java.util.Vector;

/**
 * The payloads held back for one blocked destination: those not sent yet and those the broker
 * nacked. They go back to the out queue when the destination resumes.
 */
final class BlockedDestList
{
  /** Orders payloads by falling tracking number, so a stack built in this order pops the oldest. */
  private static final Comparator NEWEST_FIRST = new Comparator() {
    public int compare(Object a, Object b)
    {
      long ta = ((PayloadWrapper) a).getTrackingNum();
      long tb = ((PayloadWrapper) b).getTrackingNum();
      // Compared rather than subtracted, because a long difference cast to int can change sign.
      return (ta > tb) ? -1 : ((ta < tb) ? 1 : 0);
    }
  };

  private String destination;
  private Vector unsent = new Vector();
  private Vector nacked = new Vector();
  private boolean resuming;
  private boolean routingQueue;

  BlockedDestList(String destination)
  {
    this.destination = destination;
  }

  void addUnsent(PayloadWrapper pw)
  {
    unsent.addElement(pw);
  }

  void addNacked(PayloadWrapper pw)
  {
    nacked.addElement(pw);
  }

  /** Takes the nacked payloads out, oldest on top. */
  Stack buildOrderedNackStack()
  {
    return orderedStack(nacked);
  }

  /** Takes the unsent payloads out, oldest on top. */
  Stack buildOrderedUnsentStack()
  {
    return orderedStack(unsent);
  }

  private static Stack orderedStack(Vector list)
  {
    // The payloads move to the stack; the list is empty afterwards.
    Object[] a = new Object[list.size()];
    list.copyInto(a);
    list.removeAllElements();
    // Pushed newest first, so the oldest ends up on top. Example: tracking numbers 5, 3, 9 are
    // pushed as 9, 5, 3, and pops give 3, 5, 9.
    Arrays.sort(a, NEWEST_FIRST);
    Stack stack = new Stack();
    for (int i = 0; i < a.length; i++)
      stack.push(a[i]);
    return stack;
  }

  /** Drops every payload held for the destination. */
  void emptyBlockedList()
  {
    // The payloads are dropped without being sent.
    unsent.removeAllElements();
    nacked.removeAllElements();
  }

  boolean isResuming()
  {
    return resuming;
  }

  void setResuming(boolean resuming)
  {
    this.resuming = resuming;
  }

  /** Marks the destination as a routing queue. */
  void setForRoutingQueue()
  {
    routingQueue = true;
  }

  public String toString()
  {
    return destination + (routingQueue ? " (routing queue)" : "") + ": " + unsent.size() +
      " unsent, " + nacked.size() + " nacked";
  }
}
