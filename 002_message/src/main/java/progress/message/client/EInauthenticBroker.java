package progress.message.client;

/**
 * The broker failed to prove its identity during the connect handshake.
 */
public class EInauthenticBroker extends EGeneralException
{
  public EInauthenticBroker()
  {
    // Error id 1031, not 1003, because it extends EGeneralException directly.
    super(1031, "Broker authentication failed");
  }
}
