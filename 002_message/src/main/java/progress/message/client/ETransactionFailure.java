package progress.message.client;

/**
 * A transaction could not be begun, ended or used.
 */
public class ETransactionFailure extends EGeneralException
{
  public ETransactionFailure(int errorId, String message)
  {
    // Most subclasses fix ids 1004 to 1010; this constructor takes any id.
    super(errorId, message);
  }
}
