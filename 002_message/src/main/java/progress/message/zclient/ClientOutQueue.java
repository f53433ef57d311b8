/*
 * Priority queue capped at maxDepth that also reports how many priority levels it has.
 */
package progress.message.zclient;

import progress.message.util.PriorityQueue;

public class ClientOutQueue extends PriorityQueue
{
  public ClientOutQueue(int maxDepth)
  {
    super(maxDepth);
  }

  public int getNumPriorities()
  {
    return numPriorities;
  }

}
