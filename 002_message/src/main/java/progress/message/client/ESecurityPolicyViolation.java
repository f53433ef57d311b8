package progress.message.client;

/**
 * The broker refused the operation under its security policy.
 */
public class ESecurityPolicyViolation extends EGeneralException
{
  public ESecurityPolicyViolation(String message)
  {
    // Error id 1003 for this class and every subclass.
    super(1003, message);
  }
}
