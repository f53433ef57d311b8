/*
 * Collects the subscriber vectors found by a subject lookup into a FastVector; copyInto shares
 * that same vector with the target, which must be a LocalResults or the cast throws.
 */
package progress.message.zclient;

import java.util.Vector;

class LocalResults extends SearchResults
{
  FastVector localObjects = new FastVector();

  public void addLocalObjects (Vector subscribers)
  {
    localObjects.addElement(subscribers);
  }

  public void copyInto (SearchResults searchResult)
  {
    ((LocalResults) searchResult).localObjects = localObjects;
  }

  public SearchResults newResults ()
  {
    return new LocalResults();
  }
}
