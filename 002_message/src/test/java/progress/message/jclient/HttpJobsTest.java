package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import javax.jms.TopicConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import progress.message.net.http.client.tunnel.HttpClientSocket;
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
    // Connection factories in the tests take this URL in place of the broker URL; the port is only
    // known once freePort has picked it.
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
    // One connection both sends and receives. The null from receive(500) on what crosses returns
    // shows nothing is waiting beyond the one message.
    assertNull(crosses(c, c, new Topic("news"), "over http").receive(500));
    c.close();
  }

  /**
   * A tunnel front that refuses the first connect with 503, then answers "ab" to the first data
   * request and ends the tunnel (404) on the next.
   */
  @Test
  public void retriesAFailedConnectAndKeepsBytesOverAnEmptyRead() throws Exception
  {
    final int[] connects = { 0 }, requests = { 0 };
    HttpServer front = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    front.createContext("/SC/", new HttpHandler() {
      public void handle(HttpExchange x) throws IOException
      {
        x.getResponseHeaders().set("ConnectionId", "1");
        // Any path other than the data URI counts as a connect. The first is answered 503 and
        // later ones 200, so the socket is only built if it tries the connect again.
        if (!x.getRequestURI().getPath().equals(HttpClientSocket.REQUEST_DATA_URI))
          x.sendResponseHeaders(connects[0]++ == 0 ? 503 : 200, -1);
        else if (requests[0]++ > 0)
          x.sendResponseHeaders(404, -1);
        else
        {
          // A fixed length of 2 makes the body exactly the two bytes the reads below take one at a
          // time.
          x.sendResponseHeaders(200, 2);
          x.getResponseBody().write("ab".getBytes());
        }
        x.close();
      }
    });
    front.start();
    HttpClientSocket socket = new HttpClientSocket("localhost", front.getAddress().getPort(), null);
    InputStream in = socket.getInputStream();
    assertEquals('a', in.read());
    // A read asking for zero bytes returns 0 and must not drop 'b', which came in the same
    // response as 'a'.
    assertEquals(0, in.read(new byte[1], 0, 0));
    assertEquals('b', in.read());
    // The second data request gets 404, which the stream reports as end of input.
    assertEquals(-1, in.read());
    socket.close();
    front.stop(0);
  }

  @Test
  public void refusesAnHttpUrlWhereNothingListens() throws Exception
  {
    assertRefused(new TopicConnectionFactory("http://localhost:" + freePort()));
  }
}
