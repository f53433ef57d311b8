package progress.message.util;

/**
 * A node of a doubly linked list holding one object.
 */
public class ListNode
{
  public Object obj;
  /**
   * Package-private, so only classes in this package relink nodes.
   */
  ListNode prev;
  ListNode next;

  ListNode(Object obj)
  {
    this.obj = obj;
  }

  /** The following node, or null at the end of the list. */
  public ListNode next()
  {
    return next;
  }
}
