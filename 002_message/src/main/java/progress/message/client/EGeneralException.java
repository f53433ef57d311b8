package progress.message.client;

import java.io.IOException;

/**
 * Base of the client exceptions. Each carries an error id that callers can switch on, for example
 * 2500 and 2501 for broker send refusals, 3004 for a message too large and 3005 for an unknown
 * queue.
 */
public class EGeneralException extends IOException
{
  private int errorId;

  /**
   * Extends IOException, so an IOException handler also catches every client error.
   */
  public EGeneralException(int errorId, String message)
  {
    super(message);
    this.errorId = errorId;
  }

  public int getErrorId()
  {
    return errorId;
  }
}
