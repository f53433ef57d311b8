package progress.message.client;

/**
 * The envelope holds no message.
 */
public class EEmptyEnvelope extends EGeneralException
{
  public EEmptyEnvelope()
  {
    // Fixed error id 1015 and text; takes no arguments.
    super(1015, "Envelope is empty");
  }
}
