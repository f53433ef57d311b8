package progress.message.client;

/**
 * A subject or subject pattern is malformed.
 */
public class EInvalidSubjectSyntax extends EGeneralException
{
  public EInvalidSubjectSyntax(String message)
  {
    // Error id 1011; the caller supplies the text.
    super(1011, message);
  }
}
