package progress.message.client;

/**
 * The client was not authenticated during the connect handshake.
 */
public class EInauthenticClient extends ESecurityPolicyViolation
{
  public EInauthenticClient()
  {
    // Takes error id 1003 from ESecurityPolicyViolation; only the class tells them apart.
    super("Client authentication failed");
  }
}
