package progress.message.client;

/**
 * A security failure. It is unchecked, so it can leave methods that declare no exceptions.
 */
public class ESecurityGeneralException extends RuntimeException
{
  public ESecurityGeneralException(String message)
  {
    // Not an IOException, so IOException handlers do not catch it.
    super(message);
  }
}
