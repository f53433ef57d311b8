package progress.message.client;

/**
 * The broker rolled the transaction back.
 */
public class ETransactionRollbackByBroker extends ETransactionFailure
{
  public ETransactionRollbackByBroker(String message)
  {
    // Error id 1004; the caller supplies the text.
    super(1004, message);
  }
}
