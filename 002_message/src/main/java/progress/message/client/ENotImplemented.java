package progress.message.client;

/**
 * The operation is not supported; the message names it.
 */
public class ENotImplemented extends RuntimeException
{
  public ENotImplemented(String operation)
  {
    // Unchecked and carries no error id, unlike EGeneralException subclasses.
    super(operation);
  }
}
