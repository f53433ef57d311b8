package progress.message.jclient;

import java.net.ServerSocket;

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
    ServerSocket probe = new ServerSocket(0);
    int port = probe.getLocalPort();
    probe.close();
    return port;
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
