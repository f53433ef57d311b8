/*
 * Holds one mutable URL string, set at construction and replaceable through the setter, with no
 * validation.
 */
package progress.message.zclient;

class BrokerRedirect
{
  private String newBrokerURL;

  BrokerRedirect (String newBrokerURL)
  {
    this.newBrokerURL = newBrokerURL;
  }

  public String getNewBrokerURL ()
  {
    return newBrokerURL;
  }

  public void setNewBrokerURL (String newBrokerURL)
  {
    this.newBrokerURL = newBrokerURL;
  }
}
