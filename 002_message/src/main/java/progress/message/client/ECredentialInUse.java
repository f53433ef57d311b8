package progress.message.client;

/**
 * The credentials are in use by another connection.
 */
public class ECredentialInUse extends EGeneralException
{
  public ECredentialInUse(String message)
  {
    // Error id 1025, distinct from 1023 for EUserAlreadyConnected.
    super(1025, message);
  }
}
