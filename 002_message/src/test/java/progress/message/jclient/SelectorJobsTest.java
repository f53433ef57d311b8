package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.jms.InvalidSelectorException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Test;

/**
 * Job 11 through the public classes against the broker stand-in: message selectors.
 */
public class SelectorJobsTest extends BrokerTestSupport
{
  @Test
  public void topicSubscriberReceivesOnlyMatchingMessages() throws Exception
  {
    TopicConnection c = new TopicConnectionFactory(url).createTopicConnection();
    TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic t = s.createTopic("orders");
    TopicSubscriber big = s.createSubscriber(t, "amount > 100 AND region IN ('EU', 'US')", false);
    TopicSubscriber all = s.createSubscriber(t);
    try
    {
      s.createSubscriber(t, "amount >", false);
      fail("accepted an invalid selector");
    }
    catch (InvalidSelectorException expected)
    {
    }
    c.start();
    TopicPublisher pub = s.createPublisher(t);
    int[] amounts = { 50, 150, 200, 300 };
    String[] regions = { "EU", "EU", "ASIA", "US" };
    for (int i = 0; i < amounts.length; i++)
    {
      TextMessage m = s.createTextMessage("order" + i);
      m.setIntProperty("amount", amounts[i]);
      m.setStringProperty("region", regions[i]);
      pub.publish(m);
    }
    assertEquals("order1", ((TextMessage) big.receive(5000)).getText());
    assertEquals("order3", ((TextMessage) big.receive(5000)).getText());
    assertNull(big.receive(500));
    for (int i = 0; i < amounts.length; i++)
      assertEquals("order" + i, ((TextMessage) all.receive(5000)).getText());
    c.close();
  }
}
