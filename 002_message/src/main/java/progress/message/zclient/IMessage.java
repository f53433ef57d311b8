package progress.message.zclient;

/**
 * A message as the envelope sees it: a subject and a raw body.
 */
public interface IMessage
{
  public String getSubject();

  public boolean isSubjectSet();

  /**
   * The body buffer; only the first getRawBodyLength() bytes are in use.
   */
  public byte[] getRawBody();

  /**
   * Bytes of getRawBody() in use; the array itself may be longer.
   */
  public int getRawBodyLength();

  /**
   * Size used for flow-control accounting.
   */
  public int length();
}
