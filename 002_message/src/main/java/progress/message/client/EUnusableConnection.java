package progress.message.client;

/**
 * The connection can no longer be used for new work.
 */
public class EUnusableConnection extends EGeneralException
{
  public EUnusableConnection()
  {
    // Fixed error id 1002, next to 1001 for ENotConnected.
    super(1002, "Connection is unusable");
  }
}
