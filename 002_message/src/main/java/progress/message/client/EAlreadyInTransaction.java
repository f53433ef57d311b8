package progress.message.client;

/**
 * The session is already in a transaction.
 */
public class EAlreadyInTransaction extends ETransactionFailure
{
  public EAlreadyInTransaction()
  {
    // Error id 1008, also caught as ETransactionFailure; the text is fixed.
    super(1008, "Already in a transaction");
  }
}
