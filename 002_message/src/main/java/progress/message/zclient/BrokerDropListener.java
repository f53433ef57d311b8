/*
 * Turns a broker-connection-dropped system message into a disconnected callback on the
 * connection's listener, passing the delegate connection, a fixed reason text and the
 * connection-lost error code; other subjects, or a connection without a listener, are ignored.
 */
package progress.message.zclient;

/**
 * Handles the $SYS.client.brokerConnectionDropped message
 */
class BrokerDropListener implements IMessageHandler
{
  private final DelegatingConnection connection;

  
  BrokerDropListener (DelegatingConnection connection)
  {
    this.connection = connection;
  }
  
  public void handleMessage (Session session, Envelope envelope)
  {
    String subject = envelope.getMessage().getSubject();
    if (subject.equals("$SYS.client.brokerConnectionDropped") &&
	DelegatingConnection.listenerOf(connection) != null)
    {
      DelegatingConnection.listenerOf(connection).
        disconnected(DelegatingConnection.delegateOf(connection), 
                     "connection dropped", 
                     IErrorCodes.ERR_CONNECTION_LOST);
    }  
  }
  
}
