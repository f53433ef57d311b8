package progress.message.zclient;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import progress.message.util.EAssertFailure;

/**
 * The jms 'envelope' container of a message: priority, reply priority, expiration,
 * persistence and route limit. serialize writes it as a fixed 15 bytes: priority (byte), reply
 * priority (byte), expiration time in ms (long, 0 for none), persistent (boolean), route limit
 * (int).
 */
public class Label implements Cloneable
{
  /**
   * 1 + 1 + 8 + 1 + 4 bytes, in the order serialize writes them.
   */
  private static final int SERIALIZED_LENGTH = 15;

  private byte priority;
  private byte replyPriority;
  private Date expiration;
  private boolean persistent;
  /** Route limit 7 is also what a message without a label is sent with. */
  private int routeLimit = 7;

  public byte getPriority()
  {
    return priority;
  }

  public void setPriority(byte priority)
  {
    this.priority = priority;
  }

  public byte getReplyPriority()
  {
    return replyPriority;
  }

  public void setReplyPriority(byte replyPriority)
  {
    this.replyPriority = replyPriority;
  }

  /** Null when the message does not expire. */
  public Date getExpiration()
  {
    return expiration;
  }

  public void setExpiration(Date expiration)
  {
    this.expiration = expiration;
  }

  public boolean isPersistent()
  {
    return persistent;
  }

  public void setPersistent(boolean persistent)
  {
    this.persistent = persistent;
  }

  public int getRouteLimit()
  {
    return routeLimit;
  }

  public void setRouteLimit(int routeLimit)
  {
    this.routeLimit = routeLimit;
  }

  /** Size of a serialized label. */
  public static int length()
  {
    return SERIALIZED_LENGTH;
  }

  public void serialize(DataOutput out) throws IOException
  {
    out.writeByte(priority);
    out.writeByte(replyPriority);
    // A null expiration goes out as 0, the value a reader takes as no expiration.
    out.writeLong((expiration == null) ? 0L : expiration.getTime());
    out.writeBoolean(persistent);
    out.writeInt(routeLimit);
  }

  /**
   * Shallow copy: the clone shares the same Date object as this label, so changing that Date
   * through either one changes both.
   */
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      // Label implements Cloneable, so this is not reached.
      throw new EAssertFailure(e.toString(), e);
    }
  }
}
