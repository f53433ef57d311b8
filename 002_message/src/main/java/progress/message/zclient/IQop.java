package progress.message.zclient;

/**
 * A quality-of-protection level.
 */
public interface IQop
{
  /**
   * Protection values with no level make setProtection throw EUnknownQop.
   */
  public short getProtection();

  /** Returns the previous level. */
  public short setProtection(short protection) throws EUnknownQop;
}
