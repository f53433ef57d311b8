package progress.message.jclient;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javax.jms.TopicConnection;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.HttpTunnel;

/**
 * SSL and HTTPS transports: the jobs through ssl:// and https:// broker URLs. The stand-in's key
 * is made with the JDK's keytool and given, as the trust store too, through the javax.net.ssl.*
 * properties, which this JVM reads at its first TLS use.
 */
public class TlsJobsTest extends BrokerTestSupport
{
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  @BeforeClass
  public static void makeKey() throws Exception
  {
    String keyStore = new File(dir.getRoot(), "localhost.p12").getPath();
    String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
    run(bin + "keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-ext", "san=dns:localhost,ip:127.0.0.1", "-keystore", keyStore, "-storepass", "changeit");
    // Set before any TLS use in this JVM, since the properties are read only once. The key store
    // is also the trust store, so the self-signed key is trusted here.
    System.setProperty("javax.net.ssl.keyStore", keyStore);
    System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStore", keyStore);
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
  }

  /** Runs a command to its end and returns what it printed. */
  private static String run(String... command) throws Exception
  {
    // stderr is merged into stdout, so one read loop drains everything and the child cannot block
    // on a full error pipe.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    InputStream in = p.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) > 0; )
      out.write(b, 0, n);
    p.waitFor();
    return out.toString();
  }

  private static void publishAndReceive(String url, String text) throws Exception
  {
    TopicConnection c = new TopicConnectionFactory(url).createTopicConnection();
    crosses(c, c, new Topic("news"), text);
    c.close();
  }

  @Test
  public void publishesAndReceivesOverSsl() throws Exception
  {
    int port = freePort();
    broker.startTls(port);
    publishAndReceive("ssl://localhost:" + port, "over ssl");
  }

  @Test
  public void publishesAndReceivesThroughTheTunnelOverHttps() throws Exception
  {
    int port = freePort();
    HttpTunnel https = new HttpTunnel(broker, port, true);
    https.start();
    try
    {
      publishAndReceive("https://localhost:" + port, "over https");
    }
    finally
    {
      https.stop();
    }
  }

  /**
   * A client JVM of its own, without the trust store, runs the example: the TLS handshake refuses
   * the stand-in's key and the connect fails with a JMSException.
   */
  @Test
  public void refusesAClientThatDoesNotTrustTheKey() throws Exception
  {
    int port = freePort();
    broker.startTls(port);
    String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
    // The child JVM gets the class path but none of the javax.net.ssl properties, so it has no
    // trust store holding the key.
    String output = run(bin + "java", "-cp", System.getProperty("java.class.path"),
                        "progress.message.example.PublishSubscribeExample", "ssl://localhost:" + port,
                        "hello");
    assertTrue(output, output.contains("javax.jms.JMSException"));
    assertTrue(output, output.contains("SSLHandshakeException"));
  }
}
