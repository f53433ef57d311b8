package progress.message.client;

/**
 * A message failed its integrity check.
 */
public class EIntegrityCompromised extends ESecurityGeneralException
{
  public EIntegrityCompromised()
  {
    // Unchecked and without an error id; crypt throws it on bad padding.
    super("Message integrity compromised");
  }
}
