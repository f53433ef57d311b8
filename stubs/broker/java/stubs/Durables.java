package stubs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.jimpl.IMessageSelector;
import progress.message.msg.IMgram;
import progress.message.util.ArrayUtil;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

/**
 * The stand-in broker's durable subscriptions. A tunnel whose application id starts with
 * $DURABLE$ subscribes under that id; the subscription outlives the tunnel and keeps every
 * message routed to it (those its selector takes, when the subscriber asked the broker to select)
 * until the message is acknowledged. While a subscriber is attached the messages go to its
 * channel; one that attaches later (same id, any connection) is sent all the messages still kept.
 * Unsubscribe on such a tunnel ends the subscription.
 */
class Durables
{
  /**
   * A subscription: its subject and pattern, the selector its subscriber asked the broker to
   * apply (null for none), the attached link and channel, the kept mgrams.
   */
  static class Durable
  {
    String subject;
    int[] pattern;
    IMessageSelector selector;
    Broker.Link link;
    int channel;
    Vector kept = new Vector();
  }

  private final Broker broker;
  /** Application id -> Durable. */
  private final Hashtable subscriptions = new Hashtable();

  Durables(Broker broker)
  {
    this.broker = broker;
  }

  static boolean isDurable(String appId)
  {
    return appId.startsWith(SessionConfig.JMS_DURABLE_APPID_PREFIX);
  }

  /** True when the openTunnel request names a durable subscription that has a subscriber. */
  synchronized boolean hasSubscriber(IMgram openTunnel) throws Exception
  {
    Message request = new Message();
    request.setBody(openTunnel.getRawBody());
    Durable d = (Durable) subscriptions.get(request.readUTF());
    return d != null && d.link != null;
  }

  /**
   * Attaches the channel to the subscription of the application id (a new one, or a fresh one when
   * the subject changed) with the subscriber's selector and sends it the kept messages, held
   * until its delivery starts.
   */
  synchronized void subscribe(Broker.Link link, int channel, String appId, String subject,
                              IMessageSelector selector)
  {
    Durable d = (Durable) subscriptions.get(appId);
    if (d == null || !d.subject.equals(subject))
    {
      d = new Durable();
      d.subject = subject;
      d.pattern = SubjectUtil.computeMatchVector(subject, true);
      subscriptions.put(appId, d);
    }
    d.selector = selector;
    d.link = link;
    d.channel = channel;
    // A copy: a kept message that has expired leaves the list as it is sent.
    Vector kept = (Vector) d.kept.clone();
    for (int i = 0; i < kept.size(); i++)
      send(d, (IMgram) kept.elementAt(i));
  }

  synchronized void unsubscribe(String appId)
  {
    subscriptions.remove(appId);
  }

  /** The subject of the application id's subscription, if there is one. */
  synchronized Vector subjects(String appId)
  {
    Vector subjects = new Vector();
    Durable d = (Durable) subscriptions.get(appId);
    if (d != null)
      subjects.addElement(d.subject);
    return subjects;
  }

  /** The subscriptions attached to the link's channel (all its channels when channel < 0) detach. */
  synchronized void detach(Broker.Link link, int channel)
  {
    for (Enumeration e = subscriptions.elements(); e.hasMoreElements(); )
    {
      Durable d = (Durable) e.nextElement();
      if (d.link == link && (channel < 0 || d.channel == channel))
        d.link = null;
    }
  }

  /** Keeps a guaranteed copy of a published mgram for each matching subscription it selects. */
  synchronized void route(IMgram m, int[] key, byte[] bytes) throws Exception
  {
    for (Enumeration e = subscriptions.elements(); e.hasMoreElements(); )
    {
      Durable d = (Durable) e.nextElement();
      if (!SubjectUtil.isSubset(key, d.pattern) || !BrokerQueues.selects(d.selector, m))
        continue;
      IMgram copy = Broker.F.createMgram(bytes);
      copy.setGuarenteed(broker.nextTracking());
      d.kept.addElement(copy);
      send(d, copy);
    }
  }

  /** An acknowledgement (raw body: long tracking number) releases the kept mgram it names. */
  synchronized void ack(IMgram ack)
  {
    long tracking = ArrayUtil.readLong(ack.getRawBody(), 0);
    for (Enumeration e = subscriptions.elements(); e.hasMoreElements(); )
    {
      Vector kept = ((Durable) e.nextElement()).kept;
      for (int i = 0; i < kept.size(); i++)
        if (((IMgram) kept.elementAt(i)).getGuarenteedTrackingNum() == tracking)
          kept.removeElementAt(i--);
    }
  }

  private void send(Durable d, IMgram m)
  {
    if (d.link == null)
      return;
    m.setChannel(d.channel);
    d.link.deliver(m);
  }
}
