package progress.message.jimpl;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.jclient.RejectionListener;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Principal;

/**
 * Local store control. The implementation is loaded by name when the local store is enabled and
 * builds the zclient connections of its jclient Connection.
 */
public interface IPSControl
{
  /**
   * This returns a zclient connection built from cid, pal and mh; the declared exceptions are
   * those of building it.
   */
  public progress.message.zclient.Connection createZConnection(String cid, Principal pal, MessageHandler mh)
    throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, EInvalidUserId;

  /**
   * This sets the listener that is given refused stored messages; see RejectionListener.
   */
  public void setRejectionListener(RejectionListener rl);
}
