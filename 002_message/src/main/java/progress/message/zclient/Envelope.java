package progress.message.zclient;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Date;
import java.util.Hashtable;

import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EMessageNotSent;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotImplemented;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;

/**
 * Naming convention:
 *
 * METHOD THAT SETS THE MEMBER'S value TO VALUE:   setMember(val);
 * METHOD THAT RETURNS THE MEMBER'S value:         val = getMember();
 */
public final class Envelope implements Cloneable {
    private static final boolean traceLogging = false;
    private static final boolean verboseMode = false;
    private static final boolean enableChecks = false;
    private static final boolean strictMode = false;
    private IMessage message;                       // the jms message
    private byte securityAttribute;                 // set by syncSecurity()
    private byte privateAttribs;                    // copied from the request in setReply()
    boolean debugOutput = false;
    private Label label;                            // the jms 'envelope' container for the message
    private boolean registered;                     // true if registered with a sorter
    private MessageSorter ackSink;                  // the sorter I'm registered with
    private int handlerCount;                       // number of handlers ref'ing this message
    private int guarHandlerCount;                   // number of guaranteed handlers ref'ing message
    private boolean noMoreHandlers;                 // true when NO more handlers coming
    private boolean guarAckSent;                    // true if this message has been acknowledged
    private boolean memoryFreed;                    // true if adjustQueueCount() was called
    private boolean forwardAcknowledged;            // true if user acks to forward all ag msgs
    private boolean explicitAck;                    // true if an explicit ack was passed to handlerDone()
    private Envelope delegate;                      // message I'm a clone of
    public boolean m_subject_ok = true;

    private IMgram mgram = null;            // the mgram into which I serialize
    private boolean pendingFlag = false;
    private boolean labelProtected = false;         // if true label is shared
    private boolean asyncDelivery = false;          // if true Envelope is an AsyncDelivery
    private boolean userAcked = false;              // to handle user ack
    private int cachedLength = -1;                  // cache length of message

    /**
     * The message stays null until setMessage() is called; a fresh mgram is always created.
     */
    Envelope() {
        mgram = MgramFactory.getMgramFactory().createMgram(true);
    }

    /**
     * For internally generated messages.
     *
     * @param msg an internally generated message
     */
    public Envelope(IMessage msg) {
        message = msg;
        mgram = MgramFactory.getMgramFactory().createMgram(true);
        securityAttribute = 0;
    }

    /**
     * For internally generated messages that have a Label
     *
     * @param msg message
     * @param label Label object
     */
    public Envelope(IMessage msg, Label label) {
        message = msg;
        this.label = label;
        mgram = MgramFactory.getMgramFactory().createMgram(true);
        securityAttribute = 0;
    }

    /**
     * Normal ctr. Used to for incoming Enveloppes.
     *
     * @param mgram mgram we are passed
     * @param verifySecurity should we enforce security
     * @param conn connection we are being passed with
     * @param protection message protection
     *
     * @exception UTFDataFormatException
     * @exception ESecurityGeneralException
     */
    public Envelope (IMgram mgram, boolean verifySecurity, Connection conn,
                     IMessageProtection protection)
        throws UTFDataFormatException, ESecurityGeneralException {

        this.mgram = mgram;

        // getLabel() creates an empty label when none exists, so the fields below always have a
        // target.
        Label label = getLabel();

        // With verification on, a null connection is an assertion failure, and an unsecured mgram
        // is rejected whenever the connection has QOP security enabled.
        if (verifySecurity) {
            if (conn == null) {
                throw new EAssertFailure("conn == null");
            }
            if (conn.getSecurityContext().isQopSecurityEnabled()) {
                if (!this.mgram.isSecure()) {
                    throw new EIntegrityCompromised();
                }
            }
        }

        label.setRouteLimit(this.mgram.getRouteLimit());
        label.setPersistent(this.mgram.isJMSPersistent());

        // Only requests carry a reply priority; for other mgrams the label keeps its default.
        if (this.mgram.isRequest()) {
            label.setReplyPriority((byte) this.mgram.getReplyPriority());
        }

        // Without a TTE the label's expiration is left unset.
        if (this.mgram.isTTE()) {
            label.setExpiration(new Date(this.mgram.getTTE()));
        }
        label.setPriority(this.mgram.getPriority());

        // Create the message with subject and body
        Message msg = new Message();
        if (this.mgram.hasSubject()) {
            msg.setSubject(this.mgram.getSubject());
        }
        if (this.mgram.hasBody()) {
            msg.setBody(this.mgram.getRawBody());
        }

        message = msg;
    }

    /**
     * Called if we are the intended recipient of a Guaranteed Envelope
     *
     * @param conn the current connection
     * @param isSyncRcv used to determine the direction of the guaranteeable ACK
     * @param markOnly if true, no ACK is sent
     */
    void sendGuarAck(Connection conn, boolean isSyncRcv, boolean markOnly)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        // Clones forward to the root envelope so that at most one ack is sent per delivered
        // message.
        if (delegate != null) {
            // In case of clone a delegate exists
            delegate.sendGuarAck(conn, isSyncRcv, markOnly);
            return;
        }
        // we have to check that the sorter exists in order
        // to guarantieee against race between:
        // handlerDone/release and prepareForRedispatch
        if (!registered || conn.getMessageSorter() != ackSink) {
            return;     // swapped sorters
        }

        boolean sendIt;
        // The flag is tested and set under the lock so that only one caller wins; the network send
        // happens outside the lock.
        synchronized(this) {
            sendIt = mgram.isGuarenteed() && !guarAckSent;
            if (sendIt) {
                guarAckSent = true;
            }
        }

        // With markOnly true the flag is still set, so no later call sends an ack either.
        if (sendIt && !markOnly) {
            if (isSyncRcv) {
                conn.sendSyncGuarAck(mgram.getGuarenteedTrackingNum());
            } else {
                conn.sendAsyncGuarAck(mgram.getGuarenteedTrackingNum(), false, 0);
            }
        }
    }

    /**
     * counts another handler referencing this message while registered
     */
    synchronized void incrementHandlers(boolean guarenteed) {
        // Counts only change while registered. The guaranteed count needs both a guaranteed
        // handler and a guaranteed mgram, which is the same test handlerDone() uses to decrement.
        if (registered) {
            handlerCount++;
            if (guarenteed && mgram.isGuarenteed()) {
                guarHandlerCount++;
            }
        }
    }

    /**
     * shouldFreeMemory() is called when guaranteed handlers change from 1 to 0
     * and when noMoreHandlers is set.
     * if this is a guaranteed message, guarAckSent must be true as well
     *
     * @return true if memory should be freed
     */
    private boolean shouldFreeMemory() {
        // Callers hold the lock. memoryFreed makes this return true at most once. An explicit ack
        // removes the need for the guaranteed ack to have been sent first.
        boolean freeIt = (handlerCount == 0 && noMoreHandlers && !memoryFreed);
        if (!explicitAck) {
            freeIt = freeIt && (!mgram.isGuarenteed() || guarAckSent);
        }

        if (freeIt) {
            memoryFreed = true;
        }

        return freeIt;
    }

    /**
     * shouldSendGuarAck() is called when guaranteed handlers change from 1 to 0
     * and when noMoreHandlers is set.
     * if this is NOT a guaranteed message, false is automatically returned.
     *
     * @return true if guaranteed ack should be sent
     */
    private boolean shouldSendGuarAck() {
        // Callers hold the lock. guarAckSent makes this true at most once, and an explicit ack
        // suppresses it entirely.
        boolean sendAck = (!explicitAck && mgram.isGuarenteed() &&
                guarHandlerCount == 0 && noMoreHandlers &&
                !guarAckSent);
        if (sendAck) {
            guarAckSent = true;
        }

        return sendAck;
    }

    /**
     * The message must be a Message instance, otherwise the cast fails.
     */
    public void clearInternalBodyData() {
        mgram.setBody(null);
        ((Message)message).setBody(null);
    }

    /**
     * Detaching from the original means later acks and counts act on this envelope rather than on
     * the one it was cloned from.
     */
    void resetForResend() {
        mgram.clearID();
        mgram.clearAddresses();
        mgram.setRequestReplySend();
        delegate = null;
    }

    /**
     * After this, handlerDone(), release() and sendGuarAck() return without acting.
     */
    synchronized void prepareForRedispatch() {
        registered = false;
        delegate = null;
    }

    /**
     * Message and label stay shared with this envelope; only the mgram is shallow-copied. A clone
     * of a clone keeps the existing delegate, so delegate always points at the root.
     */
    public Object clone() {
        Object ret = null;
        try {
            ret = super.clone();
            Envelope newEnv = (Envelope)ret;
            newEnv.mgram = (IMgram)(newEnv.mgram.shallowClone());

            if (newEnv.delegate == null) {
                newEnv.delegate = this;
            }
        } catch (CloneNotSupportedException e) {
            throw new EAssertFailure(e.toString(), e);
        }

        return ret;
    }


    /**
     * Copies message and label, but the mgram only shallowly. The copied cachedLength is kept as
     * is.
     */
    public Object deepClone() {
        Object ret = null;
        try {
            ret = super.clone();
            Envelope newEnv = (Envelope)ret;
            newEnv.message = (IMessage)(((Message)message).clone());
            if (label != null) {
                newEnv.label = (Label)label.clone();
            }

            if (newEnv.delegate == null) {
                newEnv.delegate = this;
            }

            newEnv.mgram = (IMgram)(mgram.shallowClone());
            newEnv.labelProtected = false;
        } catch (CloneNotSupportedException e) {
            throw new EAssertFailure(e.toString(), e);
        }

        return ret;
    }

    /**
     * true once setAcknowledgeAndForward() has been called
     */
    public boolean forwardAcknowledged() {
        return forwardAcknowledged;
    }

    /**
     * Sideband data is created on demand so getters never see it missing.
     */
    public short getBodyType() {
        mgram.createSidebandDataIfNeeded();
        return mgram.getSidebandData().getBodyType();
    }

    public long getBrokerID() {
        mgram.createSidebandDataIfNeeded();
        return mgram.getSidebandData().getBrokerID();
    }

    public long getConnectionAndLocalID() {
        mgram.createSidebandDataIfNeeded();
        return mgram.getSidebandData().getConnectionAndLocalID();
    }

    public String getCorrelationID() {
        mgram.createSidebandDataIfNeeded();
        return mgram.getSidebandData().getCorrelationID();
    }

    public byte[] getDestAddr() {
        return mgram.getDestinationAddress();
    }
    public int getDestAddrFmt() {
        return mgram.getDestinationAddressFormat();
    }

    public String getExtendedType() {
        mgram.createSidebandDataIfNeeded();
        return (String)
            (mgram.getSidebandData().getProperties().get("JMS_SonicMQ_ExtendedType"));
    }

    public long getGuarTracking() {
        return mgram.getGuarenteedTrackingNum();
    }

    public long getId() throws EGeneralException, EMessageNotSent {
        throw new ENotImplemented("getId()");
    }

    /**
     * A shared label is copied before being handed out, so the caller's changes do not reach the
     * envelope it came from.
     */
    public Label getLabel() {
        copyLabelIfProtected();

        if (label == null) {
            label = new Label();
            labelProtected = false;
        }
        return label;
    }

    public Message getMessage() {
        return (Message) message;
    }

    /**
     * Each field is in hex, and the timestamp is upper-cased; for example broker 255, id 16 and
     * timestamp 171 give "ff:10:AB". Negative values print as unsigned. Unlike the other getters,
     * this does not create sideband data.
     */
    public String getMessageID() {
        // ID: brokerID:connectionAndLocalID:timestamp(UnsignedLong)
        String dots = ":";
        StringBuffer text = new StringBuffer();
        text.append(Long.toHexString(mgram.getSidebandData().getBrokerID()));
        text.append(dots);
        text.append(Long.toHexString(
                mgram.getSidebandData().getConnectionAndLocalID()));
        text.append(dots);
        text.append(Long.toHexString(
                mgram.getSidebandData().getTimestamp()).toUpperCase());
        return text.toString();
    }

    public IMgram getMgram() {
        return mgram;
    }

    /**
     * returns the corresponding original message id when a message is cloned
     * and not the id of this message
     */
    public String getOriginalMessageID() {
        // Follows the delegate chain to the root.
        if (delegate == null) {
            return getMessageID();
        } else {
            return delegate.getOriginalMessageID();
        }
    }

    public Hashtable getProperties() {
        mgram.createSidebandDataIfNeeded();
        return mgram.getSidebandData().getProperties();
    }

    public String getReplyTo() {
        mgram.createSidebandDataIfNeeded();
        return mgram.getSidebandData().getReplyTo();
    }

    public byte[] getReplyToAddr() {
        return mgram.getReplyToAddress();
    }

    public int getReplyToAddrFmt() {
        return mgram.getReplyToAddressFormat();
    }

    public String getReplyToAddrString() {
        return mgram.getReplyToAddressString();
    }

    public int getReplyTracking() throws ENoTrackingNum {
        return mgram.getReplyTracking();
    }

    public String getRouting() {
        mgram.createSidebandDataIfNeeded();
        return mgram.getSidebandData().getRouting();
    }

    public long getTimestamp() {
        mgram.createSidebandDataIfNeeded();
        return mgram.getSidebandData().getTimestamp();
    }

    public String getType() {
        mgram.createSidebandDataIfNeeded();
        return mgram.getSidebandData().getType();
    }

    /**
     * Treated as an implicit, not explicit, ack.
     */
    public void handlerDone(boolean guarenteed) {
        handlerDone(guarenteed, false);
    }

    /**
     * gets called by receivers as each handler completes
     *
     * @param guarenteed true if handler was for a guaranteed deliver receiver
     * @param isEAck if sending an explicit ack
     */
    public void handlerDone(boolean guarenteed, boolean isEAck) {

        // Clones forward to the root so all counts live on one object.
        if (delegate != null) {
            // In case of clone a delegate exists
            delegate.handlerDone(guarenteed, isEAck);
            return;
        }

        if (!registered) {
            return;     // swaped sorters or clone
        }

        boolean sendAck, freeMem;

        synchronized (this) {
            if (isEAck) {
                // Obviously an explicit Acknowledge
                explicitAck = true;
            }
            // adjust handlers
            handlerCount--;

            if (handlerCount < 0 && SessionConfig.IN_BROKER) {
                SessionConfig.logln("Negative Handler Count: len= " + length());
            }

            sendAck = false;
            // Mirrors the condition in incrementHandlers().
            if (guarenteed && mgram.isGuarenteed()) {
                guarHandlerCount--;

                if (guarHandlerCount < 0 && SessionConfig.IN_BROKER) {
                    SessionConfig.logln("Negative guarHandler Count: len= " + length());
                }
                sendAck = shouldSendGuarAck();
            }

            freeMem = shouldFreeMemory();

        } // end synchronized

        // Sorter calls are made outside the lock, using decisions taken inside it.
        if (sendAck) {
            ackSink.setBrokerMark(mgram.getGuarenteedTrackingNum());
        }

        if (freeMem) {
            // length() is cached, so the size released here matches the size first computed.
            ackSink.adjustQueueCount(length(), getLabel().getPriority());
        }
        if (debugOutput) {
            if (sendAck || freeMem) {
                System.out.println("handlerDone " + length() +
                        " m_handlerCount " + handlerCount +
                        " sendAck= " + sendAck +
                        " m_guarHandlerCount " + guarHandlerCount +
                        " freemem= " + freeMem +
                        " m_explicitAck= " + explicitAck);
            }
        }
    }

    boolean isGuarAckSent() {
        if (delegate != null) {
            return delegate.isGuarAckSent();
        }
        return guarAckSent;
    }

    public boolean isAsyncDelivery() {
        return asyncDelivery;
    }

    public boolean isDiscardable() {
        return mgram.isDiscardable();
    }

    boolean isGuaranteed() {
        return mgram.isGuarenteed();
    }

    public boolean isQueueMessage() {
        if ((mgram.getType() == 12) ||
                (mgram.getType() == 11)) {
            return true;
        }
        return false;
    }

    public boolean isReply() {
        return mgram.isReply();
    }

    public boolean isRequest() {
        return mgram.isRequest();
    }

    public boolean isSuccessor() {
        return mgram.isSuccessor();
    }

    public boolean isUserAcked() {
        if (delegate != null) {
            return delegate.isUserAcked();
        }
        return userAcked;
    }

    /**
     * Computed once and then cached; later changes to the message or label are not reflected. For
     * a 100-byte message without a label the result is 100 + 4 + 1 = 105.
     */
    public int length()  {
        if (cachedLength == -1) {

            int ret = 0;

            if (message == null) {
                ret += 0;
            } else {
                ret += message.length();
            }

            if (label == null) {
                ret += 0;
            } else {
                ret += Label.length();
            }

            ret += 4;

            ret += 1;

            cachedLength = ret;
        }

        return cachedLength;
    }

    /**
     * Once set, an ack or release can fire immediately if all handlers have already finished.
     */
    void release() {

        if (delegate != null) {
            // In case of clone a delegate exists
            delegate.release();
            return;
        }
        if (!registered) {
            return;     // swaped sorters
        }

        boolean sendAck, freeMem;

        synchronized (this) {
            noMoreHandlers = true;
            sendAck = shouldSendGuarAck();
            freeMem = shouldFreeMemory();
        }

        if (sendAck) {
            ackSink.setBrokerMark(mgram.getGuarenteedTrackingNum());
        }
        if (freeMem) {
            ackSink.adjustQueueCount(length(), getLabel().getPriority());
        }
        if (debugOutput) {
            if (sendAck || freeMem) {
                System.out.println("noMoreHandlers " + length() +
                        " m_handlerCount " + handlerCount +
                        " m_guarHandlerCount " + guarHandlerCount +
                        " sendAck= " + sendAck +
                        " freemem= " + freeMem);
            }
        }
    }

    public void protectSideband() {
        mgram.protectSideband();
    }

    /**
     * The flag is set before super.clone(), so both copies see the label as shared and whichever
     * calls getLabel() first makes its own copy.
     */
    public Object protectedClone() {
        labelProtected = true;

        Object ret = null;
        try {
            ret = super.clone();
            Envelope newEnv = (Envelope)ret;

            newEnv.message = (IMessage)((Message)message).protectedClone();

            if (newEnv.delegate == null) {
                newEnv.delegate = this;
            }

            newEnv.mgram = (IMgram)mgram.protectedClone();
        } catch (CloneNotSupportedException e) {
            throw new EAssertFailure(e.toString(), e);
        }

        return ret;
    }

    /**
     * Types 12 and 11 become type 2; every other type is left unchanged.
     */
    public void ptpToPubsub() {
        if ((mgram.getType() == 12) ||
                (mgram.getType() == 11)) {
            mgram.setType((byte) 2);
        }
    }

    public void removeTxn()  {
        mgram.removeTxn();
    }

    public void setAcknowledgeAndForward() {
        forwardAcknowledged = true;
    }

    public void setAsyncDelivery(boolean asyncDelivery) {
        this.asyncDelivery = asyncDelivery;
    }

    public void setBodyType(short val) {
        mgram.createSidebandDataIfNeeded();
        mgram.getSidebandData().setBodyType(val);
    }

    public void setCorrelationID(String val) {
        mgram.createSidebandDataIfNeeded();
        mgram.getSidebandData().setCorrelationID(val);
    }

    public void setDestAddr(byte[] destAddr, int routingKeyFormat) {
        mgram.setDestinationAddress(destAddr);
        mgram.setDestinationAddressFormat(routingKeyFormat);
    }

    public void setDiscardable(boolean discardable) {
        mgram.setDiscardable(discardable);
    }

    public void setExtendedType(String val) {
        mgram.createSidebandDataIfNeeded();
        mgram.getSidebandData().getProperties().put(
            "JMS_SonicMQ_ExtendedType", val);
    }

    void setGuarTrackingNum(long val) {
        mgram.setGuarenteed(val);
    }

    public void setLabel(Label lbl) {
        // A label passed in here is owned by this envelope, not shared.
        labelProtected = false;
        this.label = lbl;
    }

    public void setMessage(IMessage message) {
        this.message = message;
    }

    public void setMessageID(long brokerID, long connectionAndLocalID,
            String timestamp) {

        mgram.createSidebandDataIfNeeded();
        mgram.getSidebandData().setBrokerAndConnection(brokerID, connectionAndLocalID, timestamp);
    }

    public void setNonSecure() throws IOException {
        mgram.setMgramNonSecure();
        securityAttribute = 0;
    }

    public void setProperties(Hashtable val) {
        mgram.createSidebandDataIfNeeded();
        mgram.getSidebandData().setProperties(val);
    }

    // returns true if type was changed
    public boolean setPtp(byte type) {
        // Any other type leaves the mgram untouched.
        if (type != 12 &&
                type != 13 &&
                type != 11) {
            return false;
        }
        mgram.setType(type);
        return true;
    }

    public void setReply(Envelope envlp) throws EEnvelopeIsNotRequest {
        // The request's reply address becomes this subject, and its private attributes are later
        // used by syncSecurity() for replies.
        if (!envlp.isRequest()) {
            throw new EEnvelopeIsNotRequest();
        }
        mgram.setReply(envlp.getMgram());
        ((Message) message).setSubject(envlp.getReplyToAddrString());
        privateAttribs = envlp.privateAttribs;
        getLabel().setPriority(envlp.getLabel().getReplyPriority());
    }

    public void setReplyTo(String val) {
        mgram.createSidebandDataIfNeeded();
        mgram.getSidebandData().setReplyTo(val);
    }

    public void setReplyToAddrString(String val) {
        mgram.createSidebandDataIfNeeded();
        mgram.setReplyToString(val);
    }

    /**
     * setRequest - converts non-request to request
     */
    public void setRequest(int replytrack, byte[] replyTo, String JMSreplyTo) {
        mgram.setRequest(replytrack, replyTo, JMSreplyTo);
    }

    public void setRouting(String val) {
        mgram.createSidebandDataIfNeeded();
        mgram.getSidebandData().setRouting(val);
    }

    public void setSuccessor(boolean successor) {
        mgram.setSuccessor(successor);
    }

    public void setTimestamp(long val) {
        mgram.createSidebandDataIfNeeded();
        mgram.getSidebandData().setTimestamp(val);
    }

    void retain(MessageSorter sorter) {
        registered = true;
        this.ackSink = sorter;
    }

    void setTxnId(int txnId) {
        mgram.setTxn(txnId);
    }

    public void setType(String val) {
        mgram.createSidebandDataIfNeeded();
        mgram.getSidebandData().setType(val);
    }

    public void setUserAcked() {
        // The user ack is recorded on the root so isUserAcked() agrees across all clones.
        if (delegate != null) {
            delegate.setUserAcked();
            return;
        }
        userAcked = true;
    }

    public void syncAll(Connection conn, IMessageProtection protection) throws IOException {
        // Order matters: syncEnvelopeData() sets the destination address and subject that
        // syncSecurity() reads, and mgram.sync() runs last, after every field is set.
        syncEnvelopeData();
        syncConnection(conn);
        syncSecurity(conn, protection);
        mgram.sync();
    }

    public void syncConnection(Connection connection) {
        mgram.setChannel(connection.getChannel());
    }

    public void syncEnvelopeData() {
        // A destination is derived from the subject only when none is set and a subject exists.
        if (mgram.getDestinationAddress() == null) {
            if (message.isSubjectSet()) {
                // The routing address is written as a byte array built from the match vector
                int[] vector = SubjectUtil.computeMatchVector(message.getSubject());
                mgram.setDestinationAddress(SubjectUtil.IntToByte(vector));
                mgram.setDestinationAddressFormat(3);
            }
        }
        // A missing label clears TTE and persistence; priority and reply priority then fall back
        // to 0 and route limit to 7.
        if (label != null && label.getExpiration() != null) {
            mgram.setTTE(label.getExpiration().getTime());
        } else {
            mgram.removeTTE();
        }
        if (label != null && label.isPersistent()) {
            mgram.setJMSPersistent(true);
        } else {
            mgram.setJMSPersistent(false);
        }
        //
        // Copy priority and route limit from the Label
        //
        if (label == null) {
            mgram.setPriority((byte)0);
            mgram.setRouteLimit(7);
        } else {
            mgram.setPriority(label.getPriority());
            mgram.setRouteLimit(label.getRouteLimit());
        }
        if (mgram.isRequest()) {
            mgram.setReplyPriority(label == null ? 0 : label.getReplyPriority());
        }
        mgram.setSubject(message.getSubject());

        // The body is copied last, after all header fields.
        mgram.setBody(message.getRawBody(),message.getRawBodyLength());
    }

    public void syncSecurity(Connection conn, IMessageProtection protection) throws IOException {
        ClientSecurityContext context = conn.getSecurityContext();

        // When QOP is disabled, setNonSecure() resets the attribute to 0.
        if (context.isQopSecurityEnabled()) {
            mgram.setMgramSecure(protection);
            if (mgram.isReply()) {
                // Replies derive their attribute from the private attributes copied from the
                // request in setReply().
                securityAttribute = SecurityLogic.AttribsFromPrivate (
                        SecurityLogic.RESPONSE,
                        privateAttribs);
                mgram.setSecurityAttribute(securityAttribute);
            } else {
                int[] vector;
                // A missing destination is built from the subject as format 3; an existing one is
                // decoded back into a match vector.
                if (mgram.getDestinationAddress() == null) {
                    vector = SubjectUtil.computeMatchVector(message.getSubject());
                    byte[] destAddr = SubjectUtil.IntToByte(vector);
                    mgram.setDestinationAddress(destAddr);
                    mgram.setDestinationAddressFormat(3);
                } else {
                    vector = SubjectUtil.convertVarFmtToMatchVector(mgram.getDestinationAddress(), 0);
                }
                boolean isMsgPerPrivacy = false;
                try {
                    Boolean isPrivacy = (Boolean)mgram.getSidebandData().getProperties().get("JMS_SonicMQ_perMessageEncryption");
                    if (isPrivacy != null) {
                        isMsgPerPrivacy = isPrivacy.booleanValue();
                    }
                }
                catch (Exception ex) {
                    isMsgPerPrivacy = false;
                }
                if (isMsgPerPrivacy) {
                    securityAttribute = SecurityLogic.AttribsFromPublic(
                            SecurityLogic.INITIATOR,
                            (byte) SecurityLogic.PRIVACY);
                }
                else {
                    securityAttribute = conn.getInternalQop
                            (vector, message.getSubject());
                }
                mgram.setSecurityAttribute(securityAttribute);
            }
        } else {
            setNonSecure();
        }
    }

    /**
     * Copy-on-write: the first access after protectedClone() gives this envelope its own label.
     */
    private void copyLabelIfProtected() {
        if (labelProtected && label != null) {
            label = (Label)label.clone();
            labelProtected = false;
        }
    }

    public void unprotectSuccessor() {
        mgram.unprotectSuccessor();
    }
}
