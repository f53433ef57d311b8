package progress.message.client;

/**
 * The broker already holds a connection for this user and application id.
 */
public class EUserAlreadyConnected extends EGeneralException
{
  public EUserAlreadyConnected(String message)
  {
    // Error id 1023; ECredentialInUse uses 1025.
    super(1023, message);
  }
}
