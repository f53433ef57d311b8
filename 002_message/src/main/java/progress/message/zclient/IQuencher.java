package progress.message.zclient;

/**
 * Told by a queue limiter the lowest priority that may still be enqueued.
 */
public interface IQuencher
{
  /**
   * Priorities below this one may no longer be enqueued.
   */
  public void setMinEnqueuePriority(int priority);
}
