package progress.message.jimpl;

final class DeliveryThread extends Thread
{
    private final Session session;

    DeliveryThread(Session session)
    {
        super("JMS Session Delivery Thread");
        this.session = session;
    }

    /**
     * The stopped state is kept in the session, not in this thread.
     */
    public boolean isStopped()
    {
        return session.isStopRequested();
    }

    public void run()
    {
        try
        {
          session.run();
        }
        finally
        {
          // This runs even if session.run throws. Delivery is marked stopped and deliveryThread
          // cleared only when nothing is pending, and closeLock waiters are always woken.
          synchronized (session.closeLock)
          {
             if (!session.hasPendingDelivery())
             {
               Session.setDeliveryActive(session, false);
               session.deliveryThread = null;
             }
             session.closeLock.notifyAll();
         }
        }
    }

    public void setStopped()
    {
        Session.setDeliveryActive(session, false);
    }
}
