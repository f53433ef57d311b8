package progress.message.client;

import progress.message.resources.prMessageFormat;

/**
 * The session versions of broker and client do not match. The message pattern gets the broker
 * version as {0} and the client version as {1}.
 */
public class EBrokerVersionMismatch extends EGeneralException
{
  public EBrokerVersionMismatch(int brokerVersion, int clientVersion)
  {
    // If the bundle cannot be loaded, the key VERSION_MISMATCH itself becomes the pattern.
    this(prAccessor.getString("VERSION_MISMATCH"), brokerVersion, clientVersion);
  }

  public EBrokerVersionMismatch(String pattern, int brokerVersion, int clientVersion)
  {
    // Error id 1033; for example, versions 30 and 40 fill {0} and {1} as strings.
    super(1033, prMessageFormat.format(pattern, new Object[] {
      String.valueOf(brokerVersion), String.valueOf(clientVersion)}));
  }
}
