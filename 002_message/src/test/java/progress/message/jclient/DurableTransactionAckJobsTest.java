/*
 * Checks durable subscriptions, transacted sessions and acknowledge modes, publishing to topic
 * prices through the non-transacted publisher that publish sets up before each test. That
 * publisher's connection comes from a factory with no client ID and is never started. Every
 * session from open instead belongs to a new, started connection of client c1. This lets a durable
 * subscription made in one session be reopened from another connection of the same client. A new
 * broker runs for each test, so the subscription names d1, tx and acks start out unused.
 */
package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Before;
import org.junit.Test;

/**
 * Durable subscriptions, transacted sessions and acknowledge modes through the public classes
 * against the broker stand-in.
 */
public class DurableTransactionAckJobsTest extends BrokerTestSupport
{
  private TopicConnectionFactory factory;
  private TopicConnection publisherConnection;
  private TopicSession publisherSession;
  private TopicPublisher publisher;
  private Topic topic;

  @Before
  public void publish() throws Exception
  {
    factory = new TopicConnectionFactory(url);
    // Every connection that open makes carries client ID c1.
    factory.setClientID("c1");
    // The publisher uses its own factory with no client ID, and publishing works without starting
    // its connection.
    publisherConnection = new TopicConnectionFactory(url).createTopicConnection();
    publisherSession = publisherConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    topic = publisherSession.createTopic("prices");
    publisher = publisherSession.createPublisher(topic);
  }

  private void send(String text) throws JMSException
  {
    publisher.publish(publisherSession.createTextMessage(text));
  }

  /** A started connection of client c1 and a session on it. */
  private TopicSession open(boolean transacted, int mode) throws JMSException
  {
    TopicConnection c = factory.createTopicConnection();
    c.start();
    return c.createTopicSession(transacted, mode);
  }

  @Test
  public void durableSubscriptionKeepsMessagesWhileClosedUntilUnsubscribed() throws Exception
  {
    TopicSession s = open(false, Session.AUTO_ACKNOWLEDGE);
    TopicSubscriber sub = s.createDurableSubscriber(topic, "d1");
    send("one");
    send("unread");
    assertEquals("one", text(sub.receive(5000)));
    Thread.sleep(500);                         // "unread" reaches the client, and is not received
    sub.close();
    send("two");
    // With the subscriber closed first, closing the session leaves "unread" and "two" owed to d1.
    s.close();

    // Another connection of the same client gets what it did not receive and what was published
    // meanwhile.
    TopicSession again = open(false, Session.AUTO_ACKNOWLEDGE);
    sub = again.createDurableSubscriber(topic, "d1");
    assertEquals("unread", text(sub.receive(5000)));
    assertEquals("two", text(sub.receive(5000)));
    // Nothing more comes, since "one" was received in the first session and is not handed out
    // again.
    assertNull(sub.receive(500));
    try
    {
      // An open subscriber on d1 makes unsubscribe throw.
      again.unsubscribe("d1");
      fail("unsubscribed a subscription that has a subscriber");
    }
    catch (JMSException expected)
    {
    }
    sub.close();
    again.unsubscribe("d1");
    send("three");
    sub = again.createDurableSubscriber(topic, "d1");
    // Unsubscribe removed d1 with what it held, and the new d1 was made after "three" was
    // published, so it receives nothing.
    assertNull(sub.receive(500));
    try
    {
      // An unknown name throws InvalidDestinationException, the JMSException subtype the test
      // requires here.
      again.unsubscribe("none");
      fail("unsubscribed an unknown subscription");
    }
    catch (InvalidDestinationException expected)
    {
    }
  }

  @Test
  public void transactedSessionCommitsAndRollsBackSendsAndReceives() throws Exception
  {
    TopicSession plain = open(false, Session.AUTO_ACKNOWLEDGE);
    TopicSubscriber watcher = plain.createSubscriber(topic);
    TopicSession t = open(true, Session.AUTO_ACKNOWLEDGE);
    assertTrue(t.getTransacted());
    TopicPublisher pub = t.createPublisher(topic);
    pub.publish(t.createTextMessage("dropped"));
    // A publish on a transacted session is not delivered before commit.
    assertNull(watcher.receive(500));
    // The rollback discards "dropped", so after the commit only "kept" arrives.
    t.rollback();
    pub.publish(t.createTextMessage("kept"));
    assertNull(watcher.receive(500));
    t.commit();
    assertEquals("kept", text(watcher.receive(5000)));
    assertNull(watcher.receive(500));

    // Receives: a rollback hands the message again, redelivered; only a commit acknowledges.
    TopicSubscriber sub = t.createDurableSubscriber(topic, "tx");
    send("x");
    javax.jms.Message m = sub.receive(5000);
    assertEquals("x", text(m));
    assertFalse(m.getJMSRedelivered());
    // The rollback hands "x" to the subscriber again, now flagged as redelivered.
    t.rollback();
    m = sub.receive(5000);
    assertEquals("x", text(m));
    assertTrue(m.getJMSRedelivered());
    // Closing without a commit leaves "x" unacknowledged, so the new connection's tx subscriber
    // receives it again.
    t.close();
    t = open(true, Session.AUTO_ACKNOWLEDGE);
    sub = t.createDurableSubscriber(topic, "tx");
    assertEquals("x", text(sub.receive(5000)));
    t.commit();
    t.close();
    t = open(true, Session.AUTO_ACKNOWLEDGE);
    // After the commit the subscription has nothing left.
    assertNull(t.createDurableSubscriber(topic, "tx").receive(500));

    // The same on a queue.
    QueueConnection qc = new QueueConnectionFactory(url, null, null, null).createQueueConnection();
    qc.start();
    QueueSession qs = qc.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
    Queue q = qs.createQueue("orders");
    QueueReceiver receiver = qs.createReceiver(q);
    qs.createSender(q).send(qs.createTextMessage("q"));
    // The queue send, like the topic publish, is held until commit.
    assertNull(receiver.receive(500));
    qs.commit();
    assertEquals("q", text(receiver.receive(5000)));
    // Rolling back undoes the receive, so the message returns redelivered; the next commit
    // acknowledges it, and a new receiver finds the queue empty.
    qs.rollback();
    assertTrue(receiver.receive(5000).getJMSRedelivered());
    qs.commit();
    receiver.close();
    assertNull(qs.createReceiver(q).receive(500));

    try
    {
      // commit on a non-transacted session, like recover on a transacted one, must throw
      // javax.jms.IllegalStateException.
      plain.commit();
      fail("committed a session that is not transacted");
    }
    catch (IllegalStateException expected)
    {
    }
    try
    {
      t.recover();
      fail("recovered a transacted session");
    }
    catch (IllegalStateException expected)
    {
    }
  }

  @Test
  public void acknowledgeModesDecideWhatComesBack() throws Exception
  {
    TopicSession s = open(false, Session.CLIENT_ACKNOWLEDGE);
    TopicSubscriber sub = s.createDurableSubscriber(topic, "acks");
    send("1");
    send("2");
    assertEquals("1", text(sub.receive(5000)));
    javax.jms.Message second = sub.receive(5000);
    assertEquals("2", text(second));
    // In client-acknowledge mode, recover returns every unacknowledged message in order, each
    // flagged as redelivered.
    s.recover();
    javax.jms.Message m = sub.receive(5000);
    assertEquals("1", text(m));
    assertTrue(m.getJMSRedelivered());
    assertEquals("2", text(sub.receive(5000)));
    // Acknowledging "2" acknowledges every message the session has received so far, so the next
    // recover has nothing to return.
    second.acknowledge();
    s.recover();
    assertNull(sub.receive(500));
    send("3");
    send("4");
    javax.jms.Message third = sub.receive(5000);
    assertEquals("3", text(third));
    // The close waits for the acknowledgement of "3"; then the name opens again in the session.
    sub.close();
    try
    {
      s.createDurableSubscriber(topic, "acks");
      fail("opened a subscription whose subscriber's close waits");
    }
    catch (JMSException expected)
    {
    }
    // Acknowledging "3" lets the waiting close finish, so acks opens again and "4" follows.
    third.acknowledge();
    sub = s.createDurableSubscriber(topic, "acks");
    assertEquals("4", text(sub.receive(5000)));
    s.close();

    // Unacknowledged, "4" comes back; auto and dups-ok acknowledge what they hand out.
    s = open(false, Session.AUTO_ACKNOWLEDGE);
    // "4" was received but never acknowledged in client mode, so the next session gets it; here
    // auto mode acknowledges it.
    assertEquals("4", text(s.createDurableSubscriber(topic, "acks").receive(5000)));
    s.close();
    s = open(false, Session.DUPS_OK_ACKNOWLEDGE);
    sub = s.createDurableSubscriber(topic, "acks");
    // A second "4" is published, and dups-ok acknowledges it on receipt.
    send("4");
    assertEquals("4", text(sub.receive(5000)));
    s.close();
    s = open(false, Session.AUTO_ACKNOWLEDGE);
    // Both copies of "4" are acknowledged, so nothing remains for acks.
    assertNull(s.createDurableSubscriber(topic, "acks").receive(500));
  }
}
