package progress.message.client;

/**
 * The method was called in a way it does not support.
 */
public class EUsage extends EGeneralException
{
  public EUsage(int errorId, String message)
  {
    // The caller chooses both the error id and the text.
    super(errorId, message);
  }
}
