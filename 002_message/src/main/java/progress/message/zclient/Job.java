package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ETimeout;

/**
 * Work that a connection tracks by number until the broker answers: a publication waiting for
 * its receipt, a request waiting for its reply, a solicitation or a subscription.
 * <p>
 * status is 1 while a publication or request is pending, 0 once it has completed and a negative
 * error code when it failed; subclasses turn it into an exception after join. A subscription is
 * 3 until it is active and 1 while active. Every change of status wakes the joiners.
 */
public abstract class Job
{
  /**
   * Only this value keeps join waiting; 0, negative codes and a subscription's 3 all end the wait.
   */
  private static final int PENDING = 1;

  protected int status;

  /** Error text that goes with a failed status, if the broker sent one. */
  protected String message;

  public abstract void start();

  public abstract void suspend();

  public abstract void cancel() throws EGeneralException;

  public synchronized int getStatus()
  {
    return status;
  }

  public synchronized void setStatus(int status)
  {
    this.status = status;
    // Wakes join and joinMillis, which recheck status in their loops.
    notifyAll();
  }

  /**
   * Waits until the job is no longer pending.
   */
  public synchronized void join()
    throws EInterrupted, EGeneralException
  {
    try
    {
      while (status == PENDING)
        wait();
    }
    catch (InterruptedException e)
    {
      // wait clears the interrupted flag, so only the thrown EInterrupted reports the interrupt.
      throw new EInterrupted();
    }
  }

  /**
   * Waits at most millis ms for the job to stop pending, and throws ETimeout if it has not.
   */
  synchronized void joinMillis(long millis)
    throws EInterrupted, ETimeout, EGeneralException
  {
    // Each wait is cut from a fixed deadline, so early wakeups do not stretch the total: with
    // millis 500, a wakeup at 200 waits only 300 more.
    long end = System.currentTimeMillis() + millis;
    try
    {
      while (status == PENDING)
      {
        long left = end - System.currentTimeMillis();
        if (left <= 0)
          throw new ETimeout(SessionConfig.REQ_TIMEOUT);
        wait(left);
      }
    }
    catch (InterruptedException e)
    {
      throw new EInterrupted();
    }
  }
}
