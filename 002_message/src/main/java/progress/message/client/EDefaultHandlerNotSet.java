package progress.message.client;

/**
 * The connection has no default message handler.
 */
public class EDefaultHandlerNotSet extends EGeneralException
{
  public EDefaultHandlerNotSet(String message)
  {
    // Error id 1021; the message comes from the caller.
    super(1021, message);
  }
}
