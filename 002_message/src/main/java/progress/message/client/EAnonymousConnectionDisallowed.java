package progress.message.client;

/**
 * The broker does not accept anonymous connections.
 */
public class EAnonymousConnectionDisallowed extends EGeneralException
{
  public EAnonymousConnectionDisallowed(String message)
  {
    // Error id 1027; the caller supplies the message text.
    super(1027, message);
  }
}
