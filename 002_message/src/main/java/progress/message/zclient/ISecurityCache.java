package progress.message.zclient;

/**
 * Hands out the stream handles that serialized principals refer to each other by.
 */
public interface ISecurityCache
{
  /**
   * Gives a handle that a serialized principal is referred to by.
   */
  public int assignStreamHandle();
}
