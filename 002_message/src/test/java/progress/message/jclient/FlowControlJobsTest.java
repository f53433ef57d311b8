package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;

import org.junit.Test;

/**
 * Flow control: the broker stops a sender while its receiver is behind and resumes it when the
 * receiver catches up (for a queue, only the sends to that queue); a connection with flow control
 * disabled is refused instead of held.
 */
public class FlowControlJobsTest extends BrokerTestSupport
{
  /** Sends a text with p on a thread of its own. */
  private static FutureTask sendLater(final Session s, final MessageProducer p, final String text)
  {
    // The send runs on a thread of its own so the caller can wait on it with a timeout instead of
    // blocking when the broker holds it.
    FutureTask sent = new FutureTask(new Callable() {
      public Object call() throws Exception
      {
        p.send(s.createTextMessage(text));
        return null;
      }
    });
    new Thread(sent).start();
    return sent;
  }

  /**
   * Sends n messages, which pass the limit, then one more, which is held (while meanwhile, when
   * given, runs) until the receiver (started with its connection) takes them all, each once and in
   * order.
   */
  private static void assertHeldUntilReceived(Session s, MessageProducer p, MessageConsumer r,
                                              Connection c, int n, Callable meanwhile)
    throws Exception
  {
    p.setDeliveryMode(DeliveryMode.PERSISTENT);
    for (int i = 0; i < n; i++)
      p.send(s.createTextMessage("m" + i));
    FutureTask held = sendLater(s, p, "last");
    if (meanwhile != null)
      meanwhile.call();
    try
    {
      // A timeout here is the pass. A return means the send got past the stop.
      held.get(700, TimeUnit.MILLISECONDS);
      fail("sent past the flow control stop");
    }
    catch (TimeoutException expected)
    {
    }
    // The receiver starts only once the hold has been seen. Where the connection is already
    // started, the second start leaves it running.
    c.start();
    for (int i = 0; i < n; i++)
      assertEquals("m" + i, text(r.receive(5000)));
    assertEquals("last", text(r.receive(5000)));
    // The held send finishes only after the receiver has taken what was ahead of it.
    held.get(5, TimeUnit.SECONDS);
    // Nothing beyond the n + 1 messages arrives, so each was delivered once.
    assertNull(r.receive(300));
  }

  @Test
  public void holdsThePublisherWhileTheSubscriberIsBehind() throws Exception
  {
    // With a limit of 3, the four sends m0 to m3 pass and the fifth is held.
    broker.setFlowControlLimit(3);
    TopicConnection c = new TopicConnectionFactory(url).createTopicConnection();
    Session ss = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic t = ss.createTopic("feed");
    MessageConsumer sub = ss.createConsumer(t);
    Session ps = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    // Delivered to the client, the messages wait there unacknowledged until received.
    c.start();
    assertHeldUntilReceived(ps, ps.createProducer(t), sub, c, 4, null);
    c.close();
  }

  @Test
  public void holdsTheQueueSenderWhileTheQueueIsFull() throws Exception
  {
    // With a limit of 2, the three sends m0 to m2 pass and the fourth is held.
    broker.setFlowControlLimit(2);
    QueueConnectionFactory factory = new QueueConnectionFactory(url, null, null, null);
    QueueConnection c = factory.createQueueConnection();
    final Session s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    javax.jms.Queue q = s.createQueue("work");
    // This receiver's connection is not started, so the "work" queue keeps its messages.
    MessageConsumer r = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(q);
    // The "free" receiver is on a second connection that is started here, so it can take its
    // message while c stays stopped.
    QueueConnection other = factory.createQueueConnection();
    javax.jms.Queue free = s.createQueue("free");
    final MessageProducer fp = s.createProducer(free);
    final MessageConsumer fr = other.createQueueSession(false, Session.AUTO_ACKNOWLEDGE)
      .createConsumer(free);
    other.start();
    // Here the queue keeps the messages, as its receiver has not started. While the send to it
    // is held, the same session's send to another queue goes through.
    assertHeldUntilReceived(s, s.createProducer(q), r, c, 3, new Callable() {
      public Object call() throws Exception
      {
        // This must finish within 5 s while the send to "work" is still held, which shows the hold
        // applies only to that queue.
        sendLater(s, fp, "free").get(5, TimeUnit.SECONDS);
        assertEquals("free", text(fr.receive(5000)));
        return null;
      }
    });
    c.close();
    other.close();
  }

  @Test
  public void refusesTheHeldSendWhenFlowControlIsDisabled() throws Exception
  {
    // With a limit of 1, "a" and "b" pass and "c" would be held.
    broker.setFlowControlLimit(1);
    TopicConnection c = new TopicConnectionFactory(url).createTopicConnection();
    Session ss = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic t = ss.createTopic("feed");
    MessageConsumer sub = ss.createConsumer(t);
    TopicSession ps = (TopicSession) c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    // With flow control disabled, a send that would be held throws instead.
    ps.setFlowControlDisabled(true);
    TopicPublisher pub = ps.createPublisher(t);
    pub.setDeliveryMode(DeliveryMode.PERSISTENT);
    pub.publish(ps.createTextMessage("a"));
    pub.publish(ps.createTextMessage("b"));
    try
    {
      pub.publish(ps.createTextMessage("c"));
      fail("published past the flow control stop");
    }
    catch (JMSException expected)
    {
      // The refusal is told apart by its error code, not only by the exception type.
      assertEquals("-16", expected.getErrorCode());
    }
    // The refused message never reaches the subscriber.
    c.start();
    assertEquals("a", text(sub.receive(5000)));
    assertEquals("b", text(sub.receive(5000)));
    assertNull(sub.receive(300));
    c.close();
  }
}
