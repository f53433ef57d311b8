/*
 * Holds a client's preferences, id and host as plain mutable strings set and read through paired
 * accessors, with no validation; unset values stay null.
 */
package progress.message.zclient;

public class ClientData
{

  private String clientPreferences;
  private String clientId;
  private String clientHost;
  private int clientPort;


  public String getClientHost()
  {
    return clientHost;
  }

  public String getClientID()
  {
    return clientId;
  }

  public String getClientPreferences()
  {
    return clientPreferences;
  }

  public void setClientHost(String host)
  {
    clientHost = host;
  }

  public void setClientID(String clientID)
  {
   clientId = clientID;
  }

  public void setClientPreferences(String preferences)
  {
    clientPreferences=preferences;
  }

}
