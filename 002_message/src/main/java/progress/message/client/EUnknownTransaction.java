package progress.message.client;

/**
 * The broker does not know the transaction.
 */
public class EUnknownTransaction extends ETransactionFailure
{
  public EUnknownTransaction(String message)
  {
    // Error id 1006; also caught as ETransactionFailure.
    super(1006, message);
  }
}
