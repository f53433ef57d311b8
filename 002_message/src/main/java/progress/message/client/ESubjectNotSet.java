package progress.message.client;

/**
 * The message has no subject to send to.
 */
public class ESubjectNotSet extends EGeneralException
{
  public ESubjectNotSet()
  {
    // Fixed error id 1014 and text.
    super(1014, "Subject not set");
  }
}
