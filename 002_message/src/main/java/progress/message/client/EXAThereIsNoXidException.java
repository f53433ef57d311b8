package progress.message.client;

/**
 * No transaction exists for the xid; the message names it.
 */
public class EXAThereIsNoXidException extends ETransactionFailure
{
  public EXAThereIsNoXidException(String xid)
  {
    // Error id 1010; the xid is the whole message.
    super(1010, xid);
  }
}
