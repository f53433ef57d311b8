/*
 * Checks message selectors with four orders from sendOrders: on topic subscribers, plain and
 * durable, once with client-side and once with broker-side selection, and on queue receivers and
 * browsers. Each test first checks that the incomplete selector "amount >" is refused with
 * InvalidSelectorException. Consumers with SELECTOR must get order1 then order3 and nothing more,
 * while consumers without a selector get the remaining orders. The queue test also checks that a
 * refused browser leaves no threads running.
 */
package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Test;

/**
 * Message selectors through the public classes against the broker stand-in, evaluated in the
 * client for topic subscribers, plain and durable, and by the broker for queue receivers and
 * browsers (and for subscribers whose factory asks for selectors at the broker).
 */
public class SelectorJobsTest extends BrokerTestSupport
{
  /**
   * Tracing the orders: order0 (50, EU) fails the amount, order1 (150, EU) passes, order2 (200,
   * ASIA) fails the region, order3 (300, US) passes.
   */
  private static final String SELECTOR = "amount > 100 AND region IN ('EU', 'US')";

  /** Sends four orders; the selector takes order1 and order3. */
  private static void sendOrders(Session s, MessageProducer p) throws JMSException
  {
    // Amounts and regions are paired by index and sent in index order.
    int[] amounts = { 50, 150, 200, 300 };
    String[] regions = { "EU", "EU", "ASIA", "US" };
    for (int i = 0; i < amounts.length; i++)
    {
      TextMessage m = s.createTextMessage("order" + i);
      m.setIntProperty("amount", amounts[i]);
      m.setStringProperty("region", regions[i]);
      p.send(m);
    }
  }

  @Test
  public void topicSubscriberReceivesOnlyMatchingMessages() throws Exception
  {
    // The first run selects in the client and the second asks the broker to select.
    Boolean[] atBroker = { Boolean.FALSE, Boolean.TRUE };
    for (int run = 0; run < atBroker.length; run++)
    {
      TopicConnectionFactory factory = new TopicConnectionFactory(url);
      factory.setSelectorAtBroker(atBroker[run]);
      // Durable subscriptions are scoped by client ID, so each run gets its own client ID and does
      // not reuse the first run's durable subscription "big".
      factory.setClientID("c" + run);
      TopicConnection c = factory.createTopicConnection();
      TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      Topic t = s.createTopic("orders");
      TopicSubscriber big = s.createSubscriber(t, SELECTOR, false);
      TopicSubscriber durable = s.createDurableSubscriber(t, "big", SELECTOR, false);
      TopicSubscriber all = s.createSubscriber(t);
      try
      {
        // The incomplete selector is refused when the subscriber is created, not later at
        // delivery.
        s.createSubscriber(t, "amount >", false);
        fail("accepted an invalid selector");
      }
      catch (InvalidSelectorException expected)
      {
      }
      c.start();
      sendOrders(s, s.createPublisher(t));
      TopicSubscriber[] selecting = { big, durable };
      for (int i = 0; i < selecting.length; i++)
      {
        assertEquals("order1", text(selecting[i].receive(5000)));
        assertEquals("order3", text(selecting[i].receive(5000)));
        // A short wait returning null shows order0 and order2 were filtered out, not just delayed.
        assertNull(selecting[i].receive(500));
      }
      // The subscriber without a selector gets all four orders in send order.
      for (int i = 0; i < 4; i++)
        assertEquals("order" + i, text(all.receive(5000)));
      c.close();
    }
  }

  @Test
  public void queueReceiverAndBrowserSelectAtTheBroker() throws Exception
  {
    QueueConnection c = new QueueConnectionFactory(url, null, null, null).createQueueConnection();
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue q = s.createQueue("orders");
    // The orders sit on the queue before any receiver exists, so only the broker can do the
    // selecting.
    sendOrders(s, s.createSender(q));
    try
    {
      s.createReceiver(q, "amount >");
      fail("accepted an invalid selector");
    }
    catch (InvalidSelectorException expected)
    {
    }
    // A refused browser leaves no connection of its own behind: its message threads end.
    Set before = Thread.getAllStackTraces().keySet();
    try
    {
      s.createBrowser(q, "amount >");
      fail("accepted an invalid selector");
    }
    catch (InvalidSelectorException expected)
    {
    }
    // Any new thread whose name ends with "$QB$" must finish within 2 seconds of the refusal.
    for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext(); )
    {
      Thread t = (Thread) i.next();
      if (!before.contains(t) && t.getName().endsWith("$QB$"))
      {
        t.join(2000);
        assertFalse(t.getName(), t.isAlive());
      }
    }
    // Browsing applies the selector without consuming, so all four orders are still queued for the
    // receivers below.
    Enumeration browsed = s.createBrowser(q, SELECTOR).getEnumeration();
    assertEquals("order1", text(browsed.nextElement()));
    assertEquals("order3", text(browsed.nextElement()));
    assertFalse(browsed.hasMoreElements());
    c.start();
    // The selecting receiver consumes order1 and order3 only.
    QueueReceiver big = s.createReceiver(q, SELECTOR);
    assertEquals("order1", text(big.receive(5000)));
    assertEquals("order3", text(big.receive(5000)));
    assertNull(big.receive(500));
    // A receiver without a selector gets the orders the selector left behind, order0 then order2.
    QueueReceiver rest = s.createReceiver(q);
    assertEquals("order0", text(rest.receive(5000)));
    assertEquals("order2", text(rest.receive(5000)));
    c.close();
  }
}
