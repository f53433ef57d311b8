/*
 * Walks a chain of ListNode objects through next(), returning each node's obj and stopping at a
 * null link or just before endmark.
 */
package progress.message.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class ListNodeEnumeration implements Enumeration
{
  private ListNode current;
  private ListNode end;

  /**
   * Enumerates from begin up to, but not including, endmark.
   */
  ListNodeEnumeration(ListNode begin, ListNode endmark)
  {
    this.end = endmark;
    this.current = begin;
  }

  public boolean hasMoreElements()
  {
    if (current == null)
      return false;
    return true;
  }

  public Object nextElement()
  {
    if (current == null)
      throw new NoSuchElementException();
    Object result;
    result = current.obj;
    current = current.next();
    // Hitting endmark ends the walk, so endmark's own value is never returned.
    if (current == end)
      current = null;

    return result;
  }

}
