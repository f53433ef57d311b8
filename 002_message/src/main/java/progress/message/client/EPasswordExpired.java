package progress.message.client;

/**
 * The password of the user has expired.
 */
public class EPasswordExpired extends EGeneralException
{
  public EPasswordExpired(String message)
  {
    // Error id 1030; the caller supplies the text.
    super(1030, message);
  }
}
