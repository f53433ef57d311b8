package progress.message.client;

/**
 * The message has not been sent yet, so it has no id.
 */
public class EMessageNotSent extends EGeneralException
{
  public EMessageNotSent(String message)
  {
    // Error id 1017; the caller supplies the text.
    super(1017, message);
  }
}
