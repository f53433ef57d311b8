package stubs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.ArrayUtil;
import progress.message.util.QueueUtil;
import progress.message.zclient.Message;

/**
 * The stand-in broker's flow control between senders and receivers. A backlog is what waits for a
 * receiver: the guaranteed messages routed to a subscriber's channel and not yet acknowledged, or
 * the messages waiting in a queue. While a subscriber's backlog is longer than the limit, each
 * channel whose message fed it is stopped with a flow control mgram (type 6, flow type 10), so that
 * its client holds its sends; once no backlog that stopped a channel is longer than the limit, the
 * channel is resumed (flow type 0). A queue's backlog holds only the sends to that queue: each
 * channel that fed it gets a queue flow control mgram (type 15) naming the queue, which blocks it,
 * and once the backlog is within the limit a type 15 request, which the client answers before it
 * sends again (Broker). A limit of 0, the default, turns flow control off.
 */
class FlowControl
{
  static final int STOP = 10;
  static final int RESUME = 0;

  private int limit;
  /** Long tracking number -> the subscriber channel of a routed message not yet acknowledged. */
  private final Hashtable pending = new Hashtable();
  /** Subscriber channel -> Integer length of its backlog. */
  private final Hashtable lengths = new Hashtable();
  /** Backlog (subscriber channel or queue name) -> Vector of the channels it stopped. */
  private final Hashtable stopped = new Hashtable();

  synchronized void setLimit(int messages)
  {
    limit = messages;
  }

  /** A channel of a link, as a key: {Link, Integer channel}. */
  private static Vector channel(Broker.Link link, int channel)
  {
    Vector key = new Vector(2);
    key.addElement(link);
    key.addElement(new Integer(channel));
    return key;
  }

  /**
   * A guaranteed message under the tracking number went to a subscriber's channel; from is the
   * link that published it (null when it is not known) and fromChannel its channel.
   */
  synchronized void delivered(Broker.Link to, int channel, long tracking, Broker.Link from,
                              int fromChannel)
  {
    if (limit <= 0)
      return;
    Vector subscriber = channel(to, channel);
    pending.put(new Long(tracking), subscriber);
    Integer length = (Integer) lengths.get(subscriber);
    int n = length == null ? 1 : length.intValue() + 1;
    lengths.put(subscriber, new Integer(n));
    fed(subscriber, n, from, fromChannel);
  }

  /** An acknowledgement (raw body: long tracking number) takes its message off the backlog. */
  synchronized void ack(IMgram ack)
  {
    Vector subscriber = (Vector) pending.remove(new Long(ArrayUtil.readLong(ack.getRawBody(), 0)));
    if (subscriber == null)
      return;
    int n = ((Integer) lengths.get(subscriber)).intValue() - 1;
    if (n == 0)
      lengths.remove(subscriber);
    else
      lengths.put(subscriber, new Integer(n));
    drained(subscriber, n);
  }

  /**
   * A message sent on the link's channel made the backlog (a subscriber's channel, or a queue's
   * name) this long; past the limit, stop it.
   */
  synchronized void fed(Object backlog, int length, Broker.Link from, int channel)
  {
    if (limit <= 0 || length <= limit || from == null)
      return;
    // A channel held for a queue is known by the queue's destination too, so that it is held
    // for each queue on its own and apart from a stop for a subscriber.
    Vector sender = channel(from, channel);
    if (backlog instanceof String)
      sender.addElement(QueueUtil.QROOT + backlog);
    Vector by = (Vector) stopped.get(backlog);
    if (by == null)
      stopped.put(backlog, by = new Vector());
    if (by.contains(sender))
      return;
    if (!isStopped(sender))
      send(sender, STOP);
    by.addElement(sender);
  }

  /** The backlog is now this long: within the limit, the channels it alone stopped resume. */
  synchronized void drained(Object backlog, int length)
  {
    if (length > limit && limit > 0)
      return;
    Vector by = (Vector) stopped.remove(backlog);
    for (int i = 0; by != null && i < by.size(); i++)
      if (!isStopped((Vector) by.elementAt(i)))
        send((Vector) by.elementAt(i), RESUME);
  }

  private boolean isStopped(Vector sender)
  {
    for (Enumeration e = stopped.elements(); e.hasMoreElements(); )
      if (((Vector) e.nextElement()).contains(sender))
        return true;
    return false;
  }

  /**
   * A closed channel (every channel of the link when channel is -1) neither waits nor sends any
   * more: its backlogs go, resuming the channels they stopped, and it is no longer stopped.
   */
  synchronized void drop(Broker.Link link, int channel)
  {
    for (Enumeration e = ((Hashtable) pending.clone()).keys(); e.hasMoreElements(); )
    {
      Object tracking = e.nextElement();
      if (matches((Vector) pending.get(tracking), link, channel))
        pending.remove(tracking);
    }
    for (Enumeration e = ((Hashtable) stopped.clone()).keys(); e.hasMoreElements(); )
    {
      Object backlog = e.nextElement();
      Vector by = (Vector) stopped.get(backlog);
      for (int i = by.size() - 1; i >= 0; i--)
        if (matches((Vector) by.elementAt(i), link, channel))
          by.removeElementAt(i);
      if (backlog instanceof Vector && matches((Vector) backlog, link, channel))
      {
        lengths.remove(backlog);
        drained(backlog, 0);
      }
    }
    for (Enumeration e = ((Hashtable) lengths.clone()).keys(); e.hasMoreElements(); )
    {
      Vector subscriber = (Vector) e.nextElement();
      if (matches(subscriber, link, channel))
        lengths.remove(subscriber);
    }
  }

  private static boolean matches(Vector key, Broker.Link link, int channel)
  {
    return key.elementAt(0) == link
      && (channel < 0 || ((Integer) key.elementAt(1)).intValue() == channel);
  }

  /**
   * The flow control mgram of a channel: type 6, whose body is the int flow type (10 stops, 0
   * resumes), or for a queue's destination type 15, whose body is the routing bit (0: a queue of
   * this broker) and the destination (UTF), sent to block and as a request to resume.
   */
  private static void send(Vector to, int flowType)
  {
    IMgram m = Broker.F.createMgram(true);
    m.setChannel(((Integer) to.elementAt(1)).intValue());
    Message body = new Message();
    try
    {
      if (to.size() == 3)
      {
        m.setType((byte) 15);
        if (flowType == RESUME)
          m.setRequestReplyType(2);
        body.writeBoolean(false);
        body.writeUTF((String) to.elementAt(2));
      }
      else
      {
        m.setType((byte) 6);
        body.writeInt(flowType);
      }
    }
    catch (IOException e)
    {
      throw new IllegalStateException("a flow control body does not write: " + e);
    }
    m.setBody(body.getRawBody(), body.getRawBodyLength());
    ((Broker.Link) to.elementAt(0)).getSender().send(m);
  }
}
