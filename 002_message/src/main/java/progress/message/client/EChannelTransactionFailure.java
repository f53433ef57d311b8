package progress.message.client;

/**
 * The transaction failed because a channel is still active. The time, in epoch ms, is when the
 * transaction may be tried again.
 */
public class EChannelTransactionFailure extends ETransactionFailure
{
  private long time;

  /**
   * The caller chooses the error id; time stays 0 until setTime.
   */
  public EChannelTransactionFailure(int errorId, String message)
  {
    super(errorId, message);
  }

  public void setTime(long time)
  {
    this.time = time;
  }
}
