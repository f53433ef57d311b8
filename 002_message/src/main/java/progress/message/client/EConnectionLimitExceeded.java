package progress.message.client;

/**
 * The broker refused the connection because its connection limit is reached.
 */
public class EConnectionLimitExceeded extends EGeneralException
{
  public EConnectionLimitExceeded(String message)
  {
    // Error id 1024; the caller supplies the message.
    super(1024, message);
  }
}
