package progress.message.client;

/**
 * A failure of the connection to the broker or of a request sent over it.
 */
public class ENetworkFailure extends EGeneralException
{
  public ENetworkFailure(int errorId, String message)
  {
    // The caller chooses the id; ENotConnected fixes it at 1001.
    super(errorId, message);
  }
}
