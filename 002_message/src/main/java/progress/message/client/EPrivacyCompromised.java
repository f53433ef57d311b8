package progress.message.client;

/**
 * A protected message could not be decrypted.
 */
public class EPrivacyCompromised extends ESecurityGeneralException
{
  public EPrivacyCompromised()
  {
    // Unchecked with no error id; extends ESecurityGeneralException.
    super("Message privacy compromised");
  }
}
