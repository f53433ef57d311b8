package progress.message.zclient;

import java.util.Vector;

/**
 * Collects what a subject lookup matched. Matching objects with a local effect are added as whole
 * vectors; a matching QOP is recorded.
 */
public abstract class SearchResults
{
  /**
   * Null until setQOP records one.
   */
  protected QOP qop;

  /** An empty result of the same kind. */
  public abstract SearchResults newResults();

  /** Makes the given results hold what these hold. */
  public abstract void copyInto(SearchResults results);

  /**
   * Adds a whole vector of matching objects that have a local effect.
   */
  public abstract void addLocalObjects(Vector objects);

  public void setQOP(QOP qop)
  {
    this.qop = qop;
  }
}
