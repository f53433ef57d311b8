package progress.message.zclient;

/**
 * Quencher that forwards the minimum enqueue priority to the
 * connection info.
 */
final class ConnectionQuencher implements IQuencher
{
  /**
   * Passes limiter feedback on to the connection info.
   */
  private final ConnectionInfo connectionInfo;

  ConnectionQuencher (ConnectionInfo info)
  {
    this.connectionInfo = info;
  }

  public void setMinEnqueuePriority(int priority)
  {
      connectionInfo.applyMinEnqueuePriority(priority);
  }
}
