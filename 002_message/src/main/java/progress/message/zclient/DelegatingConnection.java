/*
 * Wraps an inner Connection, created in the constructor, that carries the broker link, while this
 * object keeps its own subscriptions, sessions, client address and dispatcher. Transport queries
 * and job bookkeeping are forwarded to the inner connection. Connecting, tunnelling, disconnecting
 * and ping changes go through a ConnectionManager built around it. A connect call comes first: it
 * creates or borrows the manager, derives the client address from the principal, and records this
 * object in the brethren vector at the inner connection's channel. Acknowledgement, QOP and
 * flow-control message operations throw RuntimeException, and subclasses supply the two send
 * methods.
 */
package progress.message.zclient;

import java.applet.Applet;
import java.util.Hashtable;
import java.util.Properties;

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
import progress.message.msg.IMgram;
import progress.message.util.AutoVec;

abstract
public class DelegatingConnection extends Connection {

    /**
     * Inner connection holding the broker link. It is set in the constructor and otherwise changed
     * only by setDelegate.
     */
    private Connection delegate = null;
    /**
     * Created lazily by the URL connect methods or borrowed from another DelegatingConnection by
     * the tunnel connect methods. It is null until then, so disconnect and setPingInterval depend
     * on an earlier connect.
     */
    private ConnectionManager delegateManager = null;
    /**
     * Copied into the manager only when this object creates it. Later changes, or a manager
     * borrowed from another connection, never see this value.
     */
    private long reconnectInterval = 30000L;
    private long reconnectTimeout = 0;
    /**
     * Re-registered with the manager, paired with the inner connection, on every connect call
     * while it is non-null.
     */
    private ConnectionListener delegateConnectionListener = null;

    public DelegatingConnection(String appId, Principal prin, MessageHandler h)
        throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId,
            EInvalidUserId {

        super(appId, prin, h);

        // Drop notifications for the inner connection reach a BrokerDropListener bound to this
        // wrapper. The inner connection gets the same application id and principal as this one,
        // but this handler instead of h, which goes to the base class.
        BrokerDropListener brokerDropListener = new BrokerDropListener(this);
        MessageHandler brokerDropHandler = new MessageHandler(brokerDropListener,
                                                              true,
                                                              true);

        // The inner connection exists from construction on, so the forwarding methods can be used
        // before any connect.
        delegate = new Connection(appId, prin, brokerDropHandler);
    }

    /**
     * Package-level accessors that read the private fields of another instance directly.
     */
    static
    ConnectionListener listenerOf(DelegatingConnection c) {
        return c.delegateConnectionListener;
    }

    static
    Connection delegateOf(DelegatingConnection c) {
        return c.delegate;
    }

    /**
     * Jobs are added, looked up, removed and terminated on the inner connection, so all job
     * methods here act on its jobs by tracking number.
     */
    public void addJob(long tn, Job job) {
        delegate.addJob(tn, job);
    }

    public int addRequest(Job job) {
        return delegate.addRequest(job);
    }

    /**
     * Calls the base class, so subscriptions stay with this wrapper rather than the inner
     * connection. The client address, client id, session and host name overrides below work the
     * same way.
     */
    Subscription getSubscription(String sAddr) {
        return super.getSubscription(sAddr);
    }

    /**
     * Builds the directed client address and its reply subject from the principal's name and the
     * inner connection's application id. With no principal, both fields keep their previous
     * values.
     */
    private void initAddresses() {

        Principal prin = getPrincipal();
        String authData = null;
        if (prin != null) {
            authData = prin.getName();
            clientAddr =
                DirectedAddressing.directedAddr(SessionConfig.stringToClientId(
                                                    authData,
                                                    getApplicationId()),
                                                0,
                                                null
                                                );
            clientAddrSubject =
                SessionConfig.getDirectedSubject(authData,
                                                 getApplicationId(),
                                                 DirectedAddressing.DIRECTED_ADDRESS_SVC_NAME,
                                                 authData,
                                                 "reply");
        }
    }

    /**
     * The argument must be a DelegatingConnection or the cast throws ClassCastException. Its inner
     * connection is tunnelled through this object's inner connection, and the local name hides the
     * field, which is reached as this.delegate.
     */
    protected void tunnelDelegate(Connection c) {
        Connection delegate = ((DelegatingConnection) c).getDelegate();
        this.delegate.tunnelDelegate(delegate);
    }

    /**
     * Only the inner connection is cleaned up; super.cleanUp() is not called.
     */
    public synchronized void cleanUp() {
        delegate.cleanUp();
    }

    public boolean connect(String brokerUrl)
        throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
            ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
            EBrokerVersionMismatch, EInauthenticClient,
            EInauthenticBroker, EAnonymousConnectionDisallowed,
            EConnectionLimitExceeded, ENetworkFailure, EPasswordExpired,
            ESecurityPolicyViolation, ESecurityGeneralException,
            EBrokerRedirected, EGeneralException {

        // The manager is built once around the inner connection and takes the reconnect settings
        // current at that moment. Later connect calls reuse it.
        if (delegateManager == null) {
            delegateManager = new ConnectionManager(getDelegate());
            delegateManager.setReconnectInterval(reconnectInterval);
            delegateManager.setReconnectTimeout(reconnectTimeout);
        }
        if (delegateConnectionListener != null) {
            delegateManager.setConnectionListener(delegateConnectionListener,
                    getDelegate());
        }

        // The addresses and the brethren slot are set only after requestConnect returns, so a
        // thrown exception leaves both untouched. The slot index is the inner connection's
        // channel; for example, channel 2 puts this object at position 2.
        delegateManager.requestConnect(brokerUrl);
        initAddresses();
        brethren.setElementAt(this, getChannel());

        // Failures surface as exceptions, so a normal return is always true.
        return true;
    }

    public void connect(Connection c)
        throws EAlreadyConnected, EAnonymousConnectionDisallowed,
            EConnectionLimitExceeded, EGeneralException, ENetworkFailure,
            ENoSubscribersFound, ESecurityPolicyViolation,
            EUserAlreadyConnected {

        // Borrows the manager of the given connection, which must be a DelegatingConnection that
        // has already connected. This object's own reconnect settings are not applied to that
        // manager.
        delegateManager = ((DelegatingConnection) c).getDelegateManager();
        if (delegateConnectionListener != null) {
            delegateManager.setConnectionListener(delegateConnectionListener,
                    getDelegate());
        }

        // The principal is copied from the given connection before the tunnel is requested and the
        // addresses are built.
        super.principal = c.getPrincipal();
        delegateManager.requestTunnel(delegate);
        initAddresses();
        // Shares the given connection's brethren vector rather than copying it, so connections
        // tunnelled over the same link register in one vector indexed by channel.
        brethren = c.brethren;
        brethren.setElementAt(this, getChannel());
    }
    public void connect(Connection c, long dropTimeout)
        throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
            ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
            EBrokerVersionMismatch, EInauthenticClient,
            EInauthenticBroker, EAnonymousConnectionDisallowed,
            EConnectionLimitExceeded, ENetworkFailure, EPasswordExpired,
            ESecurityPolicyViolation, ESecurityGeneralException,
            EGeneralException {

        // Same steps as the single-argument tunnel connect, except that dropTimeout is passed on
        // to requestTunnel.
        delegateManager = ((DelegatingConnection) c).getDelegateManager();
        if (delegateConnectionListener != null) {
            delegateManager.setConnectionListener(delegateConnectionListener,
                    getDelegate());
        }

        super.principal = c.getPrincipal();
        delegateManager.requestTunnel(delegate, dropTimeout);
        initAddresses();
        brethren = c.brethren;
        brethren.setElementAt(this, getChannel());
    }
    public void connect(
        String[] brokerUrls,
        boolean interleave,
        boolean randomize,
        int[] timeouts,
        ClientData cd)
        throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
            ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
            EBrokerVersionMismatch, EInauthenticClient,
            EInauthenticBroker, EAnonymousConnectionDisallowed,
            EConnectionLimitExceeded, ENetworkFailure,
            EPasswordExpired, ESecurityPolicyViolation,
            ESecurityGeneralException, EBrokerRedirected, EGeneralException {

        // Multi-URL form with the same lazy manager creation. The URL list, interleave and
        // randomize flags, timeouts and client data are handed to requestConnect together.
        if (delegateManager == null) {
            delegateManager = new ConnectionManager(getDelegate());
            delegateManager.setReconnectInterval(reconnectInterval);
            delegateManager.setReconnectTimeout(reconnectTimeout);
        }
        if (delegateConnectionListener != null) {
            delegateManager.setConnectionListener(delegateConnectionListener,
                    getDelegate());
        }

        delegateManager.requestConnect(brokerUrls,
                                       interleave,
                                       randomize,
                                       timeouts,
                                       cd);
        initAddresses();
        brethren.setElementAt(this, getChannel());
    }

    /**
     * This operation and every other one here that throws RuntimeException is not available
     * through a delegating connection.
     */
    protected void createQopCache() {
        throw new RuntimeException("DelegatingConnection.createQopCache(): unsupported");
    }

    /**
     * False both when there is no inner connection and when it is not connected.
     */
    public boolean delegateConnected() {
        return (delegate != null && delegate.isConnected());
    }

    public void disconnect(boolean finishDelivery)
        throws ENotConnected, ENetworkFailure, ESecurityPolicyViolation, EGeneralException {

        try {
            // Channel 0 marks the inner connection as the direct link, so the whole connection is
            // disconnected. Any other channel is a tunnel, and only that tunnel is closed.
            if (delegate != null && delegate.getChannel() == 0)
                delegateManager.requestDisconnect(finishDelivery);
            else
                delegateManager.requestTunnelClosed(delegate, finishDelivery);
        }
        finally {
            // The brethren slot is cleared even when the request throws, so DefaultDropHandler,
            // which skips null entries, no longer reaches this object.
            super.brethren.setElementAt(null, getChannel());
        }
    }

    protected void dispatchLocalEnvelope(Envelope e) {
        // Local envelopes go to this wrapper's own dispatcher, not to the inner connection's.
        super.dispatcher.dispatchLocalEnv(e);
    }

    public void flowControlMgramReceived(IMgram m) {
        throw new RuntimeException("DelegatingConnection.flowControlMgramReceived(): unsupported");
    }

    public long genPubTrackingNum() {
        return delegate.genPubTrackingNum();
    }

    public String getApplicationId() {
        return delegate.getApplicationId();
    }

    /**
     * Returns this object's field, which after a tunnel connect is the vector shared with the
     * connection passed in.
     */
    public AutoVec getBrethren() {
        return brethren;
    }

    public byte getBrokerSessionVer() {
        return delegate.getBrokerSessionVer();
    }

    public String getBrokerURL() {
        return delegate.getBrokerURL();
    }

    /**
     * The channel comes from the inner connection. Connect and disconnect use it as this object's
     * brethren index, and disconnect treats 0 as the direct link.
     */
    public int getChannel() {
        return delegate.getChannel();
    }

    public byte[] getClientAddr() {
        return super.getClientAddr();
    }

    public String getClientAddrSubject() {
        return super.getClientAddrSubject();
    }

    ClientData getClientData() {
        return delegate.getClientData();
    }

    public long getClientId() {
        return super.getClientId();
    }

    public Session getDefaultSession() {
        return super.getDefaultSession();
    }

    public Connection getDelegate() {
        return delegate;
    }

    public ConnectionListener getDelegateConnectionListener() {
        return delegateConnectionListener;
    }

    public ConnectionManager getDelegateManager() {
        return delegateManager;
    }

    public boolean getFollowRedirect() {
        return delegate.getFollowRedirect();
    }

    public String getHost() {
        return delegate.getHost();
    }

    public byte getInternalQop(int[] currentProps, String peerName) {
        throw new RuntimeException("DelegatingConnection.getInternalQop(): unsupported");
    }

    public Session getInternalSession() {
        return super.getInternalSession();
    }

    public Job getJob(long tn) {
        return delegate.getJob(tn);
    }

    public Certificate getPeerCertificate() {
        throw new RuntimeException("DelegatingConnection.getPeerCertificate(): unsupported");
    }

    public int getPort() {
        return delegate.getPort();
    }

    public String getPrefix() {
        return delegate.getPrefix();
    }

    public Properties getProperties() {
        return delegate.getProperties();
    }

    public ClientQopCache getQopCache() {
        throw new RuntimeException("DelegatingConnection.getQopCache(): unsupported");
    }

    /**
     * Returns the stored value, not one read back from the manager.
     */
    public long getReconnectInterval() {
        return reconnectInterval;
    }

    public long getReconnectTimeout() {
        return reconnectTimeout;
    }

    public Solicitation getSolicitation(Envelope env) {
        throw new RuntimeException("DelegatingConnection.getSolicitation(): unsupported");
    }

    public synchronized Solicitation[] getSolicitations()
        throws ENetworkFailure, ESecurityPolicyViolation,
            EGeneralException {
        throw new RuntimeException("DelegatingConnection.getSolicitations(): unsupported");
    }

    public Subscription[] getSubscriptions(String sAddr)
        throws EInvalidSubjectSyntax, ENetworkFailure,
            ESecurityPolicyViolation, EGeneralException {
        return super.getSubscriptions(sAddr);
    }

    public boolean isAppletConnection() {
        return delegate.isAppletConnection();
    }

    public boolean isFlowControlDisabled() {
        return delegate.isFlowControlDisabled();
    }

    boolean hasDelegateFlag() {
        return delegate.hasDelegateFlag();
    }

    public boolean isSecure() {
        return false;
    }

    public void queueFlowControlMgramReceived(IMgram m) {
        throw new RuntimeException("DelegatingConnection.queueFlowControlMgramReceived(): unsupported");
    }

    public Job removeJob(long tn) {
        return delegate.removeJob(tn);
    }

    Object getDelegateObject(long handle, Class expectedType) {
        return delegate.getDelegateObject(handle, expectedType);
    }

    void setHostName(String hostName) {
        super.setHostName(hostName);
    }

    protected void dispatchReply(Envelope triggeringEnv) throws ENoTrackingNum {
        // Keeps only the low 32 bits of the reply tracking value as a non-negative long; for
        // example, a value with all bits set becomes 4294967295. The job found under that number
        // must be a ReplyJob.
        ReplyJob replyJob = (ReplyJob) getJob(triggeringEnv.getReplyTracking() & 0xFFFFFFFFL);
        replyJob.deliverReply(triggeringEnv);
    }

    /**
     * The job must be a ReplyJob, or the cast throws ClassCastException.
     */
    protected void dispatchToJob(Job job, Envelope env) throws ENoTrackingNum {
        ((ReplyJob) job).deliverReply(env);
    }

    /**
     * Subclasses decide how envelopes leave; neither send form is forwarded to the inner
     * connection here.
     */
    public abstract void send(Envelope e)
        throws ENetworkFailure, EInterrupted, EFlowControlException;

    public abstract void send(Envelope e, long timeout)
        throws ENetworkFailure, ETimeout, EInterrupted, EFlowControlException;

    /**
     * Acknowledgements of every form throw here; none is forwarded to the inner connection.
     */
    void sendAck(long tn) {
        throw new RuntimeException("DelegatingConnection.sendAck(): unsupported");
    }

    void sendAck(long tn, boolean interleaved, int status) {
        throw new RuntimeException("DelegatingConnection.sendAck(): unsupported");
    }

    void sendAck(long tn, boolean interleaved, int status, long xid) {
        throw new RuntimeException("DelegatingConnection.sendAck(): unsupported");
    }

    void sendFlowControlMgram(int duration) {
        throw new RuntimeException("DelegatingConnection.sendFlowControlMgram(): unsupported");
    }

    void sendIntegrityFailure(long integrityFailureTN) {
        throw new RuntimeException("DelegatingConnection.sendIntegrityFailure(): unsupported");
    }

    void sendQAck(long tn, boolean stripped, int status, long timeout) {
        throw new RuntimeException("DelegatingConnection.sendQAck(): unsupported");
    }

    void sendSynchronousAck(long clientAck, boolean ack, int status)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        throw new RuntimeException("DelegatingConnection.sendSynchronousAck(): unsupported");
    }

    void sendSynchronousQAck(long tn, boolean stripped, int status)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        throw new RuntimeException("DelegatingConnection.sendSynchronousQAck(): unsupported");
    }

    void sendSynchronousQAck(long clientAck, boolean ack, int status, long timeout)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        throw new RuntimeException("DelegatingConnection.sendSynchronousQAck(): unsupported");
    }

    public void setApplet(java.applet.Applet a) {
        delegate.setApplet(a);
    }

    public void setClientData(ClientData cd) {
        delegate.setClientData(cd);
    }

    /**
     * Replaces only the field; a manager already created or borrowed is not updated here.
     */
    public void setDelegate(Connection delegate) {
        this.delegate = delegate;
    }

    /**
     * Takes effect on the next connect call, which registers it with the manager.
     */
    public void setDelegateConnectionListener(ConnectionListener cl) {
        delegateConnectionListener = cl;
    }

    public void setDisableConnectException(boolean flag) {
        throw new RuntimeException("DelegatingConnection.setDisableConnectException(): unsupported");
    }

    public void setEnableLoadBalancing(boolean flag) {
        delegate.setEnableLoadBalancing(flag);
    }

    public void setFlowControlDisabled(boolean flag) {
        // Only false is accepted and forwarded, and true always throws, so flow control cannot be
        // turned off on this class.
        if (flag == true) {
            throw new RuntimeException("setFlowControlDisabled: cannot disable");
        }
        delegate.setFlowControlDisabled(flag);
    }

    public void setFollowRedirect(boolean flag) {
        delegate.setFollowRedirect(flag);
    }

    public synchronized void setPingInterval(long msec) {
        // Routed through the manager, which is null until a connect call has set it.
        delegateManager.requestSetPingInterval(msec);
    }

    public void setProperties(Hashtable ht) {
        delegate.setProperties(ht);
    }

    public void setReconnectInterval(long t) {
        // Only reaches a manager that a later URL connect creates.
        reconnectInterval = t;
    }

    public void setReconnectTimeout(long t) {
        reconnectTimeout = t;
    }

    void setRedirectedHost(String host) {
        throw new RuntimeException("DelegatingConnection.setRedirectedHost(): unsupported");
    }

    public void setSocketId(long socketId) {
        throw new RuntimeException("DelegatingConnection.setSocketId(): unsupported");
    }

    public void startDelivery()
        throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, EGeneralException {

    }
    public void stopDelivery()
        throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, EGeneralException {

    }
    public void terminateJob(long tn, int reason) {
        delegate.terminateJob(tn, reason);
    }

    void setDropReason(int reason) {
        // DefaultDropHandler sets the drop reason on each brethren member, and for this class the
        // reason is stored on the inner connection.
        delegate.setDropReason(reason);
    }

}  // DelegatingConnection
