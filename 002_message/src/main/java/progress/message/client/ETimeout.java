package progress.message.client;

/**
 * The wait for a reply or for room to send ran out.
 */
public class ETimeout extends EGeneralException
{
  /**
   * Both constructors use error id 1019; only the text differs.
   */
  public ETimeout()
  {
    super(1019, "Timed out");
  }

  public ETimeout(String message)
  {
    super(1019, message);
  }
}
