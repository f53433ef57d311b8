package progress.message.util;

/**
 * Thrown when an internal consistency check fails. It is an Error, so it passes through the
 * catch (Exception) clauses of the threads.
 */
public class EAssertFailure extends Error
{
  public EAssertFailure(String message)
  {
    super(message);
  }

  /**
   * Used to carry an unexpected checked exception as an Error, such as an IOException while
   * writing an in-memory message.
   */
  public EAssertFailure(Throwable cause)
  {
    super(cause);
  }

  public EAssertFailure(String message, Throwable cause)
  {
    super(message, cause);
  }
}
