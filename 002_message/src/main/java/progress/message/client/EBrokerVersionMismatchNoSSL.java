package progress.message.client;

import progress.message.resources.prMessageFormat;

/**
 * The broker's session version is too old for this client. The message pattern gets the broker
 * version as {0} and the client version as {1}.
 */
public class EBrokerVersionMismatchNoSSL extends EGeneralException
{
  public EBrokerVersionMismatchNoSSL(String pattern, int brokerVersion, int clientVersion)
  {
    // Error id 1034, apart from 1033 for the general mismatch; the caller supplies the pattern.
    super(1034, prMessageFormat.format(pattern, new Object[] {
      String.valueOf(brokerVersion), String.valueOf(clientVersion)}));
  }
}
