package progress.message.jclient;

import static org.junit.Assert.assertNull;

import javax.jms.TopicConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.HttpTunnel;

/**
 * HTTP tunnelling: the jobs through an http:// broker URL, tunnelled by HttpClientSocket.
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
    assertNull(crosses(c, c, new Topic("news"), "over http").receive(500));
    c.close();
  }

  @Test
  public void refusesAnHttpUrlWhereNothingListens() throws Exception
  {
    assertRefused(new TopicConnectionFactory("http://localhost:" + freePort()));
  }
}
