/*
 * Checks that the client's administered objects survive JNDI references and Java serialization,
 * and drives connection consumers for topics, queues and durable subscriptions. Reference tests
 * turn each object into a Reference, rebuild it with AdministeredObjectFactory and compare the
 * rebuilt object's Reference with the first. Connection consumer tests share the nested Pool,
 * whose server sessions are made on the connection under test. Every delivered text lands in the
 * pool's received queue, so a test polls that queue to see what was handed over, and reads the
 * batch sizes the pool records.
 */
package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionConsumer;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Reference;
import javax.naming.Referenceable;

import org.junit.Test;

import progress.message.jclient.xa.XAQueueConnectionFactory;
import progress.message.jclient.xa.XATopicConnectionFactory;

/**
 * JNDI references and serialization, and connection consumers, against the broker stand-in.
 */
public class JndiAndConnectionConsumerJobsTest extends BrokerTestSupport
{
  @Test
  public void referencesRebuildEachAdministeredObjectWithItsSettings() throws Exception
  {
    TopicConnectionFactory tcf = new TopicConnectionFactory(url, "conn1", "user", "pw");
    tcf.setClientID("client1");
    tcf.setSequential(false);
    tcf.setLoadBalancing(true);
    tcf.setConnectionURLs(url + "," + url);
    tcf.setPersistentDelivery(true);
    tcf.setSelectorAtBroker(Boolean.TRUE);
    tcf.setMonitorInterval(new Integer(20));
    tcf.setPingInterval(30);
    tcf.setReconnectTimeout(5);
    QueueConnectionFactory qcf = new QueueConnectionFactory(url, "", "user", "pw");
    qcf.setClientID("client2");
    qcf.setLocalStoreSize(500);
    // Covers both factory kinds, their XA forms and both destination kinds. tcf carries most of
    // the optional settings, so any setting the Reference dropped would make the two References
    // unequal.
    Referenceable[] objects = {tcf, qcf, new XATopicConnectionFactory(url, null, "u", "p"),
                               new XAQueueConnectionFactory(url, null, "u", "p"),
                               new Topic("news.sport"), new Queue("orders")};
    AdministeredObjectFactory factory = new AdministeredObjectFactory();
    for (int i = 0; i < objects.length; i++)
    {
      Reference ref = objects[i].getReference();
      Object back = factory.getObjectInstance(ref, null, null, null);
      assertEquals(objects[i].getClass(), back.getClass());
      // Equal References mean the rebuilt object wrote back the same class name and the same
      // addresses, so every setting made above came through the round trip.
      assertEquals(ref, ((Referenceable) back).getReference());
    }

    // Anything else gives null, so that other factories are tried.
    assertNull(factory.getObjectInstance(new Object(), null, null, null));
    // A Reference naming a class the factory does not handle gives null, the same as an object
    // that is not a Reference.
    assertNull(factory.getObjectInstance(new Reference("java.lang.String"), null, null, null));
    assertNull(factory.getObjectInstance("orders", null, null, null));
  }

  @Test
  public void aSerializedFactoryAndTopicReadBackAndCarryAMessage() throws Exception
  {
    TopicConnectionFactory factory = new TopicConnectionFactory(url, "user", "pw");
    factory.setClientID("client1");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(factory);
    out.writeObject(new Topic("news"));
    out.close();
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    TopicConnectionFactory back = (TopicConnectionFactory) in.readObject();
    Topic topic = (Topic) in.readObject();
    // Given an object that is already built rather than a Reference, the factory hands back that
    // same instance.
    assertSame(back, new AdministeredObjectFactory().getObjectInstance(back, null, null, null));

    TopicConnection c = back.createTopicConnection();
    // The client ID set before writing is read back with the factory and applied to the new
    // connection.
    assertEquals("client1", c.getClientID());
    crosses(c, c, topic, "hello");
    c.close();
  }

  @Test
  public void connectionConsumerLoadsServerSessionsInBatchesUntilClosed() throws Exception
  {
    TopicConnection c = new TopicConnectionFactory(url).createTopicConnection();
    Pool pool = new Pool(c, 2);
    TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic t = new Topic("work");
    // The last argument caps the messages loaded into one server session per run. With two
    // sessions in the pool, five messages go out in runs of 2, 2 and 1.
    ConnectionConsumer cc = c.createConnectionConsumer(t, null, pool, 2);
    javax.jms.TopicSubscriber witness = s.createSubscriber(t);
    c.start();
    TopicPublisher pub = s.createPublisher(t);
    for (int i = 0; i < 5; i++)
      pub.publish(s.createTextMessage("m" + i));
    // The witness on the same topic getting all five shows they were published while the pool was
    // still closed, so none had yet reached a server session.
    for (int i = 0; i < 5; i++)
      witness.receive(5000);
    // All five wait at the connection consumer when the pool opens.
    Thread.sleep(300);
    pool.open.countDown();
    Vector texts = new Vector();
    for (int i = 0; i < 5; i++)
      texts.add(pool.received.poll(5, TimeUnit.SECONDS));
    // Each server session runs on its own thread, so arrival order across sessions is not fixed;
    // hence the sort.
    Collections.sort(texts);
    assertEquals("[m0, m1, m2, m3, m4]", texts.toString());
    // A session adds its batch size only after its run returns, which is after its last message
    // reached received. The pause lets the last run finish.
    Thread.sleep(300);
    Collections.sort(pool.batches);
    // Runs may end in any order, hence the sort. Five messages with at most two per run give 2 + 2
    // + 1.
    assertEquals("[1, 2, 2]", pool.batches.toString());

    cc.close();
    pub.publish(s.createTextMessage("late"));
    // The witness getting the late message shows it was delivered, yet the closed connection
    // consumer passes nothing to the pool.
    witness.receive(5000);
    assertNull(pool.received.poll(500, TimeUnit.MILLISECONDS));
    c.close();
  }

  @Test
  public void queueConnectionConsumerTakesEachMessageOnce() throws Exception
  {
    javax.jms.QueueConnection c = new QueueConnectionFactory(url, null, "", "").createQueueConnection();
    Pool pool = new Pool(c, 2);
    // Opened at once, so server sessions are handed out as soon as messages arrive.
    pool.open.countDown();
    Queue q = new Queue("jobs");
    // Up to three messages per run with two sessions. However the four are split, each must arrive
    // exactly once.
    c.createConnectionConsumer(q, null, pool, 3);
    c.start();
    javax.jms.QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    javax.jms.QueueSender sender = s.createSender(q);
    Vector texts = new Vector();
    for (int i = 0; i < 4; i++)
      sender.send(s.createTextMessage("q" + i));
    for (int i = 0; i < 4; i++)
      texts.add(pool.received.poll(5, TimeUnit.SECONDS));
    Collections.sort(texts);
    assertEquals("[q0, q1, q2, q3]", texts.toString());
    // No fifth item within half a second, so no message went to two server sessions.
    assertNull(pool.received.poll(500, TimeUnit.MILLISECONDS));
    c.close();
  }

  @Test
  public void durableConnectionConsumerTakesTheSelectedMessages() throws Exception
  {
    TopicConnectionFactory factory = new TopicConnectionFactory(url);
    factory.setClientID("server1");
    TopicConnection c = factory.createTopicConnection();
    Pool pool = new Pool(c, 1);
    pool.open.countDown();
    Topic t = new Topic("orders");
    // Only messages whose kind property is 'a' pass the selector. "sub1" together with client ID
    // server1 names the durable subscription.
    c.createDurableConnectionConsumer(t, "sub1", "kind = 'a'", pool, 1);
    c.start();
    TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    TopicPublisher pub = s.createPublisher(t);
    // The message the selector rejects is published first. Had it been delivered, it would reach
    // received before 'a' and fail the first poll.
    String[] kinds = {"b", "a"};
    for (int i = 0; i < kinds.length; i++)
    {
      TextMessage m = s.createTextMessage(kinds[i]);
      m.setStringProperty("kind", kinds[i]);
      pub.publish(m);
    }
    assertEquals("a", pool.received.poll(5, TimeUnit.SECONDS));
    assertNull(pool.received.poll(500, TimeUnit.MILLISECONDS));
    c.close();
  }

  @Test
  public void refusesConnectionConsumersOfTheWrongKindOrOnAClosedConnection() throws Exception
  {
    TopicConnection c = new TopicConnectionFactory(url).createTopicConnection();
    Pool pool = new Pool(c, 1);
    try
    {
      // Giving a Queue to a topic connection is refused as an invalid destination.
      c.createConnectionConsumer(new Queue("q"), null, pool, 1);
      fail("a topic connection consumed a queue");
    }
    catch (InvalidDestinationException expected)
    {
    }
    c.close();
    try
    {
      c.createConnectionConsumer(new Topic("t"), null, pool, 1);
      fail("consumed on a closed connection");
    }
    catch (javax.jms.IllegalStateException expected)
    {
    }
    javax.jms.QueueConnection qc = new QueueConnectionFactory(url, null, "", "").createQueueConnection();
    try
    {
      // A queue connection refuses a durable connection consumer with an illegal-state error, not
      // an invalid-destination error.
      qc.createDurableConnectionConsumer(new Topic("t"), "d", null, pool, 1);
      fail("a queue connection made a durable connection consumer");
    }
    catch (javax.jms.IllegalStateException expected)
    {
    }
    qc.close();
  }

  /**
   * A server session pool as an application server keeps one: each server session runs its
   * session on a thread of its own, then goes back to the pool. It hands out nothing until open.
   */
  static class Pool implements ServerSessionPool
  {
    /**
     * Counted down by a test. Until then getServerSession blocks, so no server session can start
     * delivering.
     */
    final CountDownLatch open = new CountDownLatch(1);
    /**
     * Server sessions free to be handed out. One taken here is only added back when its run ends,
     * so the pool size bounds how many runs overlap.
     */
    final BlockingQueue idle = new LinkedBlockingQueue();
    /**
     * Holds the text of each delivered message, or the JMSException raised while reading it, in
     * the order the listeners added them.
     */
    final BlockingQueue received = new LinkedBlockingQueue();
    /** Messages handed to the listener in each run of a session. */
    final Vector batches = new Vector();

    Pool(javax.jms.Connection c, int size) throws JMSException
    {
      // Each Served wrapper sets itself as its session's listener, so session.run() delivers to
      // that wrapper.
      for (int i = 0; i < size; i++)
        idle.add(new Served(c.createSession(false, Session.AUTO_ACKNOWLEDGE)));
    }

    public ServerSession getServerSession() throws JMSException
    {
      try
      {
        // Waits first on the latch, then for a free session. Both steps block, and an interrupt in
        // either is rethrown as a JMSException.
        open.await();
        return (ServerSession) idle.take();
      }
      catch (InterruptedException e)
      {
        throw new JMSException(e.toString());
      }
    }

    class Served implements ServerSession, MessageListener, Runnable
    {
      final Session session;
      int count;

      Served(Session session) throws JMSException
      {
        this.session = session;
        session.setMessageListener(this);
      }

      public Session getSession()
      {
        return session;
      }

      public void start()
      {
        // Each start gets a new thread, so two server sessions from the pool can run at the same
        // time.
        new Thread(this).start();
      }

      public void run()
      {
        // Reset at the start of each run, so count holds only this run's messages.
        count = 0;
        // Delivers to onMessage the messages the connection consumer loaded into this session.
        session.run();
        // Empty runs are not recorded, so batches only ever holds sizes of 1 or more.
        if (count > 0)
          batches.add(new Integer(count));
        // Added back only after the run, so getServerSession cannot hand this session out while it
        // is still busy.
        idle.add(this);
      }

      public void onMessage(Message m)
      {
        count++;
        try
        {
          received.add(text(m));
        }
        catch (JMSException e)
        {
          received.add(e);
        }
      }
    }
  }
}
