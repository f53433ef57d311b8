package progress.message.client;

import progress.message.zclient.Principal;

/**
 * The user name and clear-text password a client connects with.
 */
public class Credentials implements Principal
{
  private String name;
  private String password;

  /**
   * Stores both values as given, with no null check; the password stays in clear text.
   */
  public Credentials(String name, String password)
  {
    this.name = name;
    this.password = password;
  }

  public String getName()
  {
    return name;
  }

  public String getPassword()
  {
    return password;
  }
}
