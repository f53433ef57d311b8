/*
 * Exercises point-to-point messaging through the client's public classes: receivers sharing a
 * queue, unacknowledged messages coming back, listeners, browsing, and request/reply over
 * temporary queues and topics. Each test opens its own connections, through the connect helper or
 * a topic factory, and closes them at the end. Received messages are turned into strings with the
 * inherited text helper, and the first test treats a null result as a receive that timed out.
 */
package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Test;

/**
 * Queues, queue browsing, temporary destinations and request/reply through the public classes
 * against the broker stand-in.
 */
public class QueueJobsTest extends BrokerTestSupport
{
  private QueueConnection connect() throws JMSException
  {
    // Client ID, user and password are all null; every queue connection in this class is made this
    // way.
    return new QueueConnectionFactory(url, null, null, null).createQueueConnection();
  }

  @Test
  public void queueGivesEachMessageToOneReceiverUntilAcknowledged() throws Exception
  {
    QueueConnection c = connect();
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue work = s.createQueue("work");
    QueueSender sender = s.createSender(work);
    // Kept by the queue although no receiver exists yet.
    for (int i = 0; i < 6; i++)
      sender.send(s.createTextMessage("m" + i));
    QueueReceiver r1 = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(work);
    QueueReceiver r2 = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(work);
    // The connection has not started yet, so nothing is delivered, although six messages wait on
    // the queue.
    assertNull(r1.receiveNoWait());
    c.start();
    List got = new ArrayList();
    int fromR1 = 0;
    // Each pass asks both receivers once. The loop ends at the first pass where both time out
    // after a second.
    for (boolean more = true; more; )
    {
      String a = text(r1.receive(1000));
      String b = text(r2.receive(1000));
      if (a != null)
      {
        got.add(a);
        fromR1++;
      }
      if (b != null)
        got.add(b);
      more = a != null || b != null;
    }
    Collections.sort(got);
    assertEquals("[m0, m1, m2, m3, m4, m5]", got.toString());
    // Getting between one and five messages from r1 shows the queue split the messages between
    // both receivers.
    assertTrue(fromR1 > 0 && fromR1 < 6);

    // A receiver that goes away gives back what it had not acknowledged.
    for (int i = 0; i < 3; i++)
      sender.send(s.createTextMessage("n" + i));
    List rest = new ArrayList(Arrays.asList(new String[] {"n0", "n1", "n2"}));
    // r1 takes one of the three, and whichever it was is removed from rest. That leaves the two r3
    // must get, in send order.
    rest.remove(text(r1.receive(5000)));
    r1.close();
    r2.close();
    QueueReceiver r3 = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(work);
    // Taken without waiting, so this message is already available to r3 when r3 asks.
    assertEquals(rest.get(0), text(r3.receiveNoWait()));
    assertEquals(rest.get(1), text(r3.receive(5000)));
    assertNull(r3.receiveNoWait());
    try
    {
      // Receiving on a closed receiver throws instead of returning null.
      r1.receive(100);
      fail("received on a closed receiver");
    }
    catch (JMSException expected)
    {
    }

    final BlockingQueue heard = new ArrayBlockingQueue(4);
    // The connection started earlier, so this listener gets the message as soon as it is sent.
    c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(s.createQueue("listened"))
      .setMessageListener(new MessageListener() {
        public void onMessage(Message m) { heard.add(m); }
      });
    s.createSender(s.createQueue("listened")).send(s.createTextMessage("heard"));
    assertEquals("heard", text(heard.poll(5, TimeUnit.SECONDS)));
    c.close();
  }

  @Test
  public void closingOneListenedReceiverLeavesTheOthersDelivering() throws Exception
  {
    QueueConnection c = connect();
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    final BlockingQueue heard = new ArrayBlockingQueue(4);
    final QueueReceiver once = s.createReceiver(s.createQueue("once"));
    once.setMessageListener(new MessageListener() {
      public void onMessage(Message m)
      {
        heard.add(m);
        try
        {
          // The listener closes its own receiver from inside onMessage. The second receiver on the
          // same session must still deliver afterwards.
          once.close();
        }
        catch (JMSException e)
        {
        }
      }
    });
    s.createReceiver(s.createQueue("more")).setMessageListener(new MessageListener() {
      public void onMessage(Message m) { heard.add(m); }
    });
    c.start();
    QueueSession ss = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    ss.createSender(ss.createQueue("once")).send(ss.createTextMessage("once"));
    assertEquals("once", text(heard.poll(5, TimeUnit.SECONDS)));
    // Sent only after the first message was heard, so 'more' arrives after the close inside the
    // first listener.
    ss.createSender(ss.createQueue("more")).send(ss.createTextMessage("more"));
    assertEquals("more", text(heard.poll(5, TimeUnit.SECONDS)));
    c.close();
  }

  @Test
  public void browserEnumeratesWithoutConsuming() throws Exception
  {
    QueueConnection c = connect();
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue q = s.createQueue("browsed");
    QueueSender sender = s.createSender(q);
    sender.send(s.createTextMessage("b1"));
    sender.send(s.createTextMessage("b2"));
    QueueBrowser browser = s.createBrowser(q);
    List seen = new ArrayList();
    // Browsing works before the connection starts and yields the messages in send order.
    for (Enumeration e = browser.getEnumeration(); e.hasMoreElements(); )
      seen.add(text(e.nextElement()));
    assertEquals("[b1, b2]", seen.toString());
    browser.close();
    // Both messages are still on the queue after the browse, so the receiver gets them in the same
    // order.
    c.start();
    QueueReceiver r = s.createReceiver(q);
    assertEquals("b1", text(r.receive(5000)));
    assertEquals("b2", text(r.receive(5000)));
    c.close();
  }

  @Test
  public void browseEndReachesEveryWaitingReaderAndAFailedPrefetchIsThrown() throws Exception
  {
    QueueConnection c = connect();
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue q = s.createQueue("browsed");
    s.createSender(q).send(s.createTextMessage("b1"));
    // Two browsers on the same queue each see b1. Browsing continues on e below, and cut's browser
    // is closed later.
    final Enumeration e = s.createBrowser(q).getEnumeration();
    QueueBrowser closing = s.createBrowser(q);
    Enumeration cut = closing.getEnumeration();
    assertEquals("b1", text(e.nextElement()));
    assertEquals("b1", text(cut.nextElement()));

    // Two readers wait for the rest of the browse; the end of the browse answers both at once.
    Callable more = new Callable() {
      public Object call() { return Boolean.valueOf(e.hasMoreElements()); }
    };
    // Two threads, so both hasMoreElements calls wait on e at the same time.
    ExecutorService readers = Executors.newFixedThreadPool(2);
    long start = System.currentTimeMillis();
    Future a = readers.submit(more);
    Future b = readers.submit(more);
    assertEquals(Boolean.FALSE, a.get());
    assertEquals(Boolean.FALSE, b.get());
    // Both answers arriving within three seconds show the end of the browse woke both waiting
    // readers.
    assertTrue(System.currentTimeMillis() - start < 3000);
    readers.shutdown();

    // The rest of a browse cannot be asked for once its browser is closed.
    closing.close();
    try
    {
      // Once its browser is closed, the enumeration throws an unchecked exception instead of
      // answering false.
      cut.hasMoreElements();
      fail("a browse that cannot go on reported more messages");
    }
    catch (RuntimeException expected)
    {
    }
    c.close();
  }

  @Test
  public void requestReplyThroughTemporaryQueuesAndTopics() throws Exception
  {
    QueueConnection requester = connect();
    QueueSession rs = requester.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    TemporaryQueue replies = rs.createTemporaryQueue();
    QueueReceiver replyReceiver = rs.createReceiver(replies);
    QueueConnection responder = connect();
    QueueSession ps = responder.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueReceiver service = ps.createReceiver(ps.createQueue("service"));
    // A sender with no destination: each send names its queue, here the reply-to taken from the
    // request.
    QueueSender anyQueue = ps.createSender(null);
    requester.start();
    responder.start();

    TextMessage request = rs.createTextMessage("ping");
    request.setJMSReplyTo(replies);
    rs.createSender(rs.createQueue("service")).send(request);
    Message got = service.receive(5000);
    // The reply-to comes back as the temporary queue, so the cast to Queue holds and the reply
    // reaches replyReceiver.
    anyQueue.send((Queue) got.getJMSReplyTo(), ps.createTextMessage("pong " + text(got)));
    assertEquals("pong ping", text(replyReceiver.receive(5000)));

    // Another connection may send to the temporary queue but not receive from it.
    try
    {
      // The responder can send to replies, but creating a receiver on it from this other
      // connection throws.
      ps.createReceiver(replies);
      fail("received from another connection's temporary queue");
    }
    catch (JMSException expected)
    {
    }
    replyReceiver.close();
    // After deletion, both sending to the temporary queue and browsing it throw.
    replies.delete();
    try
    {
      anyQueue.send(replies, ps.createTextMessage("late"));
      fail("sent to a deleted temporary queue");
    }
    catch (JMSException expected)
    {
    }
    try
    {
      rs.createBrowser(replies);
      fail("browsed a deleted temporary queue");
    }
    catch (JMSException expected)
    {
    }

    TopicConnection tc = new TopicConnectionFactory(url).createTopicConnection();
    TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    TemporaryTopic answers = ts.createTemporaryTopic();
    TopicSubscriber answerSubscriber = ts.createSubscriber(answers);
    TopicSubscriber topicService = ts.createSubscriber(ts.createTopic("service"));
    tc.start();
    TextMessage question = ts.createTextMessage("ask");
    question.setJMSReplyTo(answers);
    ts.createPublisher(ts.createTopic("service")).publish(question);
    Message asked = topicService.receive(5000);
    // A publisher with no topic publishes to the reply-to topic, as the queue half does with its
    // sender.
    ts.createPublisher(null).publish((Topic) asked.getJMSReplyTo(), ts.createTextMessage("answer"));
    assertEquals("answer", text(answerSubscriber.receive(5000)));
    // Deleting the temporary topic makes a later publish to it throw.
    answers.delete();
    try
    {
      ts.createPublisher(answers).publish(ts.createTextMessage("late"));
      fail("published to a deleted temporary topic");
    }
    catch (JMSException expected)
    {
    }
    tc.close();
    requester.close();
    responder.close();
  }
}
