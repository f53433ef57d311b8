package progress.message.client;

/**
 * The client was not authenticated during the connect handshake.
 */
public class EInauthenticClient extends EGeneralException
{
  public EInauthenticClient()
  {
    super(1032, "Client authentication failed");
  }
}
