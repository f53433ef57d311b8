/*
 * Tests authentication and message protection. restartBroker replaces the inherited broker and url
 * with a Broker that knows one user, alice with password secret, and protects messages at a
 * SecurityLogic level; publishAndReceive then connects through TopicConnectionFactory with a
 * password. Each broker test calls restartBroker first so its connections reach the secured
 * broker. The last test needs no broker: it checks a cleartext ProgressPasswordUser directly and
 * after a serialize and unserialize round trip.
 */
package progress.message.jclient;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.jms.JMSSecurityException;
import javax.jms.TopicConnection;

import org.junit.Test;

import progress.message.client.EInauthenticClient;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SecurityLogic;

import stubs.Broker;
import stubs.BrokerSecurity;

/**
 * Authentication and message protection: the broker's password challenge, and integrity and
 * privacy when the broker asks for them, which the stand-in checks on each message it reads.
 */
public class SecurityJobsTest extends BrokerTestSupport
{
  /** Replaces the plain broker with one that knows alice and protects messages at qop. */
  private void restartBroker(int qop) throws Exception
  {
    broker.stop();
    // A new port, so url must be updated too.
    int port = freePort();
    broker = new Broker(port, new BrokerSecurity.Users().add("alice", "secret"), qop);
    broker.start();
    // Later factories read url, so they reach the secured broker.
    url = "tcp://localhost:" + port;
  }

  /** Connects as alice and sends a message across. */
  private void publishAndReceive(String password) throws Exception
  {
    TopicConnection c = new TopicConnectionFactory(url).createTopicConnection("alice", password);
    crosses(c, c, new Topic("payroll"), "salaries");
    c.close();
  }

  @Test
  public void challengesThePassword() throws Exception
  {
    // With NONE only the password check applies.
    restartBroker(SecurityLogic.NONE);
    publishAndReceive("secret");
    // A wrong password for a known user and a correct password for an unknown user must both be
    // refused.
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
        // The JMS exception links an EInauthenticClient as its cause.
        assertTrue(expected.getLinkedException() instanceof EInauthenticClient);
      }
    }
  }

  @Test
  public void protectsMessagesWhenTheBrokerAsks() throws Exception
  {
    // The same publish must also succeed under INTEGRITY and then under PRIVACY.
    restartBroker(SecurityLogic.INTEGRITY);
    publishAndReceive("secret");
    restartBroker(SecurityLogic.PRIVACY);
    publishAndReceive("secret");
  }

  @Test
  public void aUserKeptInCleartextAuthenticatesAndSerializes() throws Exception
  {
    // The third argument true keeps the password in cleartext; the user still authenticates with
    // it.
    assertTrue(new ProgressPasswordUser("alice", "secret", true).authenticate("secret"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ProgressPasswordUser("alice", "secret", true).serialize(() -> 1, new DataOutputStream(out), 0);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    // One leading byte is read and dropped, so unserialize starts at the byte after it.
    in.readByte();
    // The restored user still accepts the original password.
    assertTrue(ProgressPasswordUser.unserialize(in, new Hashtable(), null).authenticate("secret"));
  }
}
