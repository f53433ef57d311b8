package progress.message.client;

/**
 * The broker rejected the application id.
 */
public class EInvalidApplicationId extends EGeneralException
{
  public EInvalidApplicationId(String message)
  {
    // Error id 1028; the caller supplies the text.
    super(1028, message);
  }
}
