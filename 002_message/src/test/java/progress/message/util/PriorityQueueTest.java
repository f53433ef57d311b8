/*
 * Checks that a queue with priority levels 0 to 3 dequeues the highest level first and keeps FIFO
 * order within a level, and that level queries and level-bounded dequeues see only their levels.
 */
package progress.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PriorityQueueTest
{
  @Test
  public void dequeuesHighestPriorityFirstAndFifoWithinALevel()
  {
    PriorityQueue q = new PriorityQueue(4);
    q.enqueue("low1", 0);
    q.enqueue("high1", 3);
    q.enqueue("low2", 0);
    q.enqueue("high2", 3);
    q.enqueue("mid", 1);

    assertEquals("high1", q.dequeue());
    assertEquals("high2", q.dequeue());
    assertEquals("mid", q.dequeue());
    assertEquals("low1", q.dequeue());
    assertEquals("low2", q.dequeue());
    assertTrue(q.isEmpty());
    assertNull(q.dequeue());
  }

  @Test
  public void levelQueriesAndPartialDequeues()
  {
    PriorityQueue q = new PriorityQueue(4);
    q.enqueue("a", 0);
    q.enqueue("b", 1);
    q.enqueue("c", 1);
    q.enqueue("d", 3);

    // Below level 2 means levels 0 and 1: a, b and c, so 3.
    assertEquals(3, q.getEnqueuedBelow(2));
    // Level 2 is empty, so the highest non-empty level below 3 is 1; nothing lies below 0, giving
    // -1.
    assertEquals(1, q.getMaxNonEmptyPriorityBelow(3));
    assertEquals(-1, q.getMaxNonEmptyPriorityBelow(0));
    // dequeue(2) takes only from level 2, which is empty.
    assertNull(q.dequeue(2));
    assertEquals("b", q.dequeue(1));

    // At or above 1, the highest level goes first: d at 3, then c at 1, then null.
    assertEquals("d", q.dequeueAtOrAbove(1));
    assertEquals("c", q.dequeueAtOrAbove(1));
    assertNull(q.dequeueAtOrAbove(1));
    assertEquals(1, q.getEnqueuedBelow(4));
    assertEquals("a", q.dequeue());
    assertTrue(q.isEmpty());
  }
}
