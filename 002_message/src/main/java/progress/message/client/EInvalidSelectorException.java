package progress.message.client;

/**
 * The broker rejected a message selector.
 */
public class EInvalidSelectorException extends EGeneralException
{
  public EInvalidSelectorException(int errorId, String message)
  {
    // The caller chooses the error id as well as the text.
    super(errorId, message);
  }
}
