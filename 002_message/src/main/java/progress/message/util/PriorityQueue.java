package progress.message.util;

/**
 * A queue with one FIFO level per priority, 0 being the lowest. Dequeuing takes the oldest
 * element of the highest non-empty level.
 */
public class PriorityQueue
{
  protected int numPriorities;
  private Queue[] levels;
  private int count = 0;

  public PriorityQueue(int numPriorities)
  {
    this.numPriorities = numPriorities;
    levels = new Queue[numPriorities];
    for (int i = 0; i < numPriorities; i++)
      levels[i] = new Queue();
  }

  public synchronized void enqueue(Object obj, int priority)
  {
    // The priority must be 0 to numPriorities - 1. Out of range throws
    // ArrayIndexOutOfBoundsException before anything is counted.
    levels[priority].enqueue(obj);
    // count is the total over all levels, so isEmpty needs no scan.
    count++;
  }

  /** The oldest element of the highest non-empty level, or null when empty. */
  public synchronized Object dequeue()
  {
    return dequeueAtOrAbove(0);
  }

  /** The oldest element of the given level, or null when that level is empty. */
  public synchronized Object dequeue(int priority)
  {
    if (levels[priority].isEmpty())
      return null;
    count--;
    return levels[priority].dequeue();
  }

  /**
   * The oldest element of the highest non-empty level at or above priority, or null when all
   * of them are empty.
   */
  public synchronized Object dequeueAtOrAbove(int priority)
  {
    // Scans from the top down; priority 0 covers every level.
    for (int i = numPriorities - 1; i >= priority; i--)
    {
      if (!levels[i].isEmpty())
      {
        count--;
        return levels[i].dequeue();
      }
    }
    return null;
  }

  /** Number of elements queued at levels below priority. */
  public synchronized int getEnqueuedBelow(int priority)
  {
    int n = 0;
    // Capped at the number of levels. Example with 4 levels: getEnqueuedBelow(10) counts levels 3
    // to 0, and a priority of 0 or less gives 0.
    for (int i = Math.min(priority, numPriorities) - 1; i >= 0; i--)
      n += levels[i].size();
    return n;
  }

  /** The highest non-empty level below priority, or -1 when there is none. */
  public synchronized int getMaxNonEmptyPriorityBelow(int priority)
  {
    // Same cap as getEnqueuedBelow, so a priority of 0 or less gives -1.
    for (int i = Math.min(priority, numPriorities) - 1; i >= 0; i--)
    {
      if (!levels[i].isEmpty())
        return i;
    }
    return -1;
  }

  public synchronized boolean isEmpty()
  {
    return count == 0;
  }
}
