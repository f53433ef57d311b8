package progress.message.client;

/**
 * The operation needs a connection that is not, or no longer, established.
 */
public class ENotConnected extends ENetworkFailure
{
  public ENotConnected()
  {
    // Error id 1001; also caught by handlers for ENetworkFailure.
    super(1001, "Not connected");
  }
}
