/*
 * Exercises client fault tolerance and the local store against a local Broker: connection URL
 * lists, redirect under load balancing, the hello's load-balancing flag, keeping sends on disk
 * while the broker is down and replaying them after a restart, reconnect timeouts, and the store's
 * size limit. Tests share the inherited broker and url fields. Several tests stop the broker and
 * assign a new Broker on the same port to the broker field. localStore() builds every
 * store-enabled factory over the per-test TemporaryFolder, so counting that folder's files shows
 * exactly what a connection has stored.
 */
package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TopicConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import progress.message.client.Credentials;
import progress.message.client.prAccessor;
import progress.message.msg.IMgram;
import progress.message.util.ArrayUtil;
import progress.message.zclient.ClientConnectHandshaker;
import progress.message.zclient.DelegatingConnection;
import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;
import stubs.Broker;

/**
 * Reconnect and fault tolerance (broker lists, redirect, reconnect) and the local store, through
 * the public classes against the broker stand-in.
 */
public class ReconnectLocalStoreJobsTest extends BrokerTestSupport
{
  /**
   * JUnit makes a fresh empty folder for each test and deletes it afterwards, so the file counts
   * asserted below see only this test's store.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void brokerListConnectsToTheFirstBrokerThatAnswers() throws Exception
  {
    // No Broker is started on this port, so the first list entry cannot answer and the factory has
    // to move on to url.
    String dead = "tcp://localhost:" + freePort();
    TopicConnectionFactory f = new TopicConnectionFactory(url);
    // The list is comma separated and tried in order; the working url is deliberately second.
    f.setConnectionURLs(dead + "," + url);
    TopicConnection c = f.createTopicConnection();
    crosses(c, c, new Topic("t"), "hi");
    c.close();

    // With no broker behind either entry, creating a connection must fail.
    f.setConnectionURLs(dead + ",tcp://localhost:" + freePort());
    assertRefused(f);
  }

  @Test
  public void redirectingBrokerSendsALoadBalancingClientElsewhere() throws Exception
  {
    // A second Broker on its own port is the redirect target.
    int otherPort = freePort();
    Broker other = new Broker(otherPort);
    other.start();
    try
    {
      String otherUrl = "tcp://localhost:" + otherPort;
      // The broker at url now sends clients to otherUrl; the factory below opts into load
      // balancing, which is what makes the client follow it.
      broker.setRedirect(otherUrl);
      TopicConnectionFactory f = new TopicConnectionFactory(url);
      f.setLoadBalancing(true);
      TopicConnection c = f.createTopicConnection();
      TopicConnection there = new TopicConnectionFactory(otherUrl).createTopicConnection();
      // One end is the redirected connection and the other is made straight to the second broker,
      // so the topic message can cross only if c really ended up there.
      crosses(c, there, new Topic("t"), "hi");
      c.close();
      there.close();
    }
    finally
    {
      // Stopping in finally frees the second broker's port even when an assertion fails.
      other.stop();
    }
  }

  @Test
  public void helloAsksForLoadBalancingOnlyWhenRequested() throws Exception
  {
    for (boolean asked : new boolean[] {false, true})
    {
      // Builds one hello with the load-balancing argument false and one with it true.
      IMgram hello = ClientConnectHandshaker.buildClientHello((byte) 24, asked, "prefs");
      // The short at payload offset 2 carries the request in its low bit, which must equal the
      // argument given.
      assertEquals(asked, (ArrayUtil.readShort(hello.getPayload(), 2) & 1) == 1);
    }
  }

  /**
   * Store-enabled factory writing into the test folder; the tests pass timeout 0 to keep waiting
   * for the broker and 1 to give up.
   */
  private QueueConnectionFactory localStore(String brokerUrl, int timeout) throws JMSException
  {
    QueueConnectionFactory f = new QueueConnectionFactory(brokerUrl, null, null, null);
    f.setEnableLocalStore(true);
    f.setLocalStoreDirectory(folder.getRoot().getPath());
    f.setReconnectInterval(1);
    f.setReconnectTimeout(timeout);
    return f;
  }

  @Test
  public void localStoreKeepsSendsWhileTheBrokerIsDownAndSendsThemAfterTheRestart()
    throws Exception
  {
    QueueConnection first = new QueueConnectionFactory(url, null, null, null).createQueueConnection();
    QueueSession fs = first.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    // The temporary queue belongs to first and will not exist on the restarted broker, so a send
    // to it that was stored during the outage cannot be delivered later.
    TemporaryQueue gone = fs.createTemporaryQueue();
    QueueReceiver before = fs.createReceiver(fs.createQueue("orders"));
    first.start();

    QueueConnection c = localStore(url, 0).createQueueConnection();
    // Collects the messages the store could not deliver; setRejectionListener is reached by
    // casting to the implementation Connection.
    final BlockingQueue rejected = new ArrayBlockingQueue(4);
    ((progress.message.jimpl.Connection) c).setRejectionListener(new RejectionListener() {
      public void onRejectedMessage(Message m, JMSException e) { rejected.add(m); }
    });
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueSender orders = s.createSender(s.createQueue("orders"));
    // Every session's connection is restored, this one's too.
    QueueSession s2 = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueSender toGone = s2.createSender(gone);
    orders.send(s.createTextMessage("before"));
    // Proves the normal path works before the outage, so the later assertions test only the stored
    // path.
    assertEquals("before", text(before.receive(5000)));

    int port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    broker.stop();
    // Gives the client time to see the broker gone, so the next sends go to the store instead of
    // the socket.
    Thread.sleep(500);
    orders.send(s.createTextMessage("one"));
    orders.send(s.createTextMessage("two"));
    toGone.send(s2.createTextMessage("to a queue that will be gone"));
    // Three sends from two sessions give two files, which shows the store keeps one file per
    // session.
    assertEquals(2, folder.getRoot().list().length);

    broker = new Broker(port);
    broker.start();
    QueueConnection after = new QueueConnectionFactory(url, null, null, null).createQueueConnection();
    QueueSession as = after.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueReceiver r = as.createReceiver(as.createQueue("orders"));
    after.start();
    // The longer wait covers the reconnect and the replay; the stored messages arrive in the order
    // they were sent.
    assertEquals("one", text(r.receive(10000)));
    assertEquals("two", text(r.receive(5000)));
    // The send to the vanished temporary queue comes back through the rejection listener.
    assertEquals("to a queue that will be gone", text(rejected.poll(5, TimeUnit.SECONDS)));

    // Once a session's store is sent, it is gone and sends go straight to the broker.
    orders.send(s.createTextMessage("three"));
    // A fresh sender on s2, whose store has already been replayed.
    s2.createSender(s2.createQueue("orders")).send(s2.createTextMessage("four"));
    assertEquals("three", text(r.receive(5000)));
    assertEquals("four", text(r.receive(5000)));
    // Every replayed store file is deleted once it is sent.
    assertEquals(0, folder.getRoot().list().length);
    c.close();
    after.close();
    first.close();
  }

  @Test
  public void reconnectTimeoutTellsTheExceptionListenerAndSendsFail() throws Exception
  {
    // Reconnect timeout 1, so the connection gives up soon after the broker stops.
    QueueConnection c = localStore(url, 1).createQueueConnection();
    final BlockingQueue errors = new ArrayBlockingQueue(16);
    c.setExceptionListener(new ExceptionListener() {
      public void onException(JMSException e) { errors.offer(e); }
    });
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueSender orders = s.createSender(s.createQueue("orders"));
    broker.stop();
    // Waits up to 10 seconds for the listener to report the lost connection; the code it carries
    // must be "-1".
    JMSException e = (JMSException) errors.poll(10, TimeUnit.SECONDS);
    assertNotNull(e);
    assertEquals("-1", e.getErrorCode());
    try
    {
      // Once the reconnect has timed out, a send throws instead of being stored.
      orders.send(s.createTextMessage("late"));
      fail("sent after the reconnect timeout");
    }
    catch (JMSException expected)
    {
    }
    c.close();
  }

  @Test(timeout = 30000)
  public void connectWithNoBrokerFailsAtTheReconnectTimeoutAndStoresNothing() throws Exception
  {
    // Nothing listens on this port, so connecting keeps failing until the reconnect timeout.
    QueueConnectionFactory f = localStore("tcp://localhost:" + freePort(), 1);
    try
    {
      f.createQueueConnection();
      fail("connected with no broker");
    }
    catch (JMSException e)
    {
      // The failure message is the text prAccessor gives for CONNECTION_MANAGER_TIMEOUT.
      assertEquals(prAccessor.getString("CONNECTION_MANAGER_TIMEOUT"), e.getMessage());
    }
    // A connect that never succeeded leaves no store files behind.
    assertEquals(0, folder.getRoot().list().length);
  }

  @Test(timeout = 10000)
  public void singleUrlConnectReconnectsAtTheIntervalSetInMs() throws Exception
  {
    // The subclass makes both send overloads do nothing; only connect and reconnect are exercised.
    DelegatingConnection c = new DelegatingConnection("single", new Credentials("u", "p"), new MessageHandler()) {
      public void send(Envelope e) {}
      public void send(Envelope e, long timeout) {}
    };
    // 200 ms between attempts brings the reconnect well inside the 10 second test timeout.
    c.setReconnectInterval(200);
    c.connect(url);
    int port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    broker.stop();
    // Polls every 20 ms until the delegate notices the broker is gone; the test timeout bounds
    // this loop and the next one.
    while (c.delegateConnected())
      Thread.sleep(20);
    broker = new Broker(port);
    broker.start();
    // Returns once the delegate has reconnected on its own to the new broker on the same port.
    while (!c.delegateConnected())
      Thread.sleep(20);
    c.disconnect(false);
  }

  @Test(timeout = 60000)
  public void storeKeepsToItsSizeAndTheNextConnectionSendsWhatAClosedOneLeft() throws Exception
  {
    QueueConnectionFactory f = localStore(url, 0);
    // The store may hold at most 3000 bytes.
    f.setLocalStoreSize(3000);
    QueueConnection c = f.createQueueConnection();
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueSender orders = s.createSender(s.createQueue("orders"));
    // Each message carries 1000 padding characters, so two stored messages exceed 2000 bytes and a
    // third would pass 3000.
    char[] kb = new char[1000];
    Arrays.fill(kb, 'x');
    String pad = new String(kb);

    int port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    broker.stop();
    Thread.sleep(500);
    orders.send(s.createTextMessage("one" + pad));
    orders.send(s.createTextMessage("two" + pad));
    try
    {
      // The third send would push the store past its limit, so it throws instead of being stored.
      orders.send(s.createTextMessage("three" + pad));
      fail("stored past LocalStoreSize");
    }
    catch (JMSException expected)
    {
    }
    long bytes = 0;
    for (File file : folder.getRoot().listFiles())
      bytes += file.length();
    // The files hold both stored messages yet stay within the 3000 byte limit.
    assertTrue(bytes + " bytes stored", bytes > 2000 && bytes <= 3000);
    // Closing c while the broker is down leaves its store on disk for a later connection.
    c.close();

    // The next connection waits for the broker (ReconnectTimeout 0) and sends what c left.
    FutureTask next = new FutureTask(new Callable() {
      public Object call() throws Exception { return localStore(url, 0).createQueueConnection(); }
    });
    new Thread(next).start();
    // Spins until the first file's name no longer ends with ".left", which shows the new
    // connection has taken over what c left; only then is the broker restarted.
    while (folder.getRoot().list()[0].endsWith(".left"))
      Thread.sleep(20);
    broker = new Broker(port);
    broker.start();
    // get() blocks until the background connect has succeeded.
    QueueConnection d = (QueueConnection) next.get();
    QueueConnection after = new QueueConnectionFactory(url, null, null, null).createQueueConnection();
    QueueSession as = after.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueReceiver r = as.createReceiver(as.createQueue("orders"));
    after.start();
    // The messages c left behind are sent by the next connection after it connects.
    assertEquals("one" + pad, text(r.receive(10000)));
    assertEquals("two" + pad, text(r.receive(5000)));
    QueueSession ds = d.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    // d's own send goes straight to the broker and arrives after the replayed ones.
    ds.createSender(ds.createQueue("orders")).send(ds.createTextMessage("four"));
    assertEquals("four", text(r.receive(5000)));
    // The taken-over store is deleted once it has been sent.
    assertEquals(0, folder.getRoot().list().length);
    d.close();
    after.close();
  }
}
