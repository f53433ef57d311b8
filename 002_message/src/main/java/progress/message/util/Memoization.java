package progress.message.util;

/**
 * A cache of at most maxEntries values in front of an IntVectorTable. When it is full, storing a
 * new entry evicts the least recently used one. Each table value is a NodePair of the cached value
 * and its node in the LRU list, whose obj is the entry's IntVectorTable.Key.
 */
public class Memoization
{
  private IntVectorTable table;
  private int maxEntries;
  private int numEntries = 0;
  /** Most recently used first. */
  private ListNode lruHead;
  /**
   * numEntries always equals the number of nodes in this list.
   */
  private ListNode lruTail;

  public Memoization(IntVectorTable table, int maxEntries)
  {
    this.table = table;
    this.maxEntries = maxEntries;
  }

  public int getMaxEntries()
  {
    return maxEntries;
  }

  /**
   * The cached value, or null. With collisionOk an entry stored under the same vector for another
   * subject is accepted too.
   */
  public synchronized Object get(int[] vector, String subject, boolean collisionOk)
  {
    // With collisionOk, the node moved to the front is that of the entry found, which may belong
    // to another subject.
    NodePair pair = (NodePair) (collisionOk ? table.getAnySubject(vector, subject)
                                            : table.get(vector, subject));
    if (pair == null)
      return null;
    unlink(pair.node);
    pushFront(pair.node);
    return pair.value;
  }

  /**
   * Caches value and returns it, or returns null when the cache can hold no entry at all.
   */
  public synchronized Object put(int[] vector, Object value, String subject)
  {
    // With maxEntries 0 or less nothing is cached, so callers must allow for null.
    if (maxEntries < 1)
      return null;
    NodePair pair = (NodePair) table.get(vector, subject);
    // An existing entry is updated in place and becomes the most recent; numEntries is unchanged.
    if (pair != null)
    {
      pair.value = value;
      unlink(pair.node);
      pushFront(pair.node);
      return value;
    }
    // Full: the tail, the least recently used entry, leaves both the list and the table before the
    // new one goes in. Example with maxEntries 2: put A, put B, get A, put C evicts B.
    if (numEntries >= maxEntries)
    {
      ListNode lru = lruTail;
      unlink(lru);
      // A node's obj is its table key, which is how the evicted table entry is found.
      IntVectorTable.Key k = (IntVectorTable.Key) lru.obj;
      table.remove(k.vector, k.subject);
      numEntries--;
    }
    ListNode node = new ListNode(new IntVectorTable.Key(vector, subject));
    pushFront(node);
    table.put(vector, new NodePair(value, node), subject);
    numEntries++;
    return value;
  }

  /** Removes every cached entry from the table. */
  public synchronized void clearLRUStack()
  {
    // Only entries put through this cache are removed; other entries of the table stay.
    for (ListNode n = lruHead; n != null; n = n.next)
    {
      IntVectorTable.Key k = (IntVectorTable.Key) n.obj;
      table.remove(k.vector, k.subject);
    }
    lruHead = null;
    lruTail = null;
    numEntries = 0;
  }

  /**
   * The node must be in this list. A node from elsewhere would reset lruHead or lruTail.
   */
  private void unlink(ListNode node)
  {
    if (node.prev == null)
      lruHead = node.next;
    else
      node.prev.next = node.next;
    if (node.next == null)
      lruTail = node.prev;
    else
      node.next.prev = node.prev;
    node.prev = null;
    node.next = null;
  }

  /**
   * The node must be unlinked, with prev null, as unlink or a new node leaves it.
   */
  private void pushFront(ListNode node)
  {
    node.next = lruHead;
    if (lruHead != null)
      lruHead.prev = node;
    lruHead = node;
    if (lruTail == null)
      lruTail = node;
  }
}
