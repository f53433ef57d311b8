package progress.message.zclient;

/**
 * A value stored at a subject node and reported to the lookups that reach it.
 */
public interface ISubjectMatchObject
{
  /** True if the value is kept among the node's local values rather than its global ones. */
  public boolean localEffect();

  /** Called for a global value on each node passed on the way to a match. */
  public void prefixMatch(SearchResults results);

  /** Called for a global value on the matching node. */
  public void doneMatch(SearchResults results, boolean inline);
}
