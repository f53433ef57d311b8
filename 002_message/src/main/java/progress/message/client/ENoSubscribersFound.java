package progress.message.client;

/**
 * A message reached no subscriber.
 */
public class ENoSubscribersFound extends EGeneralException
{
  public ENoSubscribersFound(String message)
  {
    // Error id 1012; the caller supplies the text.
    super(1012, message);
  }
}
