package progress.message.zclient;

/**
 * Builds the chain of handlers that a connection runs when its socket drops.
 */
public interface ISocketDropHandlerChainFactory
{
  /**
   * Returns the first handler of the chain built for cx.
   */
  public SocketDropHandler create(Connection cx);
}
