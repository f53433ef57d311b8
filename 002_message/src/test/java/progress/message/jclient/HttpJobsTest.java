package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.HttpTunnel;

/**
 * Job 14: the jobs through an http:// broker URL, tunnelled by HttpClientSocket.
 */
public class HttpJobsTest extends BrokerTestSupport
{
  private HttpTunnel http;
  private String httpUrl;

  @Before
  public void startHttp() throws Exception
  {
    int port = freePort();
    http = new HttpTunnel(broker, port);
    http.start();
    httpUrl = "http://localhost:" + port;
  }

  @After
  public void stopHttp()
  {
    http.stop();
  }

  @Test
  public void publishesAndReceivesThroughTheTunnel() throws Exception
  {
    TopicConnection c = new TopicConnectionFactory(httpUrl).createTopicConnection();
    TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic t = s.createTopic("news");
    TopicSubscriber sub = s.createSubscriber(t);
    c.start();
    s.createPublisher(t).publish(s.createTextMessage("over http"));
    assertEquals("over http", ((TextMessage) sub.receive(5000)).getText());
    assertNull(sub.receive(500));
    c.close();
  }

  @Test
  public void refusesAnHttpUrlWhereNothingListens() throws Exception
  {
    try
    {
      new TopicConnectionFactory("http://localhost:" + freePort()).createTopicConnection();
      fail("connected to nothing");
    }
    catch (JMSException expected)
    {
    }
  }
}
