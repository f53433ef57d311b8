package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.InvalidSelectorException;

import progress.message.client.EInauthenticClient;
import progress.message.jimpl.IMessageSelector;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.util.ArrayUtil;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.ClientConnectHandshaker;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ConnectData;
import progress.message.zclient.IErrorCodes;
import progress.message.zclient.IUser;
import progress.message.zclient.Message;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.Sender;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

/**
 * Stand-in for the message broker, which can't be had here. It serves the project's own client
 * over TCP or TLS with the project's own wire classes (Mgram through MgramFactory, zclient.Message,
 * ClientConnectHandshaker's broker side): the connect handshake, with a password challenge and
 * message protection when asked for (BrokerSecurity), pings, the admin requests that the client
 * sends to $ISYS.admin.uid.appid.op, answered from the broker's own state, and routing: a
 * published message goes to every subscription whose subject matches it (SubjectUtil), held
 * while the subscriber's channel has delivery stopped, and dropped once its expiration has passed.
 * Usage: java stubs.Broker [port [httpPort [sslPort [httpsPort]]]]   (default 2506; with httpPort
 * it also serves HTTP tunnelling clients, with sslPort TLS clients and with httpsPort HTTP
 * tunnelling clients over https, the last two with the key that the javax.net.ssl.keyStore and
 * keyStorePassword system properties give)
 */
public class Broker
{
  static final MgramFactory F = MgramFactory.getMgramFactory();
  static final long BROKER_ID = 1;
  /** The broker's name, which is its routing node's name too. */
  static final String BROKER_NAME = "Broker1";

  private final ProgressServerSocket server;
  /** The listening sockets beside server: the TLS one. */
  private final Vector servers = new Vector();
  private final Vector links = new Vector();
  /**
   * Every subscription: {Link, Integer channel, String subject, int[] pattern, selector}; the
   * selector is null unless the client asked the broker to apply it.
   */
  private final Vector subscriptions = new Vector();
  /** Durable subscriptions and transactions, kept by the broker beyond a channel's life. */
  final Durables durables = new Durables(this);
  final Transactions transactions = new Transactions(this);
  /** Queues, their receivers and browsers, and temporary queues. */
  final BrokerQueues queues = new BrokerQueues(this);
  /** Stops publishers and queue senders while their receivers are behind. */
  final FlowControl flow = new FlowControl();
  private long nextTracking = 1;
  private long nextConnectionId = 1;
  private long nextSocketId = 1;
  private volatile boolean stopped;

  /** Looks clients up for the password challenge; null for no challenge. */
  private final IUser users;
  /** SecurityLogic.NONE, INTEGRITY or PRIVACY: the protection of messages on every link. */
  private final int qop;
  /** Where clients that ask for load balancing are sent; null keeps them here. */
  private volatile String redirect;

  public Broker(int port) throws IOException
  {
    this(port, null, SecurityLogic.NONE);
  }

  /**
   * A broker that challenges each client for its password when users is given, and protects
   * messages at the qop level. Protection needs users: its keys come from the challenge.
   */
  public Broker(int port, IUser users, int qop) throws IOException
  {
    if (qop != SecurityLogic.NONE && users == null)
      throw new IllegalArgumentException("message protection needs a user store");
    this.users = users;
    this.qop = qop;
    server = listen(ProgressSocketFactory.TCP, port);
  }

  /** Sends the clients that ask for load balancing to url from now on; null keeps them. */
  public void setRedirect(String url)
  {
    redirect = url;
  }

  public void start()
  {
    accept(server);
  }

  /**
   * Serves the same broker over TLS on port too, with the key that the javax.net.ssl.keyStore and
   * keyStorePassword system properties give.
   */
  public void startTls(int port) throws IOException
  {
    ProgressServerSocket s = listen(ProgressSocketFactory.SSL, port);
    servers.addElement(s);
    accept(s);
  }

  /** A server socket of the factory type on port, for the clients on this machine. */
  private static ProgressServerSocket listen(int type, int port) throws IOException
  {
    return ProgressSocketFactory.getFactory(type)
      .createProgressServerSocket(null, port, 0, InetAddress.getByName("localhost"));
  }

  /** Serves the clients that connect to s, on an accept thread of its own. */
  private void accept(final ProgressServerSocket s)
  {
    Thread t = new Thread(new Runnable() {
      public void run()
      {
        while (!stopped)
        {
          try
          {
            serve(s.accept());
          }
          catch (IOException e)
          {
            if (!stopped)
              e.printStackTrace();
            return;
          }
        }
      }
    }, "Broker accept");
    t.setDaemon(true);
    t.start();
  }

  /** Closes the listening sockets and drops every connection. */
  public void stop() throws IOException
  {
    stopped = true;
    server.close();
    for (int i = 0; i < servers.size(); i++)
      ((ProgressServerSocket) servers.elementAt(i)).close();
    Vector all = (Vector) links.clone();
    for (int i = 0; i < all.size(); i++)
      ((Link) all.elementAt(i)).drop();
  }

  /**
   * Sets how many messages may wait for a receiver before the broker stops the channels that send
   * them; 0, the default, never stops them.
   */
  public void setFlowControlLimit(int messages)
  {
    flow.setLimit(messages);
  }

  /** Serves one client socket on its own thread. */
  public void serve(ISocket socket) throws IOException
  {
    Link link = new Link(socket);
    links.addElement(link);
    Thread t = new Thread(link, "Broker link");
    t.setDaemon(true);
    t.start();
  }

  /**
   * An acknowledgement (type 3, or 14 for a message sent to a queue) of a tracked mgram: the
   * tracking number, then 1 for a nack.
   */
  static IMgram ack(byte type, int channel, long tracking, boolean nack)
  {
    IMgram a = F.createMgram(true);
    a.setType(type);
    a.setChannel(channel);
    byte[] body = new byte[9];
    ArrayUtil.writeLong(body, 0, tracking);
    body[8] = (byte) (nack ? 1 : 0);
    a.setBody(body);
    return a;
  }

  synchronized long nextTracking()
  {
    return nextTracking++;
  }

  /** True when the mgram has an expiration (0 for none) and it has passed. */
  static boolean expired(IMgram m)
  {
    return m.isTTE() && m.getTTE() <= System.currentTimeMillis();
  }

  /** Sends a copy of a published mgram to every matching subscription. */
  void route(IMgram m) throws Exception
  {
    route(m, null);
  }

  /**
   * Routes a mgram that the link published on its channel: the link's channel is stopped while
   * a subscription it feeds is behind.
   */
  void route(IMgram m, Link from) throws Exception
  {
    int[] key = SubjectUtil.computeMatchVector(m.getSubject(), false);
    byte[] bytes = m.toByteArray();
    Vector targets = new Vector();
    synchronized (subscriptions)
    {
      for (int i = 0; i < subscriptions.size(); i++)
      {
        Object[] s = (Object[]) subscriptions.elementAt(i);
        if (SubjectUtil.isSubset(key, (int[]) s[3])
            && BrokerQueues.selects((IMessageSelector) s[4], m))
          targets.addElement(s);
      }
    }
    for (int i = 0; i < targets.size(); i++)
    {
      Object[] s = (Object[]) targets.elementAt(i);
      IMgram copy = F.createMgram(bytes);
      copy.setChannel(((Integer) s[1]).intValue());
      if (m.isGuarenteed())
      {
        copy.setGuarenteed(nextTracking());
        flow.delivered((Link) s[0], ((Integer) s[1]).intValue(), copy.getGuarenteedTrackingNum(),
                       from, m.getChannel());
      }
      ((Link) s[0]).deliver(copy);
    }
    durables.route(m, key, bytes);
  }

  void subscribe(Link link, int channel, String subject, IMessageSelector selector)
  {
    subscriptions.addElement(new Object[] {link, new Integer(channel), subject,
                                           SubjectUtil.computeMatchVector(subject, true), selector});
  }

  /** Removes the subscriptions of a channel (all of them when subject is null), or of a link. */
  void unsubscribe(Link link, int channel, String subject)
  {
    synchronized (subscriptions)
    {
      for (int i = subscriptions.size() - 1; i >= 0; i--)
      {
        Object[] s = (Object[]) subscriptions.elementAt(i);
        if (s[0] == link && (channel < 0 || ((Integer) s[1]).intValue() == channel)
            && (subject == null || subject.equals(s[2])))
          subscriptions.removeElementAt(i);
      }
    }
  }

  /** One client socket with its channels: 0 is the connection itself, the others its tunnels. */
  class Link extends BaseConnection implements Runnable
  {
    private final InputStream in;
    private final LinkSender sender;
    /** Integer channel -> {String uid, String appId, Boolean started, Vector held}. */
    private final Hashtable channels = new Hashtable();
    private int nextChannel = 1;
    private boolean dropped;

    Link(ISocket s) throws IOException
    {
      socket = s;
      in = s.getInputStream();
      sender = new LinkSender(this, s.getOutputStream());
      sender.setDaemon(true);
      sender.start();
    }

    public Sender getSender()
    {
      return sender;
    }

    public void run()
    {
      try
      {
        if (handshake())
          while (true)
            handle(sender.security == null ? F.createMgram(in) : sender.security.read());
      }
      catch (Exception e)
      {
        if (!dropped && !(e instanceof IOException))
          e.printStackTrace();
      }
      finally
      {
        drop();
      }
    }

    void drop()
    {
      synchronized (this)
      {
        if (dropped)
          return;
        dropped = true;
      }
      unsubscribe(this, -1, null);
      durables.detach(this, -1);
      transactions.drop(this, -1);
      queues.drop(this, -1);
      flow.drop(this, -1);
      links.removeElement(this);
      sender.close();
      try
      {
        socket.close();
      }
      catch (IOException e)
      {
        // the socket is gone either way
      }
    }

    /** False when the client was refused: an unknown user or a wrong password. */
    private boolean handshake() throws Exception
    {
      F.createMgram(in);                       // the client's version mgram
      sender.send(ClientConnectHandshaker.buildBrokerHello((byte) 24));
      ClientConnectHandshaker handshaker = new ClientConnectHandshaker(this);
      handshaker.connectBroker(users, false, users != null);
      if (!handshaker.isClientHello(F.createMgram(in)))
        throw new IOException("no client hello");
      if (handshaker.isLoadBalancingRequested())
      {
        // A client that asked for load balancing hears first where to go: the redirect URL, or
        // none to stay. Its hello came after the broker hello went out, so this is written now.
        String to = redirect;
        sender.write(ClientConnectHandshaker.buildBrokerRedirectedReply(to));
        if (to != null)
          return false;
      }
      try
      {
        while (!handshaker.isDone())
          handshaker.handleConnectMgram(F.createMgram(in));
      }
      catch (EInauthenticClient e)
      {
        // What was queued has been answered, so the error goes out now, before the link drops.
        sender.write(F.buildErrorMgram(IErrorCodes.ERR_INAUTHENTIC_CLIENT, 0, null, 0));
        return false;
      }
      String uid = handshaker.getUid();
      String appId = handshaker.getAppid();
      channels.put(new Integer(0), new Object[] {uid, appId, Boolean.FALSE, new Vector()});
      long socketId;
      synchronized (Broker.this)
      {
        socketId = nextSocketId++;
      }
      ClientSecurityContext csc = securityContext(uid, appId);
      if (qop != SecurityLogic.NONE)
        sender.security = new BrokerSecurity(handshaker.getMasterSecret(), qop, csc, in, sender.out);
      sender.send(ClientConnectHandshaker.buildSuccessMgram(
        new ConnectData(csc, BROKER_NAME, "Collective1", socketId)));
      sender.send(ping());
      return true;
    }

    private ClientSecurityContext securityContext(String uid, String appId)
    {
      long clientId = SessionConfig.stringToClientId(uid, appId);
      ClientSecurityContext csc = new ClientSecurityContext(null, uid, appId, clientId, false,
                                                            qop != SecurityLogic.NONE, null, null,
                                                            ClientSecurityContext.NO_PARENT);
      // The client's replies come back to this subject; the address is its match vector.
      String replySubject = SessionConfig.getDirectedSubject(uid, appId, "", uid, "reply");
      csc.setDirectedAddrString(replySubject);
      csc.setDirectedAddr(SubjectUtil.IntToByte(SubjectUtil.computeMatchVector(replySubject)));
      return csc;
    }

    private IMgram ping()
    {
      IMgram p = F.createMgram(true);
      p.setType((byte) 0);
      p.setRequestReplyType(2);
      p.setBody(new byte[8]);
      return p;
    }

    private void handle(IMgram m) throws Exception
    {
      switch (m.getType())
      {
        case 0:
          if (m.isRequest())
            sender.send(F.buildPingReply(m));
          break;

        case 2:
          boolean toAdmin = m.isRequest() && m.getSubject().startsWith("$ISYS.admin.");
          // A published message is routed before its receipt goes out, so that a flow control
          // stop it causes reaches the publisher first.
          if (!toAdmin && !transactions.hold(this, m))
            route(m, this);
          if (m.isGuarenteed())
            sender.send(ack((byte) 3, m.getChannel(), m.getGuarenteedTrackingNum(), false));
          if (toAdmin)
            admin(m);
          break;

        case 3:
        case 14:
          // Acknowledgements of topic (durable) and queue messages share tracking numbers. One
          // received in a transaction already shows that the subscriber keeps up.
          flow.ack(m);
          if (!transactions.hold(this, m))
          {
            durables.ack(m);
            queues.ack(m);
          }
          // A synchronous acknowledgement is a request: it is answered with a type 8 reply.
          if (m.isRequest())
            sender.send(reply((byte) 8, m.getChannel(), 0, ArrayUtil.readInt(m.getRawBody(), 9)));
          break;

        case 7:
          // Disconnect of a channel: its subscriptions go, and the reply is the channel's last mgram.
          unsubscribe(this, m.getChannel(), null);
          durables.detach(this, m.getChannel());
          transactions.drop(this, m.getChannel());
          queues.drop(this, m.getChannel());
          flow.drop(this, m.getChannel());
          channels.remove(new Integer(m.getChannel()));
          IMgram r = F.createMgram(true);
          r.setType((byte) 7);
          r.setRequestReplyType(3);
          r.setChannel(m.getChannel());
          sender.send(r);
          break;

        case 8:
          transactions.commit(this, m);
          break;

        case 12:
        case 13:
          queues.handle(this, m);
          break;

        case 15:
          // The client's answer to a queue flow control resume, sent once it has sent again what
          // was refused; back as a reply, it completes the resume, so the held sends go out.
          if (m.isReply())
            sender.send(m);
          break;

        default:
          System.err.println("Broker: mgram of type " + m.getType() + " ignored");
      }
    }

    /**
     * A reply mgram whose payload is a short code, an int request id, then an int that the
     * client reads only after a commit, as the transaction to go on with (0: none).
     */
    IMgram reply(byte type, int channel, int code, int requestId)
    {
      IMgram r = F.createMgram(true);
      r.setType(type);
      r.setRequestReplyType(3);
      r.setChannel(channel);
      byte[] body = new byte[10];
      ArrayUtil.writeShort(body, 0, (short) code);
      ArrayUtil.writeInt(body, 2, requestId);
      r.setBody(body);
      return r;
    }

    /** Answers a request to $ISYS.admin.uid.appid.op from the broker's own state. */
    private void admin(IMgram m) throws Exception
    {
      String subject = m.getSubject();
      String op = subject.substring(subject.lastIndexOf('.') + 1);
      int channel = m.getChannel();
      Message request = new Message();
      request.setBody(m.getRawBody());
      Message answer = new Message();
      String owner = (String) ((Object[]) channels.get(new Integer(channel)))[1];
      if (Durables.isDurable(owner) && op.equals("unsubscribe"))
      {
        durables.unsubscribe(owner);
        answer.writeInt(0);
      }
      else if (op.equals("subscribe"))
      {
        // UTF subject, the label (15 bytes), UTF selector, then the flag by which the client asks
        // the broker to apply the selector; without it the client applies the selector itself.
        String topic = request.readUTF();
        request.skipBytes(15);
        String text = request.readUTF();
        try
        {
          IMessageSelector selector = request.readBoolean() ? BrokerQueues.selector(text) : null;
          // A durable subscription lives under the application id, beyond this channel.
          if (Durables.isDurable(owner))
            durables.subscribe(this, channel, owner, topic, selector);
          else
            subscribe(this, channel, topic, selector);
          answer.writeInt(0);
        }
        catch (InvalidSelectorException e)
        {
          answer.writeInt(-22);
        }
      }
      else if (op.equals("unsubscribe"))
      {
        request.readInt();
        unsubscribe(this, channel, request.readUTF());
        answer.writeInt(0);
      }
      else if (op.equals("getConnectionID"))
      {
        synchronized (Broker.this)
        {
          answer.writeLong(BROKER_ID);
          answer.writeLong(nextConnectionId++);
        }
      }
      else if (op.equals("getRoutingNodeName"))
      {
        answer.writeBoolean(true);
        answer.writeUTF(BROKER_NAME);
      }
      else if (op.equals("startDelivery") || op.equals("stopDelivery"))
      {
        setStarted(channel, op.equals("startDelivery"));
      }
      else if (op.equals("openTunnel") && durables.hasSubscriber(m))
      {
        answer.writeInt(-6);                   // the durable subscription has a subscriber
      }
      else if (op.equals("getSubscriptions"))
      {
        // The subjects the broker keeps for the channel: its durable subscription's and its own.
        Vector subjects = durables.subjects(owner);
        synchronized (subscriptions)
        {
          for (int i = 0; i < subscriptions.size(); i++)
          {
            Object[] s = (Object[]) subscriptions.elementAt(i);
            if (s[0] == this && ((Integer) s[1]).intValue() == channel)
              subjects.addElement(s[2]);
          }
        }
        answer.writeInt(subjects.size());
        for (int i = 0; i < subjects.size(); i++)
          answer.writeUTF((String) subjects.elementAt(i));
      }
      else if (op.equals("beginTransaction"))
      {
        answer.writeInt(transactions.begin(this, channel));
      }
      else if (op.equals("abortTransaction"))
      {
        transactions.abort(request, answer);
      }
      else if (op.equals("openTunnel"))
      {
        String appId = request.readUTF();
        int tunnel;
        synchronized (this)
        {
          tunnel = nextChannel++;
        }
        String uid = (String) ((Object[]) channels.get(new Integer(channel)))[0];
        channels.put(new Integer(tunnel), new Object[] {uid, appId, Boolean.FALSE, new Vector()});
        answer.writeInt(0);
        answer.writeInt(tunnel);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        securityContext(uid, appId).writeToStream(new DataOutputStream(bytes), (short) -1);
        answer.write(bytes.toByteArray());
      }
      else if (!queues.admin(this, m, op, request, answer))
      {
        System.err.println("Broker: admin request " + op + " not served");
        return;
      }
      IMgram r = F.createMgram(true);
      r.setType((byte) 2);
      r.setReply(m);
      r.setSubject(m.getReplyToAddressString());
      r.setChannel(channel);
      r.setBody(answer.getRawBody(), answer.getRawBodyLength());
      sender.send(r);
    }

    /**
     * Starts or stops delivery on a channel; starting sends what was held, but for the published
     * messages that expired meanwhile.
     */
    private void setStarted(int channel, boolean started)
    {
      Object[] c = (Object[]) channels.get(new Integer(channel));
      if (c == null)
        return;
      Vector lapsed = new Vector();
      synchronized (c)
      {
        c[2] = Boolean.valueOf(started);
        Vector held = (Vector) c[3];
        if (started)
        {
          for (Enumeration e = held.elements(); e.hasMoreElements(); )
          {
            IMgram m = (IMgram) e.nextElement();
            if (lapsed(m))
              lapsed.addElement(m);
            else
              sender.send(m);
          }
          held.removeAllElements();
        }
      }
      // Outside the channel's lock, which routing takes while it holds the durables' lock.
      for (int i = 0; i < lapsed.size(); i++)
        discard((IMgram) lapsed.elementAt(i));
    }

    /**
     * True for a published message (type 2) whose expiration has passed. A queue message expires
     * in its queue (BrokerQueues), so that a receiver's request for a message is not spent on it.
     */
    private boolean lapsed(IMgram m)
    {
      return m.getType() == 2 && expired(m);
    }

    /**
     * Drops an expired message as if its subscriber had acknowledged it, so that it leaves its
     * durable subscription and the flow control backlog.
     */
    private void discard(IMgram m)
    {
      if (!m.isGuarenteed())
        return;
      IMgram a = ack((byte) 3, m.getChannel(), m.getGuarenteedTrackingNum(), false);
      flow.ack(a);
      durables.ack(a);
    }

    /**
     * Sends a routed message now, or holds it while its channel's delivery is stopped; a
     * published message that has expired is dropped instead.
     */
    void deliver(IMgram m)
    {
      Object[] c = (Object[]) channels.get(new Integer(m.getChannel()));
      if (c == null)
        return;
      if (lapsed(m))
      {
        discard(m);
        return;
      }
      synchronized (c)
      {
        if (((Boolean) c[2]).booleanValue())
          sender.send(m);
        else
          ((Vector) c[3]).addElement(m);
      }
    }
  }

  /** Writes a link's mgrams in order on its own thread. */
  static class LinkSender extends Sender
  {
    final OutputStream out;
    private final Vector queue = new Vector();
    private boolean closed;
    /** The link's message protection, once its handshake turned QOP on. */
    volatile BrokerSecurity security;

    LinkSender(BaseConnection link, OutputStream out) throws IOException
    {
      super("Broker sender", link);
      this.out = out;
    }

    public void send(IMgram m)
    {
      synchronized (queue)
      {
        queue.addElement(m);
        queue.notifyAll();
      }
    }

    public void send(byte[] bytes)
    {
      try
      {
        send(F.createMgram(bytes));
      }
      catch (Exception e)
      {
        throw new IllegalArgumentException(e.toString());
      }
    }

    public void setMinSendPriority(int priority, int channel)
    {
      throw new UnsupportedOperationException("the broker does not limit its sends");
    }

    void close()
    {
      synchronized (queue)
      {
        closed = true;
        queue.notifyAll();
      }
    }

    public void threadMain() throws Exception
    {
      while (true)
      {
        IMgram m;
        synchronized (queue)
        {
          while (queue.isEmpty() && !closed)
            queue.wait();
          if (closed)
            return;
          m = (IMgram) queue.remove(0);
        }
        try
        {
          write(m);
        }
        catch (IOException e)
        {
          return;
        }
      }
    }

    /** Writes m at once, protected when the link has QOP on. */
    void write(IMgram m) throws Exception
    {
      synchronized (out)
      {
        if (security == null)
          m.writeMgramToStream(out);
        else
          security.write(m);
        out.flush();
      }
    }
  }

  public static void main(String[] args) throws IOException
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 2506;
    Broker broker = new Broker(port);
    broker.start();
    System.out.println("Broker stand-in listening on tcp://localhost:" + port);
    if (args.length > 1)
    {
      // A second port serves the same broker to HTTP tunnelling clients.
      int httpPort = Integer.parseInt(args[1]);
      new HttpTunnel(broker, httpPort).start();
      System.out.println("Broker stand-in listening on http://localhost:" + httpPort);
    }
    if (args.length > 2)
    {
      int sslPort = Integer.parseInt(args[2]);
      broker.startTls(sslPort);
      System.out.println("Broker stand-in listening on ssl://localhost:" + sslPort);
    }
    if (args.length > 3)
    {
      int httpsPort = Integer.parseInt(args[3]);
      new HttpTunnel(broker, httpsPort, true).start();
      System.out.println("Broker stand-in listening on https://localhost:" + httpsPort);
    }
    while (true)
    {
      try
      {
        Thread.sleep(Long.MAX_VALUE);
      }
      catch (InterruptedException e)
      {
        return;
      }
    }
  }
}
