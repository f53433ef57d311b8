package progress.message.client;

/**
 * The message is not of the type the operation needs.
 */
public class EMessageTypeMismatch extends EGeneralException
{
  public EMessageTypeMismatch(String message)
  {
    // Error id 1018; the caller supplies the text.
    super(1018, message);
  }
}
