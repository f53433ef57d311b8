/*
 * Exercises a memo of capacity n over an IntVectorTable: the least recently used entry is evicted
 * from both the memo and its table, clearing empties both, and a lookup under a different subject
 * hits only when a collision is allowed.
 */
package progress.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MemoizationTest
{
  private static final int[] A = {1};
  private static final int[] B = {2};
  private static final int[] C = {3};

  @Test
  public void evictsTheLeastRecentlyUsedWhenFull()
  {
    IntVectorTable table = new IntVectorTable();
    // Capacity 2: a third put must evict one entry.
    Memoization m = new Memoization(table, 2);
    assertEquals("a", m.put(A, "a", "A"));
    m.put(B, "b", "B");
    // Reading A makes B the least recently used.
    assertEquals("a", m.get(A, "A", false));
    m.put(C, "c", "C");

    assertNull(m.get(B, "B", false));
    // Eviction removes B from the backing table too.
    assertNull(table.get(B, "B"));
    assertEquals("a", m.get(A, "A", false));
    assertEquals("c", m.get(C, "C", false));

    m.clearLRUStack();
    // Clearing the LRU stack also empties the table.
    assertNull(table.get(A, "A"));
    assertNull(m.get(C, "C", false));
  }

  @Test
  public void subjectsSharingAVectorOnlyMatchWithCollisionOk()
  {
    Memoization m = new Memoization(new IntVectorTable(), 4);
    m.put(A, "a", "A");

    // Same vector, other subject: a miss unless collisionOk is true; a null subject also misses.
    assertNull(m.get(A, "other", false));
    assertEquals("a", m.get(A, "other", true));
    assertNull(m.get(A, null, false));
  }
}
