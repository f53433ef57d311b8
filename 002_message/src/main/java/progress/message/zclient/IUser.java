package progress.message.zclient;

/**
 * A store of users, looked up by name when a client authenticates.
 */
public interface IUser
{
  /** The user, or null if there is none of that name. */
  public ProgressPasswordUser getUser(String name);
}
