/*
 * Drives the client's JMS topic and queue classes over TCP against the Broker that
 * BrokerTestSupport starts on a free port before each test and stops after it. Most tests open
 * their own connections from url, make sessions, subscribers and publishers, and rely on delivery
 * starting only once the connection is started. A 500 ms receive that returns null shows nothing
 * arrived, and a 5000 ms receive shows something did. The last test puts a socket of its own
 * between client and broker so that it can write a raw mgram onto the client's side of the link.
 */
package progress.message.jclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Test;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.tcp.TcpSocket;

/**
 * Connecting over TCP, topic publish and subscribe, and the message types and headers, through
 * the public classes against the broker stand-in.
 */
public class BrokerJobsTest extends BrokerTestSupport
{
  @Test
  public void connectsStartsStopsAndHearsTheBrokerDrop() throws Exception
  {
    // A connection with no client ID and no credentials can be created and closed without ever
    // being started.
    new TopicConnectionFactory(url).createTopicConnection().close();

    TopicConnectionFactory factory = new TopicConnectionFactory(url);
    // The client ID set on the factory is what getClientID reports for the connections it creates.
    factory.setClientID("client1");
    TopicConnection c = factory.createTopicConnection("user", "pw");
    assertEquals("client1", c.getClientID());
    assertEquals(1, c.getMetaData().getJMSMajorVersion());
    // add throws once four errors are held; the test needs only one.
    final BlockingQueue errors = new ArrayBlockingQueue(4);
    c.setExceptionListener(new ExceptionListener() {
      public void onException(JMSException e) { errors.add(e); }
    });
    // start, stop and start again must each succeed while the broker is up.
    c.start();
    c.stop();
    c.start();
    // Stopping the broker drops the socket, and the client must report this to the exception
    // listener within ten seconds.
    broker.stop();
    assertNotNull(errors.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void connectsWithoutAUserName() throws Exception
  {
    // A null user name and password are accepted just like the no-argument create.
    new TopicConnectionFactory(url).createTopicConnection(null, null).close();
  }

  @Test
  public void refusesABrokerUrlWhereNothingListens() throws Exception
  {
    // freePort closed its probe socket, so nothing listens on that port and the connect must throw
    // JMSException.
    assertRefused(new TopicConnectionFactory("tcp://localhost:" + freePort()));
  }

  @Test
  public void publishesToEverySubscriber() throws Exception
  {
    TopicConnection c = new TopicConnectionFactory(url).createTopicConnection();
    TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic news = s.createTopic("news.sport");
    // The test expects news.sport to reach the exact name, news.* and #.*, while weather gets
    // nothing.
    TopicSubscriber first = s.createSubscriber(news);
    TopicSubscriber wildcard = s.createSubscriber(s.createTopic("news.*"));
    TopicSubscriber lastLevel = s.createSubscriber(s.createTopic("#.*"));
    TopicSubscriber other = s.createSubscriber(s.createTopic("weather"));
    // A listener on a second session checks asynchronous delivery next to the synchronous
    // receives.
    TopicSession ls = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    final BlockingQueue heard = new ArrayBlockingQueue(4);
    ls.createSubscriber(news).setMessageListener(new MessageListener() {
      public void onMessage(Message m) { heard.add(m); }
    });
    TopicPublisher pub = s.createPublisher(news);

    // Delivery waits for start.
    pub.publish(s.createTextMessage("one"));
    // Published before start, the message is held, so a 500 ms receive returns null.
    assertNull(first.receive(500));
    c.start();
    assertEquals("one", text(first.receive(5000)));
    assertEquals("one", text(wildcard.receive(5000)));
    assertEquals("one", text(lastLevel.receive(5000)));
    assertEquals("one", text(heard.poll(5, TimeUnit.SECONDS)));
    // receiveNoWait returns at once with null, because weather was never published to.
    assertNull(other.receiveNoWait());

    // Stopped again, nothing arrives until the next start.
    c.stop();
    pub.publish(s.createTextMessage("two"));
    assertNull(first.receive(500));
    c.start();
    assertEquals("two", text(first.receive(5000)));
    c.close();
  }

  @Test
  public void receiveWithTimeoutZeroWaitsForDeliveryToStart() throws Exception
  {
    // final so that the thread below can start it.
    final TopicConnection c = new TopicConnectionFactory(url).createTopicConnection();
    TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic t = s.createTopic("later");
    TopicSubscriber sub = s.createSubscriber(t);
    s.createPublisher(t).publish(s.createTextMessage("one"));
    // Starts the connection after 300 ms from another thread, while the main thread is already
    // blocked in receive(0).
    new Thread() {
      public void run()
      {
        try
        {
          Thread.sleep(300);
          c.start();
        }
        catch (Exception e)
        {
        }
      }
    }.start();
    // Timeout 0 waits without limit, so this returns only after start lets the held message
    // through.
    assertEquals("one", text(sub.receive(0)));
    c.close();
  }

  @Test
  public void noLocalKeepsTheConnectionsOwnMessages() throws Exception
  {
    TopicConnection c = new TopicConnectionFactory(url).createTopicConnection();
    TopicConnection other = new TopicConnectionFactory(url).createTopicConnection();
    TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    TopicSession os = other.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic t = s.createTopic("chat");
    // The third argument is noLocal, so messages published on connection c are not delivered to
    // this subscriber.
    TopicSubscriber noLocal = s.createSubscriber(t, null, true);
    c.start();
    other.start();
    s.createPublisher(t).publish(s.createTextMessage("mine"));
    os.createPublisher(t).publish(os.createTextMessage("theirs"));
    // Only the other connection's message arrives, and nothing else within 500 ms, though c's own
    // was published first.
    assertEquals("theirs", text(noLocal.receive(5000)));
    assertNull(noLocal.receive(500));
    c.close();
    other.close();
  }

  @Test
  public void refusesPublishOnAClosedPublisherOrSession() throws Exception
  {
    TopicConnection c = new TopicConnectionFactory(url).createTopicConnection();
    TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    TopicPublisher pub = s.createPublisher(s.createTopic("t"));
    // The message is made before the closes, so only the publish calls can be what fails.
    TextMessage m = s.createTextMessage("x");
    pub.close();
    try
    {
      pub.publish(m);
      fail("published on a closed publisher");
    }
    catch (JMSException expected)
    {
    }
    TopicPublisher second = s.createPublisher(s.createTopic("t"));
    // Closing the session must also stop the publisher made on it, so second.publish has to throw.
    s.close();
    try
    {
      second.publish(m);
      fail("published on a closed session");
    }
    catch (JMSException expected)
    {
    }
    c.close();
  }

  @Test
  public void messageTypesCrossWithBodiesHeadersAndProperties() throws Exception
  {
    TopicConnection c = new TopicConnectionFactory(url).createTopicConnection();
    TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic t = s.createTopic("types");
    Topic replyTo = s.createTopic("replies");
    TopicSubscriber sub = s.createSubscriber(t);
    TopicPublisher pub = s.createPublisher(t);
    c.start();

    BytesMessage bytes = s.createBytesMessage();
    bytes.writeInt(7);
    bytes.writeBytes(new byte[] {1, 2, 3});
    MapMessage map = s.createMapMessage();
    map.setString("name", "abc");
    map.setDouble("d", 2.5);
    StreamMessage stream = s.createStreamMessage();
    stream.writeString("s");
    stream.writeLong(9L);
    ObjectMessage object = s.createObjectMessage(new java.util.Date(5));
    TextMessage text = s.createTextMessage("text");
    text.setBooleanProperty("b", true);
    text.setByteProperty("y", (byte) 1);
    text.setShortProperty("h", (short) 2);
    text.setIntProperty("i", 3);
    text.setLongProperty("l", 4L);
    text.setFloatProperty("f", 1.5f);
    text.setDoubleProperty("o", 2.5);
    text.setStringProperty("str", "v");
    text.setJMSCorrelationID("corr");
    text.setJMSReplyTo(replyTo);

    // Taken before publishing, so the timestamp that publish sets can be checked against it.
    long before = System.currentTimeMillis();
    // Priority 7 and a 60000 ms time to live are given explicitly; the other four messages use the
    // publisher's defaults.
    pub.publish(text, DeliveryMode.NON_PERSISTENT, 7, 60000);
    Message[] sent = {bytes, map, stream, object};
    for (int i = 0; i < sent.length; i++)
      pub.publish(sent[i]);

    TextMessage got = (TextMessage) sub.receive(5000);
    assertEquals("text", got.getText());
    assertTrue(got.getBooleanProperty("b"));
    assertEquals(1, got.getByteProperty("y"));
    assertEquals(2, got.getShortProperty("h"));
    assertEquals(3, got.getIntProperty("i"));
    assertEquals(4L, got.getLongProperty("l"));
    assertEquals(1.5f, got.getFloatProperty("f"), 0f);
    assertEquals(2.5, got.getDoubleProperty("o"), 0);
    assertEquals("v", got.getStringProperty("str"));
    assertEquals("corr", got.getJMSCorrelationID());
    assertEquals("replies", ((Topic) got.getJMSReplyTo()).getTopicName());
    assertEquals(7, got.getJMSPriority());
    assertEquals(DeliveryMode.NON_PERSISTENT, got.getJMSDeliveryMode());
    // publish sets the message ID on the sent object, and the received copy carries the same ID.
    assertEquals(text.getJMSMessageID(), got.getJMSMessageID());
    assertNotNull(got.getJMSMessageID());
    assertTrue(got.getJMSTimestamp() >= before);
    // Expiration is at least the timestamp plus the 60000 ms time to live.
    assertTrue(got.getJMSExpiration() >= got.getJMSTimestamp() + 60000);
    assertFalse(got.getJMSRedelivered());

    // The other four messages arrive in publish order after the text message.
    BytesMessage b = (BytesMessage) sub.receive(5000);
    assertEquals(7, b.readInt());
    byte[] three = new byte[3];
    // readInt consumed the first four bytes, so readBytes returns the remaining 3.
    assertEquals(3, b.readBytes(three));
    assertArrayEquals(new byte[] {1, 2, 3}, three);
    MapMessage m = (MapMessage) sub.receive(5000);
    assertEquals("abc", m.getString("name"));
    assertEquals(2.5, m.getDouble("d"), 0);
    StreamMessage st = (StreamMessage) sub.receive(5000);
    assertEquals("s", st.readString());
    assertEquals(9L, st.readLong());
    assertEquals(new java.util.Date(5), ((ObjectMessage) sub.receive(5000)).getObject());
    c.close();
  }

  @Test
  public void dropsHeldMessagesOnceTheirTimeToLiveHasPassed() throws Exception
  {
    TopicConnectionFactory factory = new TopicConnectionFactory(url);
    factory.setClientID("c1");
    TopicConnection c = factory.createTopicConnection();
    TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic t = s.createTopic("news");
    // This subscriber has to hold messages, because connection c is not started until after the
    // wait.
    TopicSubscriber stopped = s.createSubscriber(t);
    // Creating and closing the durable subscriber registers subscription away for client c1, so
    // messages are kept for it while no subscriber is open.
    s.createDurableSubscriber(t, "away").close();
    // The queue connection is also left unstarted, so the queue keeps its messages.
    QueueConnection qc = new QueueConnectionFactory(url, null, null, null).createQueueConnection();
    QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue q = qs.createQueue("jobs");

    // To each, a message that lives 300 ms, then one without a time to live, which never expires.
    TopicPublisher pub = s.createPublisher(t);
    TextMessage topicGone = s.createTextMessage("gone");
    pub.publish(topicGone, pub.getDeliveryMode(), 4, 300);
    pub.publish(s.createTextMessage("kept"));
    QueueSender sender = qs.createSender(q);
    TextMessage queueGone = qs.createTextMessage("gone");
    sender.send(queueGone, sender.getDeliveryMode(), 4, 300);
    sender.send(qs.createTextMessage("kept"));
    // publish and send set JMSExpiration on the sent objects; waiting past the later of the two
    // makes both 300 ms messages expire before any consumer starts.
    long expiration = Math.max(topicGone.getJMSExpiration(), queueGone.getJMSExpiration());
    while (System.currentTimeMillis() <= expiration)
      Thread.sleep(50);

    c.start();
    qc.start();
    // Reopening away reaches the messages kept for the subscription while it was closed.
    MessageConsumer[] consumers = {stopped, s.createDurableSubscriber(t, "away"),
                                   qs.createReceiver(q)};
    // Each consumer's first message must be kept, so the expired one was dropped instead of being
    // delivered.
    for (int i = 0; i < consumers.length; i++)
      assertEquals("kept", text(consumers[i].receive(5000)));
    c.close();
    qc.close();
  }

  @Test(timeout = 20000)
  public void dropsAMgramForAChannelThatHasNoConnection() throws Exception
  {
    // Port 0 takes any free port; the client connects here and the thread passes the accepted
    // socket to the broker.
    final ServerSocket front = new ServerSocket(0);
    final BlockingQueue accepted = new ArrayBlockingQueue(1);
    new Thread() {
      public void run()
      {
        try
        {
          Socket s = front.accept();
          // The socket is handed out before serve blocks, so the test can write on the broker's
          // side of it.
          accepted.add(s);
          broker.serve(new TcpSocket(s));
        }
        catch (Exception e)
        {
        }
      }
    }.start();
    TopicConnection c = new TopicConnectionFactory("tcp://localhost:" + front.getLocalPort())
      .createTopicConnection();
    // Written on the broker's side of the socket: an ack for channel 9, where the client has no
    // connection.
    IMgram stray = MgramFactory.getMgramFactory().createMgram(true);
    stray.setType((byte) 3);
    stray.setChannel(9);
    stray.setBody(new byte[9]);
    // take blocks until the client's connect has been accepted.
    OutputStream out = ((Socket) accepted.take()).getOutputStream();
    // The mgram is written and flushed under the stream's monitor, so any other writer locking the
    // same stream cannot split it.
    synchronized (out)
    {
      stray.writeMgramToStream(out);
      out.flush();
    }
    // After the stray mgram the connection must still carry a publish from c to a subscriber on c,
    // so the client dropped it instead of failing.
    crosses(c, c, new progress.message.jclient.Topic("t"), "hi");
    c.close();
    front.close();
  }
}
