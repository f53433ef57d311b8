package progress.message.client;

/**
 * The session has no transaction to end.
 */
public class ENotInTransaction extends ETransactionFailure
{
  public ENotInTransaction(String message)
  {
    // Error id 1007; also caught as ETransactionFailure.
    super(1007, message);
  }
}
