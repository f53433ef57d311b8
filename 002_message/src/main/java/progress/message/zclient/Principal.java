package progress.message.zclient;

/**
 * An identity known by name: a user, a group or the credentials of a connection.
 */
public interface Principal
{
  /**
   * The name by which this principal is known.
   */
  public String getName();
}
