package progress.message.client;

/**
 * The connection is already connected.
 */
public class EAlreadyConnected extends EGeneralException
{
  public EAlreadyConnected(String message)
  {
    // Error id 1022; the caller supplies the message text.
    super(1022, message);
  }
}
