package progress.message.client;

/**
 * The broker host is missing or cannot be resolved.
 */
public class EUnknownBrokerHost extends EGeneralException
{
  public EUnknownBrokerHost(String message)
  {
    // Error id 1026; the caller supplies the text.
    super(1026, message);
  }
}
