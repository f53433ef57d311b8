/*
 * Boxes long keys as Long for the inherited Hashtable methods, so lookups must pass a Long too.
 */
package progress.message.util;

import java.util.Hashtable;

/**
 * A Hashtable keyed by long values.
 */
public class LongHashTable extends Hashtable
{
  public synchronized Object put(long key, Object value)
  {
    return put(new Long(key), value);
  }

  public synchronized Object remove(long key)
  {
    return remove(new Long(key));
  }
}
