/*
 * Checks that appendNoDup keeps only the first value for a key, and that remove returns the node
 * and frees the key for reuse.
 */
package progress.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IndexedListTest
{
  @Test
  public void keepsOneEntryPerKeyAndRemovesByKey()
  {
    IndexedList list = new IndexedList();
    list.appendNoDup(1L, "first");
    list.appendNoDup(2L, "second");
    // Key 1 is already present, so "duplicate" is dropped and get still returns "first".
    list.appendNoDup(1L, "duplicate");

    assertEquals("first", list.get(1L));
    assertEquals("second", list.get(2L));

    ListNode removed = list.remove(1L);
    assertEquals("first", removed.obj);
    assertNull(list.get(1L));
    // Removing a key that is no longer there returns null.
    assertNull(list.remove(1L));

    // A removed key can be added again.
    list.appendNoDup(1L, "again");
    assertEquals("again", list.get(1L));
    assertEquals("second", list.remove(2L).obj);
  }
}
