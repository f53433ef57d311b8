package progress.message.zclient;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * Body of the ping thread of a ClientSender. While pinging is enabled, a ping request goes to the
 * broker whenever nothing has been received, and no ping sent, for a whole interval; the interval
 * in ms is the sequence of the SendState. setPingInterval wakes the thread through the SendState,
 * and so does the sender when it shuts down, which ends the thread.
 */
class PingRunnable implements Runnable
{
  private final ClientSender sender;
  private final SendState state;

  PingRunnable (ClientSender sender, SendState state)
  {
    this.sender = sender;
    this.state = state;
  }

  public void run ()
  {
    // Starting at 0 measures the first interval from lastActivity alone.
    long lastPing = 0;

    // The whole loop holds the SendState's monitor; wait releases it, which lets setPingInterval
    // and shutdown notify.
    synchronized (state)
    {
      try
      {
        while (!ClientSender.isShutdown(sender))
        {
          if (!state.isEnabled())
          {
            state.wait();
            continue;
          }
          long interval = state.getSequence();
          // Quiet time runs from the later of the last receipt and the last ping, e.g. interval
          // 30000 with activity 10000 ms ago waits 20000 more.
          long quiet = System.currentTimeMillis() - Math.max(sender.lastActivity, lastPing);
          if (quiet >= interval)
          {
            sender.send(buildPing());
            lastPing = System.currentTimeMillis();
            quiet = 0;
          }
          // Positive while quiet is below the interval; a zero interval makes this wait until
          // notified.
          state.wait(interval - quiet);
        }
      }
      catch (InterruptedException e)
      {
        // interrupted: the thread ends
      }
    }
  }

  /**
   * A ping request (type 0) on channel 0. Its body is the 8-byte tracking number 0, which no job
   * is registered under, so the broker's reply is only counted as activity.
   */
  private static IMgram buildPing ()
  {
    IMgram ping = MgramFactory.getMgramFactory().createMgram(true);
    ping.setType((byte) 0);
    ping.setRequestReplyType(2);
    ping.setChannel(0);
    ping.setPriority((byte) 12);
    ping.setBody(new byte[8]);
    return ping;
  }
}
