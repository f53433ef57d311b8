package stubs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.v24.Mgram;
import progress.message.util.ArrayUtil;
import progress.message.zclient.Message;

/**
 * The stand-in broker's transactions. beginTransaction opens one for the requesting channel,
 * numbered from 1. The messages (type 2 published, 12 sent to a queue) and acknowledgements
 * (type 3 topic, 14 queue) that the channel sends with the transaction flag are held in it;
 * commit (a type 8 request: int request id, int transaction id, byte sync, long client id)
 * routes or enqueues the held messages and applies the held acknowledgements,
 * abortTransaction (int transaction id, boolean sync) drops them.
 */
class Transactions
{
  private final Broker broker;
  /** Integer id -> {Link, Integer channel, Vector held mgrams}. */
  private final Hashtable open = new Hashtable();
  private int nextId = 1;

  Transactions(Broker broker)
  {
    this.broker = broker;
  }

  synchronized int begin(Broker.Link link, int channel)
  {
    int id = nextId++;
    open.put(new Integer(id), new Object[] {link, new Integer(channel), new Vector()});
    return id;
  }

  /**
   * Holds a message or acknowledgement carrying the transaction flag in its channel's
   * transaction; false when it is not held.
   */
  synchronized boolean hold(Broker.Link link, IMgram m)
  {
    if (!((Mgram) m).hasTxn())
      return false;
    Object[] t = find(link, m.getChannel());
    if (t == null)
      return false;
    ((Vector) t[2]).addElement(m);
    return true;
  }

  /** Commits the transaction that the type 8 request names and answers it. */
  void commit(Broker.Link link, IMgram request) throws Exception
  {
    byte[] body = request.getRawBody();
    Object[] t;
    synchronized (this)
    {
      t = (Object[]) open.remove(new Integer(ArrayUtil.readInt(body, 4)));
    }
    if (t != null)
    {
      Vector held = (Vector) t[2];
      for (int i = 0; i < held.size(); i++)
      {
        IMgram m = (IMgram) held.elementAt(i);
        m.removeTxn();
        if (m.getType() == 2)
          broker.route(m);
        else if (m.getType() == 12)
          broker.queues.enqueue(m);
        else
        {
          broker.durables.ack(m);
          broker.queues.ack(m);
        }
      }
    }
    // Reply code 0 done, 2 unknown transaction.
    link.getSender().send(link.reply((byte) 8, request.getChannel(), t == null ? 2 : 0,
                                     ArrayUtil.readInt(body, 0)));
  }

  /** Drops the transaction of an abortTransaction request; the answer is a short code. */
  void abort(Message request, Message answer) throws Exception
  {
    Object removed;
    synchronized (this)
    {
      removed = open.remove(new Integer(request.readInt()));
    }
    answer.writeShort(removed == null ? 2 : 0);
  }

  /** Drops the open transactions of the link's channel (all its channels when channel < 0). */
  synchronized void drop(Broker.Link link, int channel)
  {
    for (Enumeration e = ((Hashtable) open.clone()).keys(); e.hasMoreElements(); )
    {
      Object id = e.nextElement();
      Object[] t = (Object[]) open.get(id);
      if (t[0] == link && (channel < 0 || ((Integer) t[1]).intValue() == channel))
        open.remove(id);
    }
  }

  private Object[] find(Broker.Link link, int channel)
  {
    for (Enumeration e = open.elements(); e.hasMoreElements(); )
    {
      Object[] t = (Object[]) e.nextElement();
      if (t[0] == link && ((Integer) t[1]).intValue() == channel)
        return t;
    }
    return null;
  }
}
