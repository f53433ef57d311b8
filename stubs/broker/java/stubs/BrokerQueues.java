package stubs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import progress.message.jimpl.IMessageSelector;
import progress.message.jimpl.TextMessage;
import progress.message.jimpl.parser.SelectorFactory;
import progress.message.msg.IMgram;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;

/**
 * The queues of the broker stand-in. A message sent to a queue (mgram type 12, subject
 * "$Q.name") waits there in arrival order under a tracking number of its own, goes to one
 * receiver that asked for messages (type 13: kind 1 prefetch of n, kind 2 pull of one) and stays
 * that receiver's until acknowledged (type 3 or 14); a receiver that goes away puts its
 * unacknowledged messages back in the queue. A browser (type 13 kind 3) gets copies of the messages
 * waiting when its browse began, then an end-of-browse notice. Queues are made on first use, but
 * a temporary one ($ISYS.USERS.TemporaryQueues.) exists only from setTempQueue until delTempQueue
 * or until its connection drops. A receiver or browser with a selector sees only the messages that
 * it selects, evaluated with the project's own SelectorFactory. A message whose expiration has
 * passed leaves its queue before any receiver or browser is served. The messages waiting in a
 * queue are its backlog for FlowControl, which holds its senders while it is too long.
 */
class BrokerQueues
{
  private final Broker broker;
  /** String queue name -> Vector of waiting mgrams, oldest first. */
  private final Hashtable queues = new Hashtable();
  /** String temporary queue name -> the Link that made it. */
  private final Hashtable temporary = new Hashtable();
  /** Receivers and browsers, the next to be served first. */
  private final Vector consumers = new Vector();
  /** Long delivery tracking number -> {Consumer, IMgram} of a message given out, not acknowledged. */
  private final Hashtable unacked = new Hashtable();

  /** A receiver or browser: the channel that opened it on a queue. */
  static class Consumer
  {
    final Broker.Link link;
    final int channel;
    final String queue;
    /** Subject prefix of the notices to its client: $QSYS.client.uid.appid */
    final String notices;
    final boolean browser;
    /** Null when the consumer takes every message. */
    final IMessageSelector selector;
    /** Messages the receiver asked for and has not been given. */
    int credit;
    /** The browser's copies still to send, or null between browses. */
    Vector browse;

    Consumer(Broker.Link link, int channel, String queue, String notices, boolean browser,
             IMessageSelector selector)
    {
      this.link = link;
      this.channel = channel;
      this.queue = queue;
      this.notices = notices;
      this.browser = browser;
      this.selector = selector;
    }
  }

  BrokerQueues(Broker broker)
  {
    this.broker = broker;
  }

  /** The waiting messages of a queue; a queue is made on first use unless it is temporary. */
  private Vector queue(String name)
  {
    Vector q = (Vector) queues.get(name);
    if (q == null && !name.startsWith(QueueUtil.TEMP_QUEUE_PREFIX))
      queues.put(name, q = new Vector());
    return q;
  }

  /** The waiting messages of a queue, once those whose expiration has passed have left it. */
  private Vector live(String name)
  {
    Vector q = (Vector) queues.get(name);
    for (int i = 0; q != null && i < q.size(); i++)
      if (Broker.expired((IMgram) q.elementAt(i)))
        q.removeElementAt(i--);
    return q;
  }

  /** A message sent to a queue (type 12) or a request for messages (type 13). */
  synchronized void handle(Broker.Link link, IMgram m) throws Exception
  {
    String name = m.getSubject().substring(QueueUtil.QROOT.length());
    if (m.getType() == 12)
    {
      // The sender's receipt goes after any flow control stop the message causes; a nack tells
      // it that the queue does not exist. A message sent in a transaction waits in it for the
      // commit.
      Vector q = queue(name);
      IMgram receipt = m.isGuarenteed()
        ? Broker.ack((byte) 14, m.getChannel(), m.getGuarenteedTrackingNum(), q == null) : null;
      if (q != null && !broker.transactions.hold(link, m))
      {
        enqueue(m);
        broker.flow.fed(name, q.size(), link, m.getChannel());
      }
      if (receipt != null)
        link.getSender().send(receipt);
      return;
    }
    Consumer c = consumer(link, m.getChannel());
    if (c == null)
      return;
    Message request = new Message();
    request.setBody(m.getRawBody());
    short kind = request.readShort();
    int count = request.readInt();
    if (kind == 3)
      browse(c, count);
    else if (kind == 2)
    {
      // A pull: the first message it selects then word that there was one, or word that there
      // was none.
      Vector q = live(c.queue);
      int i = 0;
      while (q != null && i < q.size() && !selects(c.selector, (IMgram) q.elementAt(i)))
        i++;
      boolean any = q != null && i < q.size();
      if (any)
        give(c, (IMgram) q.remove(i));
      if (q != null)
        broker.flow.drained(c.queue, q.size());
      c.link.deliver(notice(c, any ? "queueNotEmpty" : "queueEmpty"));
    }
    else
    {
      c.credit += count;
      dispatch(c.queue);
    }
  }

  /** Puts a message at the end of its queue under a new tracking number and serves it. */
  synchronized void enqueue(IMgram m)
  {
    String name = m.getSubject().substring(QueueUtil.QROOT.length());
    Vector q = (Vector) queues.get(name);
    if (q == null)
      return;
    m.setGuarenteed(broker.nextTracking());
    q.addElement(m);
    dispatch(name);
  }

  /**
   * Gives waiting messages to the receivers of a queue that asked for them and select them, in
   * turn; a message that no such receiver selects waits.
   */
  private void dispatch(String name)
  {
    Vector q = live(name);
    int m = 0;
    while (q != null && m < q.size())
    {
      IMgram head = (IMgram) q.elementAt(m);
      Consumer c = null;
      for (int i = 0; i < consumers.size() && c == null; i++)
      {
        Consumer k = (Consumer) consumers.elementAt(i);
        if (!k.browser && k.credit > 0 && k.queue.equals(name) && selects(k.selector, head))
          c = k;
      }
      if (c == null)
      {
        m++;
        continue;
      }
      c.credit--;
      consumers.removeElement(c);
      consumers.addElement(c);
      give(c, (IMgram) q.remove(m));
    }
    if (q != null)
      broker.flow.drained(name, q.size());
  }

  /** The selector of a receiver, browser or subscription; null for an empty one. */
  static IMessageSelector selector(String text) throws InvalidSelectorException
  {
    return text.trim().length() == 0 ? null : new SelectorFactory().createMessageSelector(text);
  }

  /** True when the selector is null or selects the message by its headers and properties. */
  static boolean selects(IMessageSelector selector, IMgram m)
  {
    if (selector == null)
      return true;
    try
    {
      return selector.match(new TextMessage(new Envelope(m, false, null, null)) {});
    }
    catch (JMSException e)
    {
      return false;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Sends a message to a receiver and keeps it as the receiver's until acknowledged. Each delivery
   * has a tracking number of its own, so a late acknowledgement of an earlier delivery of the
   * message takes nothing.
   */
  private void give(Consumer c, IMgram m)
  {
    IMgram copy = copy(m, c.channel);
    copy.setGuarenteed(broker.nextTracking());
    unacked.put(new Long(copy.getGuarenteedTrackingNum()), new Object[] {c, m});
    c.link.deliver(copy);
  }

  /** Sends a browser the next copies of its browse, and the end-of-browse once none are left. */
  private void browse(Consumer c, int count)
  {
    if (c.browse == null)
    {
      Vector q = live(c.queue);
      c.browse = new Vector();
      for (int i = 0; q != null && i < q.size(); i++)
        if (selects(c.selector, (IMgram) q.elementAt(i)))
          c.browse.addElement(q.elementAt(i));
    }
    for (; count > 0 && !c.browse.isEmpty(); count--)
    {
      // A copy has a tracking number of its own, so the browser's acknowledgement takes nothing.
      IMgram m = copy((IMgram) c.browse.remove(0), c.channel);
      m.setGuarenteed(broker.nextTracking());
      c.link.deliver(m);
    }
    if (count > 0)
    {
      c.browse = null;
      c.link.deliver(notice(c, "endOfBrowse"));
    }
  }

  /**
   * A queue message was acknowledged (type 3 when its receiver's handlers are done with it, type
   * 14 when the application acknowledges it): it leaves the broker.
   */
  synchronized void ack(IMgram ack)
  {
    unacked.remove(new Long(ack.getAckHandle().getTrackingNum()));
  }

  /**
   * The receivers and browsers of a closed channel (of every channel of the link when channel is
   * -1) go, and their unacknowledged messages go back to their queues, which stay in tracking
   * number (arrival) order; a dropped link's temporary queues are deleted.
   */
  synchronized void drop(Broker.Link link, int channel)
  {
    for (Enumeration e = ((Hashtable) unacked.clone()).keys(); e.hasMoreElements(); )
    {
      Object delivery = e.nextElement();
      Object[] u = (Object[]) unacked.get(delivery);
      Consumer c = (Consumer) u[0];
      if (c.link == link && (channel < 0 || c.channel == channel))
      {
        unacked.remove(delivery);
        IMgram m = (IMgram) u[1];
        Vector q = (Vector) queues.get(c.queue);
        if (q != null)
        {
          int i = 0;
          while (i < q.size()
                 && ((IMgram) q.elementAt(i)).getGuarenteedTrackingNum() < m.getGuarenteedTrackingNum())
            i++;
          q.insertElementAt(m, i);
        }
      }
    }
    for (int i = consumers.size() - 1; i >= 0; i--)
    {
      Consumer c = (Consumer) consumers.elementAt(i);
      if (c.link == link && (channel < 0 || c.channel == channel))
        consumers.removeElementAt(i);
    }
    if (channel < 0)
    {
      for (Enumeration e = ((Hashtable) temporary.clone()).keys(); e.hasMoreElements(); )
      {
        Object name = e.nextElement();
        if (temporary.get(name) == link)
          deleteTemporary(name);
      }
    }
    for (Enumeration e = queues.keys(); e.hasMoreElements(); )
      dispatch((String) e.nextElement());
  }

  private void deleteTemporary(Object name)
  {
    temporary.remove(name);
    queues.remove(name);
    broker.flow.drained(name, 0);
  }

  /**
   * Serves the queue admin requests: openSender (UTF queue, ...), openReceiver and openBrowser
   * (UTF queue, UTF selector), closeBrowser (UTF queue), setTempQueue (UTF queue, int count of
   * attribute pairs, ...) and delTempQueue (UTF queue); each answers a boolean, then on failure a
   * UTF reason and an int code. Returns false for any other op.
   */
  synchronized boolean admin(Broker.Link link, IMgram m, String op, Message request, Message answer)
    throws IOException
  {
    int channel = m.getChannel();
    if (op.equals("openSender"))
      answer(answer, queue(request.readUTF()) != null, "no such queue");
    else if (op.equals("openReceiver") || op.equals("openBrowser"))
    {
      String name = request.readUTF();
      String subject = m.getSubject();
      String notices = QueueUtil.getQueueClientPrefix(SessionConfig.getUidFromAdminSubject(subject),
                                                      SessionConfig.getAppidFromAdminSubject(subject));
      IMessageSelector selector;
      try
      {
        selector = selector(request.readUTF());
      }
      catch (InvalidSelectorException e)
      {
        answer.writeBoolean(false);
        answer.writeUTF(String.valueOf(e.getMessage()));
        answer.writeInt(QueueUtil.ERRCODE_INVALID_SELECTOR);
        return true;
      }
      if (answer(answer, queue(name) != null, "no such queue"))
        consumers.addElement(new Consumer(link, channel, name, notices, op.equals("openBrowser"),
                                          selector));
    }
    else if (op.equals("closeBrowser"))
      drop(link, channel);
    else if (op.equals("setTempQueue"))
    {
      String name = request.readUTF();
      if (answer(answer, !queues.containsKey(name), "queue name in use"))
      {
        queues.put(name, new Vector());
        temporary.put(name, link);
      }
    }
    else if (op.equals("delTempQueue"))
    {
      String name = request.readUTF();
      if (answer(answer, temporary.get(name) == link, "no such temporary queue"))
        deleteTemporary(name);
    }
    else
      return false;
    return true;
  }

  private static boolean answer(Message answer, boolean passed, String reason) throws IOException
  {
    answer.writeBoolean(passed);
    if (!passed)
    {
      answer.writeUTF(reason);
      answer.writeInt(QueueUtil.ERRCODE_GENERIC);
    }
    return passed;
  }

  private Consumer consumer(Broker.Link link, int channel)
  {
    for (int i = 0; i < consumers.size(); i++)
    {
      Consumer c = (Consumer) consumers.elementAt(i);
      if (c.link == link && c.channel == channel)
        return c;
    }
    return null;
  }

  private static IMgram copy(IMgram m, int channel)
  {
    try
    {
      IMgram copy = Broker.F.createMgram(m.toByteArray());
      copy.setChannel(channel);
      return copy;
    }
    catch (Exception e)
    {
      throw new IllegalStateException("a stored mgram does not read back: " + e);
    }
  }

  /** A notice to a consumer's client, subject $QSYS.client.uid.appid.what, empty body. */
  private static IMgram notice(Consumer c, String what)
  {
    IMgram n = Broker.F.createMgram(true);
    n.setType((byte) 2);
    n.setChannel(c.channel);
    n.setSubject(c.notices + "." + what);
    n.setBody(new byte[0]);
    return n;
  }
}
