package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.JMSSecurityException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Test;

import progress.message.client.EInauthenticClient;
import progress.message.zclient.SecurityLogic;

import stubs.Broker;
import stubs.BrokerSecurity;

/**
 * Job 15: the broker's password challenge, and integrity and privacy when the broker asks for
 * them.
 */
public class SecurityJobsTest extends BrokerTestSupport
{
  /** Replaces the plain broker with one that knows alice and protects messages at qop. */
  private void restartBroker(int qop) throws Exception
  {
    broker.stop();
    int port = freePort();
    broker = new Broker(port, new BrokerSecurity.Users().add("alice", "secret"), qop);
    broker.start();
    url = "tcp://localhost:" + port;
  }

  /** Connects as alice and sends a message across. */
  private void publishAndReceive(String password) throws Exception
  {
    TopicConnection c = new TopicConnectionFactory(url).createTopicConnection("alice", password);
    TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic t = s.createTopic("payroll");
    TopicSubscriber sub = s.createSubscriber(t);
    c.start();
    s.createPublisher(t).publish(s.createTextMessage("salaries"));
    assertEquals("salaries", ((TextMessage) sub.receive(5000)).getText());
    c.close();
  }

  @Test
  public void challengesThePassword() throws Exception
  {
    restartBroker(SecurityLogic.NONE);
    publishAndReceive("secret");
    String[][] refused = {{"alice", "wrong"}, {"bob", "secret"}};
    for (int i = 0; i < refused.length; i++)
    {
      try
      {
        new TopicConnectionFactory(url).createTopicConnection(refused[i][0], refused[i][1]);
        fail("connected as " + refused[i][0] + "/" + refused[i][1]);
      }
      catch (JMSSecurityException expected)
      {
        assertTrue(expected.getLinkedException() instanceof EInauthenticClient);
      }
    }
  }

  @Test
  public void protectsMessagesWhenTheBrokerAsks() throws Exception
  {
    restartBroker(SecurityLogic.INTEGRITY);
    publishAndReceive("secret");
    restartBroker(SecurityLogic.PRIVACY);
    publishAndReceive("secret");
  }
}
