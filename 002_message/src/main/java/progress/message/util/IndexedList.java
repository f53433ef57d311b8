package progress.message.util;

import java.util.Hashtable;

/**
 * A list in insertion order whose entries are also found by a long key.
 */
public class IndexedList
{
  private ListNode head;
  private ListNode tail;
  /** Long key -> ListNode */
  private Hashtable index = new Hashtable();

  /**
   * Appends obj under key unless the key is already present, in which case the list is left
   * as it is.
   */
  public synchronized void appendNoDup(long key, Object obj)
  {
    // Keys are boxed because the index is a Hashtable of Long.
    Long k = new Long(key);
    if (index.containsKey(k))
      return;
    ListNode node = new ListNode(obj);
    node.prev = tail;
    // In an empty list the new node becomes the head as well as the tail.
    if (tail == null)
      head = node;
    else
      tail.next = node;
    tail = node;
    index.put(k, node);
  }

  /** The object under key, or null. */
  public synchronized Object get(long key)
  {
    ListNode node = (ListNode) index.get(new Long(key));
    return (node == null) ? null : node.obj;
  }

  /**
   * Unlinks the entry under key and returns its node, or null when the key is absent.
   */
  public synchronized ListNode remove(long key)
  {
    ListNode node = (ListNode) index.remove(new Long(key));
    if (node == null)
      return null;
    // A node without prev is the head; the head moves to its successor.
    if (node.prev == null)
      head = node.next;
    else
      node.prev.next = node.next;
    // A node without next is the tail, so removing the only node leaves head and tail null.
    if (node.next == null)
      tail = node.prev;
    else
      node.next.prev = node.prev;
    // The returned node no longer points into the list.
    node.prev = null;
    node.next = null;
    return node;
  }
}
