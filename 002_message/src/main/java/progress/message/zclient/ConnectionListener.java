package progress.message.zclient;

/**
 * Told when a connection managed by the ConnectionManager connects or disconnects.
 */
public interface ConnectionListener
{
  /**
   * Called when the connection managed by the ConnectionManager comes up.
   */
  public void connected(Connection connection);

  /**
   * @param reason text of the cause, or null
   * @param errorCode code of the cause
   */
  public void disconnected(Connection connection, String reason, int errorCode);
}
