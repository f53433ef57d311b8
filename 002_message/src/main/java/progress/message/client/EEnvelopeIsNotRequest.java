package progress.message.client;

/**
 * A reply was attempted to an envelope that is not a request.
 */
public class EEnvelopeIsNotRequest extends EGeneralException
{
  public EEnvelopeIsNotRequest()
  {
    // Fixed error id 1016 and text; takes no arguments.
    super(1016, "Envelope is not a request");
  }
}
