package progress.message.util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps a match vector together with its subject to a value. Subjects whose vectors collide stay
 * separate entries; the subject may be null.
 */
public class IntVectorTable
{
  /** Key -> value */
  private Hashtable table = new Hashtable();

  /** A vector and subject pair; it hashes on the vector alone. */
  static final class Key
  {
    /**
     * Kept by reference, not copied. An array must not change after it is used as a key, or the
     * entry's hash no longer matches.
     */
    final int[] vector;
    final String subject;

    Key(int[] vector, String subject)
    {
      this.vector = vector;
      this.subject = subject;
    }

    public int hashCode()
    {
      // Entries with the same vector share a hash, and equals tells their subjects apart.
      return Arrays.hashCode(vector);
    }

    public boolean equals(Object o)
    {
      if (!(o instanceof Key))
        return false;
      Key k = (Key) o;
      return Arrays.equals(vector, k.vector) &&
        (subject == null ? k.subject == null : subject.equals(k.subject));
    }
  }

  public synchronized Object get(int[] vector, String subject)
  {
    return table.get(new Key(vector, subject));
  }

  /**
   * The value under vector whatever its subject: the one stored with this subject when present,
   * otherwise any colliding one, or null.
   */
  synchronized Object getAnySubject(int[] vector, String subject)
  {
    Object value = get(vector, subject);
    if (value != null)
      return value;
    // A linear scan over all keys. Which colliding entry is returned depends on Hashtable order.
    for (Enumeration e = table.keys(); e.hasMoreElements();)
    {
      Key k = (Key) e.nextElement();
      if (Arrays.equals(vector, k.vector))
        return table.get(k);
    }
    return null;
  }

  /** Stores value and returns the one it replaces, or null. */
  public synchronized Object put(int[] vector, Object value, String subject)
  {
    return table.put(new Key(vector, subject), value);
  }

  /** Removes the entry and returns its value, or null when there was none. */
  public synchronized Object remove(int[] vector, String subject)
  {
    return table.remove(new Key(vector, subject));
  }

  /** Enumerates the values. */
  public synchronized Enumeration elements()
  {
    return table.elements();
  }
}
