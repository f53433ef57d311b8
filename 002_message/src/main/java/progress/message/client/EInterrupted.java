package progress.message.client;

/**
 * The thread was interrupted while it waited.
 */
public class EInterrupted extends EGeneralException
{
  public EInterrupted()
  {
    // Error id 1020 with a fixed text.
    super(1020, "Interrupted");
  }
}
