package progress.message.client;

/**
 * The user lacks the permission the operation needs.
 */
public class EUnauthorizedClient extends ESecurityPolicyViolation
{
  public EUnauthorizedClient(String message)
  {
    // Takes error id 1003 from ESecurityPolicyViolation, shared with EInauthenticClient.
    super(message);
  }
}
