package progress.message.client;

/**
 * The broker sent the client on to another broker, whose URL this carries.
 */
public class EBrokerRedirected extends EGeneralException
{
  private String newBrokerURL;

  public EBrokerRedirected(String newBrokerURL)
  {
    // Error id 1035; a null URL shows as "null" in the message.
    super(1035, "Redirected to broker " + newBrokerURL);
    this.newBrokerURL = newBrokerURL;
  }

  public String getNewBrokerURL()
  {
    return newBrokerURL;
  }
}
