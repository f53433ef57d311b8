package progress.message.client;

/**
 * The xid is already in use; the message names it.
 */
public class EXADuplicateXidException extends ETransactionFailure
{
  public EXADuplicateXidException(String xid)
  {
    // Error id 1009; the xid is the whole message.
    super(1009, xid);
  }
}
