package progress.message.zclient;

import java.applet.Applet;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import progress.message.client.Credentials;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.msg.IAckHandle;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;

/**
 * A client's connection to a broker. A connection either owns a socket, on channel 0, with the
 * ClientSender and ClientListener threads that write and read it, or runs as a tunnel on the
 * socket of another connection under a channel the broker gives it. It keeps the jobs that wait
 * for the broker by tracking number, its sessions and subscriptions, and its message handlers,
 * each worked off by a MessageProcessorThread; what the listener reads for its channel comes back
 * here or goes through its MessageSorter.
 * <p>
 * The connection always has a default session, whose handler is the one given at construction,
 * and an internal session for admin requests, whose InternalMessageHandler is bound to every
 * internal ($ISYS) subject and passes replies on to the jobs waiting for them.
 */
public class Connection extends BaseConnection implements IErrorCodes
{
    /** Codes of the broker's connect refusals (error mgram or openTunnel reply). */
    private static final int ERR_USER_ALREADY_CONNECTED = -6;
    private static final int ERR_CONNECTION_LIMIT = -7;
    private static final int ERR_ANONYMOUS_DISALLOWED = -8;
    private static final int ERR_PASSWORD_EXPIRED = -9;
    private static final int ERR_CREDENTIAL_IN_USE = -10;

    private String appId;
    protected Principal principal;

    /** The connections on this connection's socket, indexed by channel. */
    protected AutoVec brethren = new AutoVec();

    /** Directed reply address and subject that requests of this connection carry. */
    protected byte[] clientAddr;
    protected String clientAddrSubject;

    protected MessageSorter dispatcher;
    /** Subject bindings of the message handlers; read by MessageHandler.bind. */
    SubjectSpace subjectSpace = new DefaultSubjectSpace();
    private SubjectTree subjectTree = new SubjectTree();

    private Session defaultSession;
    private Session internalSession;
    private Vector sessions = new Vector();
    private Vector handlers = new Vector();
    private Vector processors = new Vector();
    private Hashtable subscriptions = new Hashtable();

    /** Jobs by tracking number: publications waiting for an ack, requests for a reply. */
    private LongHashTable jobs = new LongHashTable();
    /**
     * Guarded by the jobs monitor. The first number handed out is 1.
     */
    private long lastTrackingNum = 0;

    // transport
    ClientSender secureSender;
    private ClientListener listener;
    private ConnectionInfo connectionInfo;
    private int channel = 0;
    private Connection parent = null;
    private ClientSecurityContext securityContext = null;
    private ClientQopCache qopCache = null;
    private SocketDropHandler dropHandler;
    private byte brokerSessionVer = SessionConfig.SESSION_VER;
    private long socketId;

    // state; connected, socketDropped and the connect outcome change under connectLock
    private Object connectLock = new Object();
    private boolean connectDone;
    private int failCode;
    private int failInfo;
    /**
     * Volatile so that isConnected reads it without connectLock.
     */
    private volatile boolean connected = false;
    private boolean socketDropped = false;
    private volatile boolean closing = false;
    private volatile boolean unusable = false;
    private int dropReason = ERR_CONNECTION_LOST;
    private Object replyLock = new Object();
    /**
     * Guarded by replyLock.
     */
    private boolean replyPending = false;

    // settings
    private String brokerURL;
    private String redirectBrokerURL;
    private String prefix;
    private String host;
    private int port;
    private long pingInterval = 0;
    private long monitorInterval = 0;
    private boolean followRedirect = false;
    private boolean loadBalancing = false;
    private boolean flowControlDisabled = false;
    private boolean disableConnectException = false;
    private Properties properties = new Properties();
    private Applet applet;
    private ClientData clientData;

    /**
     * @param appId the application id, part of every admin subject of this connection
     * @param prin the credentials to connect with; a tunnel takes those of its connection
     * @param h the handler of the default session, which gets what matches no binding
     */
    public Connection(String appId, Principal prin, MessageHandler h)
        throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId,
            EInvalidUserId {

        // Both null and "" are refused; a null id is reported as "null".
        if (appId == null || appId.length() == 0)
            throw new EInvalidApplicationId(String.valueOf(appId));
        // A null principal is accepted, but one without a name is not.
        if (prin != null && prin.getName() == null)
            throw new EInvalidUserId(String.valueOf(prin.getName()));
        if (h == null)
            throw new EDefaultHandlerNotSet(appId);

        this.appId = appId;
        principal = prin;
        dispatcher = new MessageSorter(this, subjectSpace);
        dispatcher.defaultHandler(h);
        dropHandler = new DefaultSocketDropHandlerChainFactory().create(this);

        defaultSession = new Session(this);
        // The session is set before the handler's thread starts.
        h.session = defaultSession;
        startHandler(h);

        internalSession = new Session(this);
        InternalMessageHandler internalHandler = new InternalMessageHandler();
        internalHandler.session = internalSession;
        // Bound before its thread starts, so replies to admin requests made after construction
        // reach it.
        internalHandler.bind(SessionConfig.ISYS + ".#");
        startHandler(internalHandler);
    }

    /**
     * Registers a handler and starts the daemon thread that works off its queue.
     */
    private synchronized void startHandler(MessageHandler mh) {
        handlers.addElement(mh);
        // The handler's index in handlers goes to its thread. The thread is a daemon, so it does
        // not keep the JVM alive.
        MessageProcessorThread t = new MessageProcessorThread(mh, handlers.size() - 1, appId);
        t.setDaemon(true);
        processors.addElement(t);
        t.start();
    }

    /**
     * Registers a handler for replies to solicitations; it runs with the default session unless
     * it has one.
     */
    void addMessageHandler(MessageHandler mh)
        throws EParameterIsNull, EUnusableConnection {
        if (mh == null)
            throw new EParameterIsNull("handler");
        // Checked before the lock is taken.
        if (unusable)
            throw new EUnusableConnection();
        synchronized (this) {
            // Adding a handler twice does nothing and starts no second thread.
            if (handlers.contains(mh))
                return;
            if (mh.session == null)
                mh.session = defaultSession;
            startHandler(mh);
        }
    }

    //
    // connect
    //

    public boolean connect(String brokerUrl)
        throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
            ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
            EBrokerVersionMismatch, EInauthenticClient,
            EInauthenticBroker, EAnonymousConnectionDisallowed,
            EConnectionLimitExceeded, ENetworkFailure, EPasswordExpired,
            ESecurityPolicyViolation, ESecurityGeneralException,
            EBrokerRedirected, EGeneralException {

        // With connect exceptions disabled, a broker that cannot be reached gives false.
        try {
            openTransport(brokerUrl);
        } catch (ENetworkFailure e) {
            // Only ENetworkFailure becomes false; EUnknownBrokerHost and every other failure still
            // throw.
            if (disableConnectException)
                return false;
            throw e;
        }
        return true;
    }

    public boolean connect(String brokerUrl, boolean loadBalancing)
        throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
            ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
            EBrokerVersionMismatch, EInauthenticClient,
            EInauthenticBroker, EAnonymousConnectionDisallowed,
            EConnectionLimitExceeded, ENetworkFailure, EPasswordExpired,
            ESecurityPolicyViolation, ESecurityGeneralException,
            EBrokerRedirected, EGeneralException {
        // The setting stays for later connects.
        setEnableLoadBalancing(loadBalancing);
        return connect(brokerUrl);
    }

    /**
     * Tries the brokers in turn until one connects: in list order, or with randomize in a random
     * order where each broker's chance is its factor (1 without factors). Only the failures to
     * reach a broker move on to the next one.
     */
    public void connect(
        String[] brokerUrls,
        boolean loadBalancing,
        boolean randomize,
        int[] factors,
        ClientData cd)
        throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
            ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
            EBrokerVersionMismatch, EInauthenticClient,
            EInauthenticBroker, EAnonymousConnectionDisallowed,
            EConnectionLimitExceeded, ENetworkFailure,
            EPasswordExpired, ESecurityPolicyViolation,
            ESecurityGeneralException, EBrokerRedirected, EGeneralException {

        if (brokerUrls == null || brokerUrls.length == 0)
            throw new EParameterIsNull("brokerUrls");
        setEnableLoadBalancing(loadBalancing);
        setClientData(cd);

        int[] order = new int[brokerUrls.length];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        if (randomize) {
            Random random = new Random();
            // Weighted draw without replacement: each step picks from order[i..] with chance
            // weight/total and swaps the pick to i. Example: factors {1, 3} put the second broker
            // first 3 times in 4. The last slot needs no draw.
            for (int i = 0; i < order.length - 1; i++) {
                int total = 0;
                for (int j = i; j < order.length; j++)
                    total += weight(factors, order[j]);
                // random.nextInt needs a positive bound. With every remaining weight 0 the pick is
                // 0, and the loop below takes the last remaining broker.
                int pick = (total > 0) ? random.nextInt(total) : 0;
                int j = i;
                // The pick is spent on each weight in turn; the broker whose weight takes it below
                // 0 is chosen. j stops at the last index, so zero-weight tails cannot run past the
                // array.
                while (j < order.length - 1 && (pick -= weight(factors, order[j])) >= 0)
                    j++;
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
        }

        EGeneralException failure = null;
        for (int i = 0; i < order.length; i++) {
            try {
                // Only failures to reach a broker move on. Any other failure, such as
                // authentication, ends the loop and propagates.
                openTransport(brokerUrls[order[i]]);
                return;
            } catch (ENetworkFailure e) {
                failure = e;
            } catch (EUnknownBrokerHost e) {
                failure = e;
            }
        }
        // failure is never null here: the list is not empty, and every attempt that did not return
        // set it.
        if (disableConnectException && failure instanceof ENetworkFailure)
            return;
        throw failure;
    }

    private static int weight(int[] factors, int index) {
        if (factors == null || index >= factors.length)
            return 1;
        // A negative factor counts as 0, and a missing factor counts as 1.
        return Math.max(factors[index], 0);
    }

    /**
     * Opens the socket to a broker URL ([protocol://]host[:port], tcp and SessionConfig.PORT by
     * default),
     * starts the sender and listener threads and waits until the listener reports the outcome of
     * the connect handshake. A redirect is followed when followRedirect is set.
     */
    private synchronized void openTransport(String url) throws EGeneralException {
        if (unusable)
            throw new EUnusableConnection();
        if (connected)
            throw new EAlreadyConnected(getApplicationId());
        if (url == null)
            throw new EParameterIsNull("brokerURL");

        String rest = url;
        int i = rest.indexOf("://");
        prefix = (i < 0) ? "tcp" : rest.substring(0, i);
        rest = (i < 0) ? rest : rest.substring(i + 3);
        i = rest.lastIndexOf(':');
        try {
            port = (i < 0) ? SessionConfig.PORT : Integer.parseInt(rest.substring(i + 1));
        } catch (NumberFormatException e) {
            throw new EUnknownBrokerHost(SessionConfig.BAD_HOST_FORMAT + ": " + url);
        }
        setHostName((i < 0) ? rest : rest.substring(0, i));

        ISocket s;
        try {
            // HTTP tunnels take their options from the applet or from the connection properties.
            Object userObject = (applet != null) ? (Object) applet
                                : (properties.isEmpty() ? null : properties);
            s = ProgressSocketFactory.getFactory(ProgressSocketFactory.getType(prefix))
                    .createProgressSocket(principal, host, port, userObject);
        } catch (UnknownHostException e) {
            throw new EUnknownBrokerHost(host);
        } catch (IOException e) {
            throw new ENetworkFailure(ERR_CONNECTION_LOST,
                                      SessionConfig.CONNECT_LOW_LEVEL_ERR + ": " + e);
        } catch (EAssertFailure e) {
            // an unknown protocol
            throw new EUnknownBrokerHost(SessionConfig.BAD_HOST_FORMAT + ": " + url);
        }

        brokerURL = url;
        socket = s;
        // A socket owner is on channel 0 with no parent.
        channel = 0;
        parent = null;
        securityContext = null;
        // Reset before the threads start, so the wait below is for this attempt's outcome and not
        // an earlier one.
        synchronized (connectLock) {
            connectDone = false;
            socketDropped = false;
        }
        connectionInfo = new ConnectionInfo(this);
        // Slot 0 holds the socket's owner.
        brethren.setElementAt(this, 0);
        try {
            secureSender = new ClientSender(this);
            listener = new ClientListener(this);
        } catch (IOException e) {
            // Closes the socket when a thread cannot be built.
            close();
            throw new ENetworkFailure(ERR_CONNECTION_LOST,
                                      SessionConfig.CONNECT_LOW_LEVEL_ERR + ": " + e);
        }
        secureSender.start();
        listener.start();

        synchronized (connectLock) {
            try {
                // The loop guards against spurious wakeups; connectSuccess and notifyConnectFailed
                // set connectDone and notify.
                while (!connectDone)
                    connectLock.wait();
            } catch (InterruptedException e) {
                // the listener fails on the closed socket and ends the sender
                close();
                throw new EInterrupted();
            }
        }

        // Runs again on the same thread; openTransport's monitor is reentrant. The redirected
        // attempt's outcome decides, and a further redirect is followed too.
        if (failCode == ERR_BROKER_REDIRECTED && followRedirect) {
            openTransport(redirectBrokerURL);
            return;
        }
        // failCode 0 is success.
        if (failCode != 0)
            throw connectFailure(failCode, failInfo);
        // Pinging starts only on a connection that succeeded.
        if (pingInterval > 0)
            secureSender.setPingInterval(pingInterval);
    }

    /**
     * The exception for a connect failure reported by the listener (the codes of IErrorCodes and
     * those of the broker's error mgram) or refused in an openTunnel reply.
     */
    private EGeneralException connectFailure(int code, int info) {
        switch (code) {
        case ERR_INAUTHENTIC_CLIENT:
            return new EInauthenticClient();
        case ERR_INAUTHENTIC_BROKER:
            return new EInauthenticBroker();
        case ERR_VERSION_MISMATCH:
            return new EBrokerVersionMismatch(info, SessionConfig.SESSION_VER);
        case ERR_BROKER_REDIRECTED:
            return new EBrokerRedirected(redirectBrokerURL);
        case ERR_CONNECTION_LOST:
            return new ENetworkFailure(code, SessionConfig.CONNECT_DROPPED);
        case ERR_UNEXPECTED_MGRAM:
        case ERR_MGRAM_FORMAT:
            return new ENetworkFailure(code, SessionConfig.CONNECT_LOW_LEVEL_ERR);
        case ERR_INTERNAL:
            return new EGeneralException(code, SessionConfig.CONNECT_EXCEPTION);
        case ERR_USER_ALREADY_CONNECTED:
            return new EUserAlreadyConnected(SessionConfig.CONNECT_REJECTED);
        case ERR_CONNECTION_LIMIT:
            return new EConnectionLimitExceeded(SessionConfig.CONNECT_MAX_EXCEEDED);
        case ERR_ANONYMOUS_DISALLOWED:
            return new EAnonymousConnectionDisallowed(SecurityConfig.ERRMSG_NO_ANONYMOUSCONNECTIONS);
        case ERR_PASSWORD_EXPIRED:
            return new EPasswordExpired(SecurityConfig.ERRMSG_PASSWORD_EXPIRED);
        case ERR_CREDENTIAL_IN_USE:
            return new ECredentialInUse(SecurityConfig.ERRMSG_CREDENTIALS_INUSE);
        default:
            return new EGeneralException(code, SessionConfig.CONNECT_UNKNOWN_CODE + ": " + code);
        }
    }

    /**
     * Called by the listener once the broker's ping request has followed the success mgram.
     */
    void connectSuccess(ClientSecurityContext csc) {
        // The security context and its reply address are set before connected is written. A thread
        // that reads the volatile connected as true therefore also sees them.
        setSecurityContext(csc);
        brokerSessionVer = listener.getBrokerSessionVer();
        synchronized (connectLock) {
            failCode = 0;
            connected = true;
            connectDone = true;
            connectLock.notifyAll();
        }
    }

    /**
     * Called by the listener when the connect failed, after it closed the connection.
     */
    void notifyConnectFailed(int code, int info) {
        synchronized (connectLock) {
            failCode = code;
            failInfo = info;
            connectDone = true;
            connectLock.notifyAll();
        }
    }

    /**
     * Takes the identity the broker gave this connection and builds the reply address from it.
     */
    private void setSecurityContext(ClientSecurityContext csc) {
        // The context gets this connection's principal.
        csc.m_principal = principal;
        securityContext = csc;
        clientAddr = DirectedAddressing.directedAddr(
                         SessionConfig.stringToClientId(csc.getUid(), csc.getAppid()), 0, null);
        clientAddrSubject = SessionConfig.getDirectedSubject(csc.getUid(), csc.getAppid(),
                                DirectedAddressing.DIRECTED_ADDRESS_SVC_NAME, csc.getUid(),
                                SessionConfig.REPLY_OP);
        // The QoP cache exists only when QoP security is enabled; getInternalQop allows for a null
        // cache.
        if (csc.isQopSecurityEnabled())
            createQopCache();
    }

    public void connect(Connection c)
        throws EAlreadyConnected, EAnonymousConnectionDisallowed,
            EConnectionLimitExceeded, EGeneralException, ENetworkFailure,
            ENoSubscribersFound, ESecurityPolicyViolation,
            EUserAlreadyConnected {
        connect(c, ClientSecurityContext.NO_PARENT);
    }

    /**
     * Connects as a tunnel on the socket of c. The broker is asked for a channel with an
     * openTunnel request on c's internal session; the reply gives the channel and this
     * connection's security context.
     *
     * @param parentId the client id of the connection this one belongs to, or NO_PARENT
     */
    public void connect(Connection c, long parentId)
        throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
            ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
            EBrokerVersionMismatch, EInauthenticClient,
            EInauthenticBroker, EAnonymousConnectionDisallowed,
            EConnectionLimitExceeded, ENetworkFailure, EPasswordExpired,
            ESecurityPolicyViolation, ESecurityGeneralException,
            EGeneralException {

        if (unusable)
            throw new EUnusableConnection();
        if (c == null)
            throw new EParameterIsNull("connection");
        if (connected)
            throw new EAlreadyConnected(getApplicationId());
        // Every connection in the parent's chain must be connected.
        if (!c.hierarchicallyConnected())
            throw new ENotConnected();

        // A tunnel uses the credentials of the connection it runs through.
        principal = c.getPrincipal();
        int ch;
        ClientSecurityContext csc;
        try {
            // Request body: appId (UTF), then parentId (long). The reply gives a code (int), the
            // channel (int), and then the security context.
            Message request = new Message(c.getAdminPrefix() + ".openTunnel");
            request.writeUTF(appId);
            request.writeLong(parentId);
            Message reply = c.getInternalSession().request(request);
            int code = reply.readInt();
            // A nonzero code is mapped the same way as a connect failure, with info 0.
            if (code != 0)
                throw connectFailure(code, 0);
            ch = reply.readInt();
            csc = ClientSecurityContext.getClientSecurityContext(reply, (short) -1);
        } catch (ENoSubscribersFound e) {
            // No one answered the admin request; this is reported as a network failure with code
            // 176.
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
        } catch (EGeneralException e) {
            throw e;
        } catch (IOException e) {
            throw new ENetworkFailure(ERR_MGRAM_FORMAT, SessionConfig.CONNECT_LOW_LEVEL_ERR + ": " + e);
        }

        synchronized (this) {
            parent = c;
            channel = ch;
            socket = c.socket;
            secureSender = c.secureSender;
            listener = c.listener;
            brokerURL = c.brokerURL;
            prefix = c.prefix;
            host = c.host;
            port = c.port;
            brokerSessionVer = c.brokerSessionVer;
            connectionInfo = new ConnectionInfo(this);
            setSecurityContext(csc);
            // The tunnel shares its owner's AutoVec, so its slot is seen by every connection on
            // the socket.
            brethren = c.brethren;
            brethren.setElementAt(this, ch);
            // The shared sender and listener learn the channel before connected is set.
            secureSender.newChannel(this, ch);
            listener.newChannel(this, ch);
            listener.setupSecurity(csc, ch);
            synchronized (connectLock) {
                socketDropped = false;
                connected = true;
            }
        }
    }

    /**
     * Records the connection that this one runs through.
     */
    protected void tunnelDelegate(Connection c) {
        parent = c;
    }

    /** True when this connection runs through another one. */
    boolean hasDelegateFlag() {
        return parent != null;
    }

    /**
     * The job under the tracking number, if it has the expected type.
     */
    Object getDelegateObject(long handle, Class expectedType) {
        Job job = getJob(handle);
        return expectedType.isInstance(job) ? job : null;
    }

    //
    // disconnect
    //

    /**
     * Ends the connection for good. With clean set, what is queued is sent before the broker is
     * told. A tunnel always waits for the broker's answer, which is the last mgram on its
     * channel, before it gives the channel up; the socket's owner closes the socket, which drops
     * the tunnels still on it.
     */
    public synchronized void disconnect(boolean clean)
        throws ENotConnected, ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        // Taken before shutdown clears connected. Shutdown runs even when not connected, and
        // ENotConnected follows.
        boolean wasConnected = isConnected();
        shutdown(clean);
        if (!wasConnected)
            throw new ENotConnected();
    }

    /**
     * Ends the connection for good without waiting for queued messages.
     */
    public synchronized void cleanUp() {
        shutdown(false);
    }

    private void shutdown(boolean clean) {
        // Set first, so a drop reached from here on ends the jobs but hands no
        // brokerConnectionDropped message to the handlers (see notifySocketDropped).
        closing = true;
        unusable = true;
        if (isConnected()) {
            // A socket owner skips the request on an unclean disconnect; a tunnel always asks.
            if (clean || parent != null)
                requestDisconnect(clean);
            if (parent != null) {
                listener.clearChannel(channel);
                if (!secureSender.kill(false, channel))
                    close();
                // Frees the tunnel's slot in the shared AutoVec.
                brethren.setElementAt(null, channel);
                synchronized (connectLock) {
                    connected = false;
                }
            } else {
                dropHandler.socketDropped(channel, ERR_CONNECTION_LOST, socket);
            }
        }
        // Jobs still waiting end with ERR_CONNECTION_LOST.
        terminateJobs(ERR_CONNECTION_LOST);
        for (int i = 0; i < processors.size(); i++)
            ((Thread) processors.elementAt(i)).interrupt();
        processors.removeAllElements();
        handlers.removeAllElements();
    }

    /**
     * Sends a disconnect request (type 7) on this connection's channel and waits, at most
     * DISCONNECT_TIMEOUT seconds, for the broker's reply. A clean request has the lowest priority,
     * so that it goes after everything queued.
     */
    private void requestDisconnect(boolean clean) {
        IMgram m = MgramFactory.getMgramFactory().createMgram(true);
        m.setType((byte) 7);
        m.setRequestReplyType(2);
        m.setChannel(channel);
        // Priority 0 puts a clean request after everything queued; 12 sends the other one ahead.
        m.setPriority(clean ? (byte) 0 : (byte) 12);

        // An interrupt does not end the wait: giving up a tunnel's channel early would leave the
        // listener without a connection for what the broker still sends on it.
        boolean interrupted = false;
        synchronized (replyLock) {
            // Set, and the mgram sent, while replyLock is held. replyReceived needs the lock,
            // which is released only by wait, so a fast reply cannot be missed.
            replyPending = true;
            secureSender.send(m);
            // DISCONNECT_TIMEOUT is in seconds, and the deadline is in ms.
            long end = System.currentTimeMillis() + SessionConfig.DISCONNECT_TIMEOUT * 1000L;
            // Ends on the reply, or when close or markSocketDropped clears connected and notifies,
            // or at the deadline.
            while (replyPending && isConnected()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    break;
                try {
                    replyLock.wait(left);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        // The interrupt status is restored once the wait is over.
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    /**
     * The broker answered the disconnect request (type 7 reply).
     */
    void replyReceived() {
        synchronized (replyLock) {
            replyPending = false;
            replyLock.notifyAll();
        }
    }

    /**
     * Called by the sender and listener threads when they are done with the socket: closes it.
     */
    void close() {
        synchronized (connectLock) {
            // Cleared before the socket closes, so isConnected is already false for the threads
            // that notice the close.
            connected = false;
        }
        try {
            socket.close();
        } catch (IOException e) {
            if (SessionConfig.DEBUG)
                SessionConfig.logln(e.toString());
        }
        // Wakes a requestDisconnect waiting for a reply that will not come.
        synchronized (replyLock) {
            replyLock.notifyAll();
        }
    }

    /**
     * Called by the sender when writing the socket failed.
     */
    void closeConnection(int reason, int info) {
        close();
        notifyConnectionLost(reason, info);
    }

    /**
     * The socket was lost: runs the drop handler chain once, which tells every connection on the
     * socket.
     */
    void notifyConnectionLost(int reason, int info) {
        synchronized (connectLock) {
            // Only the first report of a lost socket runs the chain; later ones return here.
            if (socketDropped)
                return;
            socketDropped = true;
        }
        // The chain runs outside connectLock.
        dropHandler.socketDropped(channel, reason, socket);
    }

    /**
     * The listener closed this connection's channel after a bad mgram on it.
     */
    void notifyChannelError(int reason, int info) {
        // Marking first wakes a disconnect waiter. The reason is set before notifySocketDropped,
        // which ends the jobs with it.
        markSocketDropped();
        setDropReason(reason);
        notifySocketDropped(channel, reason);
    }

    void markSocketDropped() {
        synchronized (connectLock) {
            socketDropped = true;
            connected = false;
        }
        synchronized (replyLock) {
            replyLock.notifyAll();
        }
    }

    void setDropReason(int reason) {
        dropReason = reason;
    }

    /**
     * Ends the waiting jobs with the drop reason and, unless the application closed this
     * connection, hands a $SYS.client.brokerConnectionDropped message (reason byte, channel int,
     * text) to its handlers.
     */
    void notifySocketDropped(int channel, int reason) {
        // Jobs are ended even while closing; only the message to the handlers is skipped.
        terminateJobs(dropReason);
        if (closing)
            return;
        Message m = new Message(SessionConfig.getClientPrefix() + "brokerConnectionDropped");
        try {
            m.writeByte(reason);
            m.writeInt(channel);
            m.writeUTF(SessionConfig.CONNECT_DROPPED);
            // Rewinds the message so the handlers read it from the reason byte.
            m.gotoByte(0);
        } catch (IOException e) {
            // Writing to an in-memory message is not expected to fail.
            throw new EAssertFailure(e);
        }
        dispatchLocalEnvelope(new Envelope(m));
    }

    AutoVec cloneBrethren() {
        // A shallow copy that holds the same connections; it can be walked while slots change.
        return (AutoVec) brethren.clone();
    }

    /**
     * The thread reading the socket; dropping it ends a pending read.
     */
    Listener getTransport() {
        return listener;
    }

    protected void dispatchLocalEnvelope(Envelope e) {
        dispatcher.dispatchLocalEnv(e);
    }

    //
    // jobs
    //

    public long genPubTrackingNum() {
        synchronized (jobs) {
            // Increments under the jobs monitor, the same one the synchronized LongHashTable
            // methods use.
            return ++lastTrackingNum;
        }
    }

    public void addJob(long tn, Job job) {
        jobs.put(tn, job);
    }

    /**
     * Registers a job under a new tracking number and returns the number.
     */
    public int addRequest(Job job) {
        long tn = genPubTrackingNum();
        jobs.put(tn, job);
        // The int is the low 32 bits of the tracking number. Lookups widen it back with &
        // 0xFFFFFFFFL; for example, 2147483648 becomes -2147483648 and back again.
        return (int) tn;
    }

    public Job getJob(long tn) {
        // LongHashTable has no get(long), so the key is boxed here.
        return (Job) jobs.get(new Long(tn));
    }

    public Job removeJob(long tn) {
        return (Job) jobs.remove(tn);
    }

    public void terminateJob(long tn, int reason) {
        Job job = removeJob(tn);
        // A job that was already removed is not ended a second time.
        if (job != null)
            job.setStatus(reason);
    }

    private void terminateJobs(int reason) {
        Vector pending;
        synchronized (jobs) {
            // Copied and cleared under the lock. The jobs get their status outside it, so waking
            // their threads does not hold jobs.
            pending = new Vector(jobs.values());
            jobs.clear();
        }
        for (int i = 0; i < pending.size(); i++)
            ((Job) pending.elementAt(i)).setStatus(reason);
    }

    Solicitation createSolicitation(Envelope env, MessageHandler mh) {
        Solicitation sol = new Solicitation(this, env, mh);
        // The tracking number is registered before the solicitation carries it.
        sol.setTracking(addRequest(sol));
        return sol;
    }

    //
    // sending
    //

    public void send(Envelope e)
        throws ENetworkFailure, EInterrupted, EFlowControlException {
        if (!isConnected())
            throw new ENotConnected();
        connectionInfo.send(e);
    }

    public void send(Envelope e, long timeout)
        throws ENetworkFailure, ETimeout, EInterrupted, EFlowControlException {
        if (!isConnected())
            throw new ENotConnected();
        connectionInfo.send(e, timeout);
    }

    /**
     * Builds and queues an acknowledgement: type 3 (14 for a queue message) at priority 12 whose
     * raw body is the tracking number (long) and 0 (byte: not a nack). Within a transaction the
     * mgram carries the transaction id; a synchronous one is a request whose body goes on with
     * the request id (int), which the broker's type 8 reply (short code, int request id) names.
     */
    private void sendAckMgram(boolean queued, long tn, int txnId, int requestId) {
        IMgram m = MgramFactory.getMgramFactory().createMgram(true);
        m.setType(queued ? (byte) 14 : (byte) 3);
        m.setChannel(channel);
        m.setPriority((byte) 12);
        // Body: tracking number at bytes 0-7 and the nack byte at 8, left 0 by the new array. A
        // synchronous ack also carries the request id at bytes 9-12.
        byte[] body = new byte[(requestId != 0) ? 13 : 9];
        ArrayUtil.writeLong(body, 0, tn);
        if (requestId != 0) {
            ArrayUtil.writeInt(body, 9, requestId);
            m.setRequestReplyType(2);
        }
        if (txnId != 0)
            m.setTxn(txnId);
        m.setBody(body);
        secureSender.send(m);
    }

    /**
     * Acknowledges and waits for the broker's confirmation; a timeout above 0 limits the wait
     * (ms).
     */
    private void sendSyncAck(boolean queued, long tn, int txnId, long timeout)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        if (!isConnected())
            throw new ENotConnected();
        ReplyJob job = new ReplyJob();
        // Registered before the mgram is sent, so a fast reply finds the job.
        int requestId = addRequest(job);
        sendAckMgram(queued, tn, txnId, requestId);
        try {
            if (timeout > 0)
                job.joinMillis(timeout);
            else
                job.join();
        } catch (ETimeout e) {
            // After a timeout the job is removed, so a late reply finds no job and is dropped.
            removeJob(requestId & 0xFFFFFFFFL);
            throw e;
        }
        // The reply code is a short at payload offset 0. Any nonzero code is reported as a network
        // failure with code 155.
        short code = ArrayUtil.readShort(job.getReplyMgram().getPayload(), 0);
        if (code != 0)
            throw new ENetworkFailure(155, SessionConfig.UNKNOWN_REQ_CODE + ": " + code);
    }

    /**
     * Acknowledges without waiting; there is nothing to acknowledge to without a connection.
     */
    void sendAsyncGuarAck(long tn, boolean queued, int txnId) {
        if (isConnected())
            sendAckMgram(queued, tn, txnId, 0);
    }

    void sendSyncGuarAck(long tn)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        // A timeout of -1 waits without limit.
        sendSyncAck(false, tn, 0, -1);
    }

    void acknowledgeGuar(long tn, boolean sync, int txnId, long timeout)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        if (sync)
            sendSyncAck(false, tn, txnId, timeout);
        else
            sendAsyncGuarAck(tn, false, txnId);
    }

    void acknowledgeQueued(long tn, boolean sync, int txnId, long timeout)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        if (sync)
            sendSyncAck(true, tn, txnId, timeout);
        else
            sendAsyncGuarAck(tn, true, txnId);
    }

    void acknowledgeQueuedInTxn(long tn, boolean sync, int txnId, long timeout)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        acknowledgeQueued(tn, sync, txnId, timeout);
    }

    /**
     * Every handler is done with the guaranteed envelope under the tracking number: acknowledge it.
     */
    void setBrokerMark(long brokerMark) {
        sendAsyncGuarAck(brokerMark, false, 0);
    }

    /**
     * The sorter's queue limiter raised or lowered the priority below which received envelopes
     * are too many; guaranteed queue sends are held to it.
     */
    void applyMinEnqueuePriority(int priority) {
        if (connectionInfo != null)
            connectionInfo.applyMinEnqueuePriority(priority);
    }

    //
    // received mgrams
    //

    /**
     * The broker's answer to a tracked mgram this connection sent (types 3, 14 and 20). An ack
     * completes the job under the tracking number; a nack of type 3 or 20 puts the message back
     * to be sent again, while a nack of type 14 means the queue refused the message for good
     * (queue not found). Type 20 also wakes the senders waiting on this channel.
     */
    public void processChannelMgram(IMgram m) {
        IAckHandle ack = m.getAckHandle();
        long tn = ack.getTrackingNum();
        if (!ack.isNack()) {
            secureSender.ack(tn, m);
            // An acked job ends with status 0.
            terminateJob(tn, 0);
        } else if (m.getType() == 14) {
            secureSender.removeNackedMsg(tn, m);
            // The refused queue message ends its job with status -15.
            terminateJob(tn, -15);
        } else {
            secureSender.nack(tn, m);
        }
        if (m.getType() == 20)
            secureSender.notifyBlockedSenders(m.getChannel());
    }

    /**
     * A reply (type 8) whose payload holds the reply code (short) and the request id (int) of
     * the job that waits for it.
     */
    public void processReplyMgram(IMgram m) {
        // Payload: the reply code (short) at 0, then the request id (int) at 2.
        int requestId = ArrayUtil.readInt(m.getPayload(), 2);
        // The job is removed even when it is not a ReplyJob.
        Job job = removeJob(requestId & 0xFFFFFFFFL);
        if (job instanceof ReplyJob)
            ((ReplyJob) job).deliverMgram(m);
    }

    /**
     * A request of the broker (type 19) goes to the handlers bound to its subject, which may
     * reply to it.
     */
    public void processRequestMgram(IMgram m) throws EMgramFormatError, InterruptedException {
        dispatchMgram(m);
    }

    /** A notification of the broker (type 19) goes to the handlers bound to its subject. */
    public void processNotificationMgram(IMgram m) throws EMgramFormatError, InterruptedException {
        dispatchMgram(m);
    }

    /** A status mgram of the broker (type 18) goes to the handlers bound to its subject. */
    public void processStatusMgram(IMgram m) throws EMgramFormatError, InterruptedException {
        dispatchMgram(m);
    }

    private void dispatchMgram(IMgram m) throws EMgramFormatError, InterruptedException {
        try {
            dispatcher.dispatchRemoteEnv(new Envelope(m, false, this, null));
        } catch (UTFDataFormatException e) {
            throw new EMgramFormatError(prAccessor.getString("STR002"));
        }
    }

    /**
     * A channel event (types 5 and 16) wakes the senders waiting on this channel.
     */
    public void channelEventReceived() {
        secureSender.notifyBlockedSenders(channel);
    }

    /**
     * The broker's flow control (type 6): type 10 holds back sending below priority 10 on the
     * channel, any other type releases it.
     */
    public void flowControlMgramReceived(IMgram m) {
        secureSender.toggleQueueSend(m.getFlowControlHandle().getFlowType(), m.getChannel());
    }

    /**
     * The broker's queue flow control (type 15) for a destination: a send blocks it, a request
     * begins its resumption (and is answered), a reply completes it.
     */
    public void queueFlowControlMgramReceived(IMgram m) throws EMgramFormatError {
        if (m.isRequest())
            secureSender.onResumeBegin(m);
        else if (m.isReply())
            secureSender.onResumeComplete(m);
        else
            secureSender.onBlock(m);
    }

    //
    // delivery, sessions and subscriptions
    //

    /**
     * Asks the broker to deliver to this connection's channel; it holds the messages for the
     * channel until then.
     */
    public void startDelivery()
        throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        deliveryRequest(".startDelivery");
    }

    /**
     * Asks the broker to hold the messages for this connection's channel.
     */
    public void stopDelivery()
        throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        deliveryRequest(".stopDelivery");
    }

    private void deliveryRequest(String op)
        throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        if (unusable)
            throw new EUnusableConnection();
        try {
            // A timeout of -1 is passed.
            internalSession.requestAdmin(new Message(getAdminPrefix() + op), -1);
        } catch (ENoSubscribersFound e) {
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
        }
    }

    void addSession(Session s) {
        sessions.addElement(s);
    }

    void removeSession(Session s) {
        sessions.removeElement(s);
    }

    public Session getDefaultSession() {
        return defaultSession;
    }

    public Session getInternalSession() {
        return internalSession;
    }

    /**
     * Adds a reference to the subscription for the subject, creating it on first use.
     */
    Subscription addSubscription(String subject) {
        synchronized (subscriptions) {
            Subscription sub = (Subscription) subscriptions.get(subject);
            if (sub == null) {
                sub = new Subscription(this, subject);
                subscriptions.put(subject, sub);
            } else {
                // Only an existing subscription gets another reference here.
                sub.incrementRefCount();
            }
            return sub;
        }
    }

    /**
     * Drops a reference; the subscription goes when none is left.
     */
    void removeSubscription(String subject) {
        synchronized (subscriptions) {
            Subscription sub = (Subscription) subscriptions.get(subject);
            // The entry goes once its count drops below 1; an unknown subject is ignored.
            if (sub != null && sub.decrementRefCount() < 1)
                subscriptions.remove(subject);
        }
    }

    Subscription getSubscription(String subject) {
        return (Subscription) subscriptions.get(subject);
    }

    /**
     * The subscriptions whose subjects the expression matches. While connected, those the broker
     * keeps for this connection (a durable subscription made under the same application id by an
     * earlier connection) are added to the local ones first.
     */
    public Subscription[] getSubscriptions(String subjectExp)
        throws EInvalidSubjectSyntax, ENetworkFailure,
            ESecurityPolicyViolation, EGeneralException {
        if (hierarchicallyConnected()) {
            try {
                Message reply =
                    internalSession.request(new Message(getAdminPrefix() + ".getSubscriptions"));
                synchronized (subscriptions) {
                    // Reply: a count (int), then that many subjects (UTF).
                    for (int n = reply.readInt(); n > 0; n--) {
                        String subject = reply.readUTF();
                        // Added only when absent. A local subscription keeps its own reference
                        // count.
                        if (!subscriptions.containsKey(subject))
                            subscriptions.put(subject, new Subscription(this, subject));
                    }
                }
            } catch (ENoSubscribersFound e) {
                throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
            } catch (EGeneralException e) {
                throw e;
            } catch (IOException e) {
                throw new ENetworkFailure(ERR_MGRAM_FORMAT, SessionConfig.CONNECT_LOW_LEVEL_ERR + ": " + e);
            }
        }
        int[] pattern = SubjectUtil.computeMatchVector(subjectExp, true);
        Vector found = new Vector();
        synchronized (subscriptions) {
            for (Enumeration e = subscriptions.elements(); e.hasMoreElements();) {
                Subscription sub = (Subscription) e.nextElement();
                // A subscription is found when its subject's match vector is a subset of the
                // expression's. Each vector is computed again on every call.
                if (SubjectUtil.isSubset(SubjectUtil.computeMatchVector(sub.getSubjectName(), true),
                                         pattern))
                    found.addElement(sub);
            }
        }
        Subscription[] result = new Subscription[found.size()];
        found.copyInto(result);
        return result;
    }

    public Object getSubscriptionLock() {
        return subscriptions;
    }

    public SubjectTree getSubjectTree() {
        return subjectTree;
    }

    //
    // security
    //

    protected void createQopCache() {
        qopCache = new ClientQopCache();
    }

    public ClientQopCache getQopCache() {
        return qopCache;
    }

    /**
     * The private security attributes for a subject: from the protection the broker announced
     * for it, or a query that lets the broker decide.
     */
    public byte getInternalQop(int[] currentProps, String peerName) {
        IQop qop = (qopCache == null) ? null : qopCache.find(currentProps, peerName);
        if (qop == null)
            return SecurityLogic.getQueryAttribs();
        return SecurityLogic.AttribsFromQuery((byte) qop.getProtection());
    }

    public ClientSecurityContext getSecurityContext() {
        return securityContext;
    }

    public boolean isSecure() {
        return securityContext != null && securityContext.isQopSecurityEnabled();
    }

    //
    // accessors
    //

    Credentials getCredentials() {
        // The principal must be a Credentials, or this throws ClassCastException.
        return (Credentials) principal;
    }

    public Principal getPrincipal() {
        return principal;
    }

    /**
     * The application id the broker knows this connection by once connected.
     */
    public String getApplicationId() {
        // Before connect, the id given at construction.
        return (securityContext != null) ? securityContext.getAppid() : appId;
    }

    public String getEffectiveUid() {
        if (securityContext != null)
            return securityContext.getUid();
        return (principal != null) ? principal.getName() : null;
    }

    /**
     * The prefix of this connection's admin subjects, $ISYS.admin.uid.appid.
     */
    public String getAdminPrefix() {
        return SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId());
    }

    public long getClientId() {
        return (securityContext != null) ? securityContext.getClientId() : 0;
    }

    public byte[] getClientAddr() {
        return clientAddr;
    }

    public String getClientAddrSubject() {
        return clientAddrSubject;
    }

    public int getChannel() {
        return channel;
    }

    public Sender getSender() {
        return secureSender;
    }

    ClientSender getClientSender() {
        return secureSender;
    }

    ClientListener getClientListener() {
        return listener;
    }

    ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    MessageSorter getMessageSorter() {
        return dispatcher;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Connected, and so is every connection this one runs through.
     */
    public boolean hierarchicallyConnected() {
        // Walks up the chain of parents.
        return connected && (parent == null || parent.hierarchicallyConnected());
    }

    public boolean isUnusable() {
        return unusable;
    }

    public byte getBrokerSessionVer() {
        return brokerSessionVer;
    }

    public String getBrokerURL() {
        return brokerURL;
    }

    public String getHost() {
        return host;
    }

    void setHostName(String hostName) {
        host = hostName;
    }

    public int getPort() {
        return port;
    }

    public String getPrefix() {
        return prefix;
    }

    //
    // settings
    //

    /**
     * Takes the settings of the broker connection that this one is tunneled through.
     */
    void copySettingsFrom(Connection c) {
        followRedirect = c.followRedirect;
        loadBalancing = c.loadBalancing;
        flowControlDisabled = c.flowControlDisabled;
        applet = c.applet;
        // Adds to this connection's properties and does not replace them; keys already present are
        // overwritten.
        properties.putAll(c.properties);
    }

    /**
     * Pings the broker when nothing has been received for the interval (in seconds); 0 or less
     * stops pinging.
     */
    public synchronized void setPingInterval(long interval) {
        pingInterval = interval;
        // Applied at once when connected; otherwise openTransport applies it after a successful
        // connect.
        if (isConnected())
            secureSender.setPingInterval(interval);
    }

    /**
     * The interval (ms) at which an idle sender flushes the flow control state of JMS sessions;
     * read when the connection connects.
     */
    public void setMonitorInterval(int interval) {
        monitorInterval = interval;
    }

    long getMonitorInterval() {
        return monitorInterval;
    }

    public void setApplet(Applet a) {
        applet = a;
    }

    public boolean isAppletConnection() {
        return applet != null;
    }

    public void setClientData(ClientData cd) {
        clientData = cd;
    }

    ClientData getClientData() {
        return clientData;
    }

    /**
     * With load balancing, the client hello carries the client preferences and the broker may
     * redirect the client.
     */
    boolean hasConnectConfig() {
        return loadBalancing;
    }

    public void setEnableLoadBalancing(boolean flag) {
        loadBalancing = flag;
    }

    public void setFollowRedirect(boolean flag) {
        followRedirect = flag;
    }

    public boolean getFollowRedirect() {
        return followRedirect;
    }

    void setRedirectBrokerURL(String url) {
        redirectBrokerURL = url;
    }

    public void setFlowControlDisabled(boolean flag) {
        flowControlDisabled = flag;
    }

    public boolean isFlowControlDisabled() {
        return flowControlDisabled;
    }

    /**
     * With connect exceptions disabled, connect reports a broker it cannot reach by its result
     * instead of ENetworkFailure.
     */
    public void setDisableConnectException(boolean flag) {
        disableConnectException = flag;
    }

    public void setProperties(Hashtable ht) {
        properties.putAll(ht);
    }

    public Properties getProperties() {
        return properties;
    }

    public void setSocketId(long socketId) {
        this.socketId = socketId;
    }
}
