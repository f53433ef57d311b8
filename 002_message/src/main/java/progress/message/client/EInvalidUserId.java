package progress.message.client;

/**
 * The broker rejected the user id.
 */
public class EInvalidUserId extends EGeneralException
{
  public EInvalidUserId(String message)
  {
    // Error id 1029, next to 1028 for an invalid application id.
    super(1029, message);
  }
}
