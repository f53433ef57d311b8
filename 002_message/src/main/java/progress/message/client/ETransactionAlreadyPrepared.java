package progress.message.client;

/**
 * The transaction is prepared, so it takes no more work.
 */
public class ETransactionAlreadyPrepared extends ETransactionFailure
{
  public ETransactionAlreadyPrepared(String message)
  {
    // Error id 1005; also caught as ETransactionFailure.
    super(1005, message);
  }
}
