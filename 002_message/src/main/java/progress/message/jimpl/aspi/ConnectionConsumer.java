package progress.message.jimpl.aspi;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

import progress.message.client.EGeneralException;
import progress.message.jimpl.Connection;
import progress.message.jimpl.MessageConsumer;
import progress.message.jimpl.QueueReceiver;
import progress.message.jimpl.Session;

/**
 * A connection consumer. The consumer of its own session takes the messages; its thread gets a
 * server session from the application's pool, loads it with at most maxMessages of them and
 * starts it, until the consumer is closed.
 */
class ConnectionConsumer implements javax.jms.ConnectionConsumer, Runnable
{
  private Connection connection;
  private javax.jms.Session session;
  private MessageConsumer consumer;
  private ServerSessionPool sessionPool;
  private int maxMessages;

  ConnectionConsumer(Connection connection, javax.jms.Session session, javax.jms.MessageConsumer consumer,
                     ServerSessionPool sessionPool, int maxMessages)
  {
    this.connection = connection;
    this.session = session;
    // The cast requires this package's own consumer type, which loadMessages takes.
    this.consumer = (MessageConsumer) consumer;
    this.sessionPool = sessionPool;
    this.maxMessages = maxMessages;
    Thread thread = new Thread(this, "JMS Connection Consumer");
    // As a daemon thread, a delivery thread still running never keeps the JVM from exiting.
    thread.setDaemon(true);
    thread.start();
  }

  public ServerSessionPool getServerSessionPool() throws JMSException
  {
    return sessionPool;
  }

  /**
   * Closing the session closes its consumer, which ends the thread once the server session it
   * holds is started.
   */
  public void close() throws JMSException
  {
    session.close();
  }

  public void run()
  {
    try
    {
      int loaded;
      // Each round takes a server session and starts it; the loop ends the first time loadMessages
      // returns zero or less.
      do
      {
        // A queue receiver asks the broker for its next messages.
        if (consumer instanceof QueueReceiver)
          ((QueueReceiver) consumer).makeGetRequest();
        ServerSession serverSession = sessionPool.getServerSession();
        loaded = ((Session) serverSession.getSession()).loadMessages(consumer, maxMessages);
        // The server session is started even when no message was loaded.
        serverSession.start();
      }
      while (loaded > 0);
    }
    catch (EGeneralException e)
    {
      // EGeneralException is not a JMSException, so it is wrapped, and the original is kept as the
      // linked exception.
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      report(jmse);
    }
    catch (JMSException e)
    {
      report(e);
    }
  }

  /**
   * The connection's exception listener hears why delivery ended.
   */
  private void report(JMSException e)
  {
    try
    {
      ExceptionListener listener = connection.getExceptionListener();
      if (listener != null)
        listener.onException(e);
    }
    catch (JMSException closed)
    {
      // a closed connection has no listener left to tell
    }
  }
}
