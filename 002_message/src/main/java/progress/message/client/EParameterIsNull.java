package progress.message.client;

/**
 * A required argument was null; the message names it.
 */
public class EParameterIsNull extends EGeneralException
{
  public EParameterIsNull(String parameter)
  {
    // Error id 1013; the message is just the parameter name.
    super(1013, parameter);
  }
}
