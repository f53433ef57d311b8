package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.After;
import org.junit.Before;

import stubs.Broker;

/**
 * Starts the broker stand-in on a free port before each test and stops it after.
 */
public abstract class BrokerTestSupport
{
  protected Broker broker;
  protected String url;

  static int freePort() throws Exception
  {
    // Port 0 lets the system choose a free port; the probe is closed so the broker can bind it.
    ServerSocket probe = new ServerSocket(0);
    int port = probe.getLocalPort();
    probe.close();
    return port;
  }

  /** The text of m, a TextMessage, or null where no message came. */
  static String text(Object m) throws JMSException
  {
    // Throws ClassCastException for any message that is not a TextMessage.
    return m == null ? null : ((TextMessage) m).getText();
  }

  /**
   * A subscriber to topic on a session of to, which is started, gets the text that a session of
   * from publishes to topic.
   */
  static TopicSubscriber crosses(TopicConnection from, TopicConnection to, javax.jms.Topic topic, String text)
    throws JMSException
  {
    // Subscribed before the publish, since a topic subscriber gets only what is published after it
    // exists.
    TopicSubscriber sub = to.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topic);
    // Delivery waits for start, so receive could not succeed without it.
    to.start();
    TopicSession s = from.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    s.createPublisher(topic).publish(s.createTextMessage(text));
    assertEquals(text, text(sub.receive(5000)));
    return sub;
  }

  /** factory fails to connect. */
  static void assertRefused(TopicConnectionFactory factory)
  {
    try
    {
      factory.createTopicConnection();
      fail("connected to nothing");
    }
    catch (JMSException expected)
    {
    }
  }

  @Before
  public void startBroker() throws Exception
  {
    int port = freePort();
    broker = new Broker(port);
    broker.start();
    url = "tcp://localhost:" + port;
  }

  @After
  public void stopBroker() throws Exception
  {
    broker.stop();
  }
}
