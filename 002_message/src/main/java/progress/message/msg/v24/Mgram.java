package progress.message.msg.v24;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IAckHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.util.ArrayUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.MacInfoLinkedList;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SidebandData;

/**
 * Mgram is the message data structure. It contains the MgramHeader (Header),
 * MgramBody (Body), and MgramPayload.
 * <p>
 * getXXX methods usually map to the default fields
 * <p>
 * Cloning: three types of cloning/copying of mgrams: <br>
 * <br>
 * full clone - this one copies header, body, and payload <br>
 * shallow clone - copies header, body, and payload shallow copy <br>
 * protected clone - returns a shallow clone, and protects future changes <br>
 */
public final class Mgram implements Cloneable, IMgram {

    /** Number of header bytes covered by the header MAC. */
    static final int MAC_HEADER_LENGTH = 8;

    static final int REQUEST_REPLY_SEND = 0;
    static final int REQUEST = 2;
    static final int REPLY = 3;

    static final int SECURITY_NONE = 0;

    static final int SECURITY_DIGEST = 1;

    static final int SECURITY_ENCRYPTION = 2;

    static final int SECURITY_MAC_HEADER = 3;

    static final int TYPE_NONE = 0;

    static final int TYPE_ONE = 1;

    static final int TYPE_TWO = 2;

    static final int TYPE_THREE = 3;

    static final int TYPE_SIXTEEN = 16;

    // Instance Variable(s)
    // --------------------
    private int status = 0;

    /** a listener passed to the header to communicate status changes */
    private IMgramStatusListener statusListener = null;

    /** The Header data structure */
    private MgramHeader header = null;

    /** The body data structure */
    private MgramBody body = null;

    /** The Payload data structure */
    private MgramPayload payload = null;

    // To support copy-on-set variants of methods, remember whether the
    // header is shared by another Mgram object (implies a protected clone)
    // and only if it is, copy it when a method is called that will change it.
    // The same is done for the body.
    private boolean headerShared = false;
    private boolean bodyShared = false;

    /**
     * Constructs an mgram.
     * 
     * @param blankMgram -
     *            pass in TRUE to create a blank header, body, and payload.
     *            Pass in False to leave Header, Body, and Payload all marked
     *            as NULL.
     * 
     */
    Mgram(boolean blankMgram) {
        statusListener = null;

        // Body and payload receive this mgram so they refer back to their owner. With false,
        // header, body and payload stay null until they are read from a stream.
        if (blankMgram) {
            // setup header and body if this is a blank mgram
            header = new MgramHeader();
            body = new PlainMgramBody(this);
            payload = new DefaultPayload(this);
        }
        // Only the blank-mgram constructor sets this status. The byte-array constructor leaves it
        // at 0.
        setStatus(3);
    }

    /**
     * Creates a Mgram and initializes its header, body, and message from the
     * data passed in the byte array.
     */
    Mgram(byte[] byteMgram) throws IOException, EMgramVersionMismatch, EMgramFormatError {
        // Reads without any security objects, so a secure mgram in the bytes hits the null
        // securityContext in initSecureBody.
        statusListener = null;
        initMgramFromStream(new ByteArrayInputStream(byteMgram));
    }

    /**
     * Computes the MAC of the payload with the given key.
     */
    private byte[] computeDigest(byte[] key, IMessageProtection mp) throws ESecurityGeneralException {

        MacInfoLinkedList sb = getMacInfoList();

        // Calls on mp are serialized with other code locking the same object. The hash array is
        // sized by mp.getHashSize(), and the key's full length is used.
        synchronized (mp) {
            byte[] hash = new byte[mp.getHashSize()];
            mp.mac(key, 0, key.length, sb, hash, 0, hash.length);
            return hash;
        }
    }

    /**
     * clearAddresses() - Clears the addresses of this mgram.
     */
    public void clearAddresses() {
        // The header is unshared first so clearing addresses does not reach mgrams that share it.
        // The payload is cleared without any copy.
        copyHeaderIfShared();
        header.clearAddresses();
        payload.clearAddresses();
    }

    /**
     * Clears the id from the payload.
     */
    public void clearID() {
        payload.clearID();
    }

    /**
     * Method to clone a Message. This is a deep copy of the values of this
     * mgram. The header, body and payload are cloned as well because
     * <b>super.clone()</b> only copies the references.
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies only references. Body and payload are cloned with m so they refer to
        // the new owner.
        Mgram m = (Mgram) super.clone();
        m.header = (MgramHeader) this.header.clone();
        m.body = this.body.clone(m);
        m.payload = this.payload.clone(m);
        // The clone owns fresh copies, so no copy-on-set is needed even if this mgram was itself a
        // protected clone.
        m.headerShared = false;
        m.bodyShared = false;
        return m;
    }

    /**
     * Gets the valid MacInfoLinkedList for this mgram.
     */
    private MacInfoLinkedList getMacInfoList() {
        return payload.getMacInfoList();
    }

    /**
     * Create a Mgram from the stream.
     */
    public static Mgram createMgram(InputStream in, byte[] digestKey, ISecureInputStream secureIn, IMessageProtection mp, ClientSecurityContext securityContext) throws IOException, EMgramVersionMismatch,
            EMgramFormatError {

        // Mgram with header, body, and payload null, but mgram not blank
        Mgram m = new Mgram(false);
        // The mgram must start with no parts because initMgramFromStream builds the header, body
        // and payload from the stream.
        m.initMgramFromStream(in, digestKey, secureIn, mp, securityContext);
        return m;
    }

    /**
     * Create the SidebandData if necessary.
     */
    public void createSidebandDataIfNeeded() {
        payload.createSidebandDataIfNeeded();
    }

    /**
     * Decrypts the key of the secure body if needed and reads the payload,
     * through the decrypting stream when the payload is encrypted.
     */
    private void initSecureBody(InputStream in, byte[] digestKey, ISecureInputStream secureIn, IMessageProtection mp, ClientSecurityContext securityContext) throws ESecurityGeneralException, IOException,
            EMgramFormatError {

        securityContext.getSessionKey();

        byte secAtt = body.getSecurityAttribute();

        // In the user-key modes the key in the body is decrypted in place with the session key.
        // verifySecurity later uses body.getKey() as the decrypted key, so this must run before
        // verification.
        if (SecurityLogic.isMKeyDigest(secAtt) || SecurityLogic.isMKeyMacHeader(secAtt)) {
            // user-key

            // Do decryption...
            mp.decryptWithSessionKey(body.getKey(), 0, body.getKeyLength());

            // Encryption is checked only inside the user-key branch. Session-key encryption is
            // handled by the branch below.
            if (SecurityLogic.isMKeyEncryption(secAtt)) {

                // must copy it over because the original byte[] may change
                // while the security InputStream is using it...
                byte[] encKey = new byte[body.getKeyLength()];
                System.arraycopy(body.getKey(), 0, // original copy
                        encKey, 0, // new copy
                        body.getKeyLength());
                secureIn.setKey(encKey);

                // The encrypted stream holds the message plus its pad bytes, matching the padded
                // size set by adjustPadding on the write side.
                secureIn.bytesExpected(body.getMessageLength() + body.getMessagePad());
                payload.read(secureIn.getInputStream());
            } else {
                payload.read(in);

            }

        } else if (SecurityLogic.isSKeyEncryption(secAtt)) {
            // session key with encryption
            secureIn.useDefaultKey();
            // Here the stream's default key is used instead of a key taken from the body.
            secureIn.bytesExpected(body.getMessageLength() + body.getMessagePad());
            payload.read(secureIn.getInputStream());

        } else {
            payload.read(in);
        }
    }

    /**
     * getAckHandle returns the ack data of the payload
     */
    public IAckHandle getAckHandle() {
        return payload.getAckHandle();
    }

    /**
     * getChannel gets the channel
     */
    public int getChannel() {
        return header.getChannel();
    }

    /**
     * getDestinationAddress() Returns the destination address
     */
    public byte[] getDestinationAddress() {
        return payload.getDestinationAddress();
    }

    /**
     * getDestinationAddressFormat() Returns the destination address format
     */
    public int getDestinationAddressFormat() {
        return header.getDestinationAddressFormat();
    }

    /**
     * getErrorHandle returns the error data of the payload
     */
    public IErrorHandle getErrorHandle() {
        return payload.getErrorHandle();
    }

    /**
     * Returns the flow control data of the payload.
     */
    public IFlowControlHandle getFlowControlHandle() {
        return payload.getFlowControlHandle();
    }

    /**
     * getGuarenteedTrackingNum() returns the guarenteed tracking number
     */
    public long getGuarenteedTrackingNum() {
        return payload.getGuarenteedTrackingNum();
    }

    /**
     * getID returns the mgram id...gets it from the payload...
     */
    public byte[] getID() {
        return payload.getID();
    }

    /**
     * getMessageLength() - Returns the length of the message body
     */
    public int getMessageLength() {
        return body.getMessageLength();
    }

    /**
     * gets the number of padding bytes in the body
     */
    public int getMessagePad() {
        return body.getMessagePad();
    }

    /**
     * getPayload() - Returns the message, or null without a payload
     */
    public byte[] getPayload() {
        if (payload != null) {
            return payload.getBytes();
        } else {
            return null;
        }
    }

    public int getPayloadLength() {
        // -1 means there is no payload, which keeps it apart from an empty payload of length 0.
        if (payload == null) {
            return -1;
        } else {
            return payload.length();
        }

    }

    /**
     * getPriority() - Returns the priority of the message
     */
    public byte getPriority() {
        return header.getPriority();
    }

    public IQueueFlowControlHandle getQueueFlowControlHandle() {
        return payload.getQueueFlowControlHandle();
    }

    /**
     * getRawBody() - Returns the raw body of the payload
     */
    public byte[] getRawBody() {
        return payload.getRawBody();
    }

    public int getReplyPriority() {
        return payload.getReplyPriority();
    }

    /**
     * Returns the reply to address.
     */
    public byte[] getReplyToAddress() {
        return payload.getReplyToAddress();
    }

    /**
     * Returns the format of the reply to address.
     */
    public int getReplyToAddressFormat() {
        return payload.getReplyToAddressFormat();
    }

    /**
     * getReplyToAddressString() - Returns the reply to address as a string
     */
    public String getReplyToAddressString() {
        return payload.getReplyToAddressString();
    }

    public int getReplyToAddressTracking() throws ENoTrackingNum {
        // Unlike getReplyTracking, no tracking flag is checked here. The last four bytes of the
        // reply to address are read whatever they hold, and an address under four bytes long
        // throws an index error.
        byte[] address = payload.getReplyToAddress();
        return ArrayUtil.readInt(address, address.length - 4);
    }

    public int getReplyTracking() throws ENoTrackingNum {
        int tracking = 0;
        // the tracking number is the last four bytes of the destination address
        if (header.isTracked() && payload.hasTrackingNumber()) {
            // The tracking number is read only when both the header flag and the payload agree
            // that it is present. A destination shorter than four bytes makes readInt index out of
            // bounds.
            byte[] dest = getDestinationAddress();
            tracking = ArrayUtil.readInt(dest, dest.length - 4);
        } else {
            throw new ENoTrackingNum();
        }

        return tracking;
    }

    /**
     * getRequestReplyFieldType() - Gets the type of request reply field
     */
    public int getRequestReplyFieldType() {
        return header.getRequestReplyFieldType();
    }

    /**
     * getRouteLimit() - Returns the routing limit.
     */
    public int getRouteLimit() {
        return header.getRouteLimit();
    }

    public byte getSecurity() {
        return body.getSecurityAttribute();
    }

    /**
     * getSessionVersion returns the session version number
     */
    public byte getSessionVersion() {
        return header.getSessionVersion();
    }

    public SidebandData getSidebandData() {
        return payload.getSidebandData();
    }

    /**
     * getSourceAddressFormat() Returns the source address format
     */
    public int getSourceAddressFormat() {
        return header.getSourceAddressFormat();
    }

    /**
     * gets the status of this mgram within the client library.
     * 
     * @return int containing the status of this mgram.
     */
    public int getStatus() {
        return status;
    }

    public String getSubject() {
        return payload.getSubject();
    }

    /**
     * getTTE() - Returns the Time to Expire
     */
    public long getTTE() {
        return header.getTTE();
    }

    /**
     * getType() - Returns the type of the message type
     */
    public byte getType() {
        return header.getType();
    }

    /**
     * getVersion() - Returns the version of the message type
     */
    public byte getVersion() {
        return header.getVersion();
    }

    /**
     * hasBody() - Return boolean value as to the existence of the Body.
     */
    public boolean hasBody() {
        return payload.hasBody();

    }

    /**
     * hasID returns true if there is an ID associated with the mgram
     */
    public boolean hasID() {
        return header.hasID();
    }

    /**
     * hasSubject returns true if there is a subject associated with the
     * mgram
     */
    public boolean hasSubject() {
        return payload.hasSubject();

    }

    /**
     * hasTxn() - Is the transaction flag set
     */
    public boolean hasTxn() {
        return header.hasTxn();
    }

    /**
     * Initialize the <code>Mgram</code> from an <code>InputStream</code>.
     * 
     * @param in
     *            the <code>InputStream</code> to read from.
     * @exception IOException
     *                if any I/O error occurs.
     * @throws EMgramFormatError
     *             if there is a format error
     */
    public void initMgramFromStream(InputStream in) throws IOException, EMgramVersionMismatch, EMgramFormatError {
        // All security objects are passed as null. The secure path calls
        // securityContext.getSessionKey() unconditionally, so secure mgrams need the five-argument
        // form.
        initMgramFromStream(in, null, null, null, null);
    }

    /**
     * Initialize the <code>Mgram</code> from an <code>InputStream</code>.
     * 
     * @param in
     *            the <code>InputStream</code> to read from.
     * @exception IOException
     *                if any I/O error occurs.
     * @throws EMgramFormatError
     *             if there is a format error
     */
    public void initMgramFromStream(InputStream in, byte[] digestKey, ISecureInputStream secureIn, IMessageProtection mp, ClientSecurityContext securityContext) throws IOException, EMgramVersionMismatch,
            EMgramFormatError {

        // The header is read first because its type and its secure flag decide which payload class
        // and which body class read the rest of the stream.
        header = new MgramHeader(in, statusListener, this);
        // A bulk ack (type 4) is complete after its header. The body and payload keep their
        // previous values, which are null for an mgram made by createMgram.
        if (header.getType() == 4) {
            return; // bulk ack already read
        }

        // specialized MgramPayload for the type

        switch (header.getType()) {

            // Types 3 and 14 fall through, so types 3, 14 and 20 all get an AckPayload.
            case 3:

            case 14:
            case 20:
                payload = new AckPayload(this);
                break;
            case 4:
                return; // bulk ack already read
            case -1:
                payload = new ErrorPayload(this);
                break;
            case 18:

                // deliberate fall through

            case 19:
                payload = new SidebandPayload(this);
                break;
            case 6:
                payload = new FlowControlPayload(this);
                break;
            default:
                payload = new DefaultPayload(this);
                break;
        }

        // security
        if (header.isSecure())
        {
            // Secure Mgram

            body = new SecureMgramBody(this, mp);
            // The secure body must be read before the payload because it carries the security
            // attribute, key, message length and pad needed to read the payload.
            body.read(in);

            // initialize the body and if necessary the encrypted body with
            // digest/enc access...
            initSecureBody(in, digestKey, secureIn, mp, securityContext);

            // Verification comes last because the digest modes check a MAC over the payload, which
            // only exists once it has been read.
            verifySecurity(mp, securityContext);

        } else {
            // Plain Mgram
            body = new PlainMgramBody(this);
            // The plain path reads the body then the payload, in the same order writeMgram writes
            // them.
            body.read(in);

            // read the payload message from the stream...
            payload.read(in);
        }
    }

    /**
     * isDiscardable() - Returns the discardable flag value
     */
    public boolean isDiscardable() {
        return header.isDiscardable();
    }

    /**
     * isGuarenteed() - Returns if the guarenteed flag is set
     */
    public boolean isGuarenteed() {
        return header.isGuarenteed();
    }

    /**
     * Returns true if this is a message to be persisted.
     */
    public boolean isJMSPersistent() {
        return header.isJMSPersistent();
    }

    /**
     * isReply() - Returns true if the Mgram's RequestReply = REPLY
     */
    public boolean isReply() {
        return header.isReply();
    }

    /**
     * isRequest() - Returns true if the Mgram's RequestReply = REQUEST
     */
    public boolean isRequest() {
        return header.isRequest();
    }

    /**
     * isSecure() - Returns true if the message is secure
     */
    public boolean isSecure() {
        return header.isSecure();
    }

    /**
     * isSuccessor() - true if it is a successor
     */
    public boolean isSuccessor() {
        return header.isSuccessor();
    }

    /**
     * isTTE() returns true if the time to expire is not 0
     */
    public boolean isTTE() {
        // A TTE of 0 means no expiry.
        return (header.getTTE() == 0) ? false : true;
    }

    /**
     * length() returns the full length of the mgram
     */
    public int length() {
        // Header, body and payload must all be present. After reading a bulk ack the body and
        // payload may still be null.
        return header.length() + body.length() + payload.length();
    }

    /**
     * Make sure this mgram's sideband data is protected against modification by
     * the clone or the parent
     */
    public void protectSideband() {
        payload.protectSideband();
    }

    /**
     * protectedClone() returns a clone that shares the header and body with
     * this mgram. The clone copies its header and body before it changes
     * them.
     */
    public Object protectedClone() throws CloneNotSupportedException {

        // super.clone copies the header and body references, so the clone shares them. Marking
        // only the clone as shared makes its setters copy before they change anything.
        Mgram m = (Mgram) super.clone();

        // to support copy-on-set variants of methods
        m.headerShared = true;
        m.bodyShared = true;

        // The payload is not shared by reference; the payload decides what its protected clone
        // copies.
        m.payload = this.payload.protectedClone(m);
        return m;
    }

    /**
     * Sets the number of pad bytes of the body to the padding that the
     * message protection adds to the payload.
     */
    private void adjustPadding(IMessageProtection mp) {
        int len = payload.length(); // original length BEFORE padding
        // Example: a 13-byte payload for which getOutputSize returns 16 gives a pad of 3. The pad
        // is stored in the body so the reader knows the encrypted length.
        int totLength = mp.getOutputSize(len); // compute the total
        // length after
        // padding!

        // set number pad bytes
        body.setMessagePad(totLength - len);
    }

    /**
     * removeTTE() - Clears the TTE flag in the header.
     */
    public void removeTTE() {
        copyHeaderIfShared();
        header.setTTEFlag(false);
    }

    /**
     * removeTxn() - Removes the Txn flag.
     */
    public void removeTxn() {
        copyHeaderIfShared();
        header.setTxnFlag(false);
    }

    /**
     * setBody() - sets the body message to a byte[].
     */
    public void setBody(byte[] bytes) {
        if (bytes != null) {
            setBody(bytes, bytes.length);
        } else {
            // A null body is passed on with length 0.
            setBody(bytes, 0);
        }
    }

    public void setBody(byte[] message, int length) {
        payload.setBody(message, length); // set message to be sent and length

    }

    public void setChannel(int n) {
        copyHeaderIfShared();
        header.setChannel(n);
    }

    /**
     * setDestinationAddress() - Sets the destination address
     */
    public void setDestinationAddress(byte[] d) {
        payload.setDestinationAddress(d);

    }

    /**
     * setDestinationAddressFormat() - Sets the destination address format...
     */
    public void setDestinationAddressFormat(int f) {
        copyHeaderIfShared();
        header.setDestinationAddressFormat(f);
    }

    public void setDiscardable(boolean flag) {
        copyHeaderIfShared();
        header.setDiscardable(flag);
    }

    /**
     * Replaces the body; the new body is not shared.
     */
    void replaceBody(MgramBody newBody) {

        // The new body belongs only to this mgram, so copy-on-set is turned off for it. setHeader
        // does the same for the header.
        this.body = newBody;
        this.bodyShared = false;
    }

    /**
     * setGuarenteed() - Sets the guarenteed tracking number
     */
    public void setGuarenteed(long GTNum) {
        copyHeaderIfShared();
        // The header flag and the payload value are set together, so isGuarenteed and the tracking
        // number stay consistent. setID and setTxn follow the same pairing.
        header.setGuarenteedFlag(true);
        payload.setGuarenteedTrackingNum(GTNum);
    }

    /**
     * Sets the ID.
     */
    public void setID(byte[] id) {
        copyHeaderIfShared();
        header.setIDFlag(); // set the ID bit in the header.
        payload.setID(id);
    }

    /**
     * Sets the JMS persistent flag for this message.
     */
    public void setJMSPersistent(boolean flag) {
        copyHeaderIfShared();
        header.setJMSPersistent(flag);
    }

    /**
     * Turns off the secure flag and converts the body to a plain body.
     */
    public void setMgramNonSecure() {
        // Both parts are unshared first so the flag change and the body conversion do not reach
        // other mgrams that share them.
        copyHeaderIfShared();
        copyBodyIfShared();

        header.setSecure(false); // turn off secure flag

        body = body.toPlainBody();
    }

    /**
     * Turns on the secure flag and converts the body to a secure body using
     * the message protection object.
     */
    public void setMgramSecure(IMessageProtection mp) {
        copyHeaderIfShared();
        copyBodyIfShared();

        header.setSecure(true);

        body = body.toSecureBody(mp);
    }

    /**
     * Returns the body, whose content flags tell the payload which fields it reads.
     */
    MgramBody getBody() {
        return body;
    }

    void setPayload(MgramPayload payload) {
        this.payload = payload;
    }

    /**
     * setPostV22() - sets the post version 2.2 flag in the header
     */
    public void setPostV22() {
        header.setPostV22();
    }

    /**
     * setPriority() - Sets the priority byte
     */
    public void setPriority(byte p) {
        copyHeaderIfShared();
        header.setPriority(p);

    }

    /**
     * Marks this mgram as a reply to mgram m, addressed to its reply to
     * address.
     */
    public void setReply(IMgram m)
    {
        // The destination is copied from m's reply to address, which setRequest ended with the
        // tracking number. That is why getReplyTracking can read the number back from the last
        // four bytes of the destination.
        copyHeaderIfShared();
        header.setRequestReplyType(REPLY);

        // Copy the ReplyTOAddress of the passed in mgram.
        payload.setDestinationAddress(m.getReplyToAddress());

        // copy the ReplyToAddressFormat of the passed in mgram
        header.setDestinationAddressFormat(m.getReplyToAddressFormat());

    }

    public void setReplyPriority(int priority) {
        payload.setReplyPriority(priority);
    }

    /**
     * sets the type of the Reply to address
     */
    public void setReplyToAddressFormat(int format) {
        payload.setReplyToAddressFormat(format);
    }

    /**
     * setReplyToString() - Sets the reply to string
     */
    public void setReplyToString(String replyToAddress) {
        payload.setReplyToString(replyToAddress);
    }

    /**
     * setRequest() - Sets the type to request mgram
     */
    public void setRequest(long trackingNum, byte[] replyTo, String replyToString) {
        copyHeaderIfShared();
        // copies the reply to address and appends the tracking number to it

        byte[] data = new byte[replyTo.length + 4];
        System.arraycopy(replyTo, 0, // src
                data, 0, // dest
                replyTo.length);

        // replyTo is the 30-byte directed address (DirectedAddressing.directedAddr); offset 10 is
        // its op level, set here to the reply op code.
        ArrayUtil.writeInt(data, 10, SessionConfig.REPLY_SCODE);
        // The tracking number goes into the four bytes after the copied address, truncated to int,
        // so 0x1_0000_0005 is stored as 5. Throws NullPointerException if replyTo is null.
        ArrayUtil.writeInt(data, replyTo.length, (int) trackingNum);
        // The two bytes data[0] and data[1] are incremented as one big-endian 16-bit value. Byte
        // arithmetic wraps from -1 to 0, and that zero triggers the carry below: 0x01 0xFF becomes
        // 0x02 0x00.
        data[1] += 1;

        // carry the increment over into the first byte
        if (data[1] == 0) {
            ++data[0];
        }

        // send it to the payload
        payload.setReplyTo(data, replyToString);
        header.setRequestReplyType(REQUEST);
    }

    /**
     * setRequestReplySend() - Sets the type to send mgram
     */
    public void setRequestReplySend() {
        copyHeaderIfShared();
        header.setRequestReplyType(REQUEST_REPLY_SEND);
    }

    /**
     * setRequestReplyType() - Sets the type of the request/reply field
     */
    public void setRequestReplyType(int rr) {
        copyHeaderIfShared();
        header.setRequestReplyType(rr);
    }

    /**
     * setRouteLimit() - sets the routing limit.
     */
    public void setRouteLimit(int rLimit) {
        copyHeaderIfShared();
        header.setRouteLimit(rLimit);
    }

    /**
     * sets the security attribute byte
     */
    public void setSecurityAttribute(byte attribute) {
        body.setSecurityAttribute(attribute);
    }

    /**
     * setSidebandData() - Sets the sideband attributes of the mgram
     */
    public void setSidebandData(SidebandData sb) {
        payload.setSidebandData(sb);
    }

    void setHeader(MgramHeader header) {
        this.header = header;
        this.headerShared = false;
    }

    /**
     * sets the status of a Mgram.
     * 
     * @param s
     *            int containing the status of the mgram.
     */
    public void setStatus(int s) {
        status = s;
    }

    /**
     * setSubject() - sets the subject
     */
    public void setSubject(String subject) {
        payload.setSubject(subject);
    }

    /**
     * setSuccessor sets the successor field. true if it is a successor
     */
    public void setSuccessor(boolean f) {
        copyHeaderIfShared();
        header.setSuccessor(f);
    }

    /**
     * Sets the time to expire field in the header.
     * 
     * @param tte
     *            the time to expire
     */
    public void setTTE(long tte) {
        copyHeaderIfShared();
        header.setTTE(tte);
    }

    /**
     * Sets the transaction flag in the header and the transaction number in
     * the payload.
     */
    public void setTxn(int tcn) {
        copyHeaderIfShared();
        header.setTxnFlag(true);
        payload.setTxn(tcn);
    }

    /**
     * setType() - Sets the mgram type
     */
    public void setType(byte t) {
        copyHeaderIfShared();
        header.setType(t);
    }

    /**
     * setHeaderSecurityAttribute() - Sets the security attribute byte in the
     * header
     */
    void setHeaderSecurityAttribute(byte attribute) {
        copyHeaderIfShared();
        header.setSecurityAttribute(attribute);
    }

    /**
     * shallowClone() returns a clone with shallow copies of the header, body
     * and payload. The header and body are not marked as shared.
     */
    public Object shallowClone() throws CloneNotSupportedException {
        // super.clone copies the headerShared and bodyShared flags from this mgram, so the clone
        // keeps the same copy-on-set state.
        Mgram m = (Mgram) super.clone();
        m.header = this.header.shallowClone();
        m.body = this.body.shallowClone(m);
        m.payload = this.payload.shallowClone(m);
        return m;
    }

    /**
     * syncs all fields of the header, body and payload.
     */
    public void sync() {
        // Header and body are unshared before syncing so that syncing cannot change parts shared
        // with another mgram.
        copyHeaderIfShared(); // if the header is shared, it is cloned
        copyBodyIfShared();
        header.sync();
        body.sync();
        payload.sync();
    }

    /**
     * Creates a byte array from this mgram.
     */
    public byte[] toByteArray() {
        byte[] toRet = null;
        // Parts are joined in the same header, body, payload order as writeMgram. No padding, MAC
        // or encryption is applied; the bytes are as currently held.
        byte[] hdr = header.toByteArray();
        byte[] bdy = body.toByteArray();
        byte[] pl = payload.getBytes();
        int hlen = hdr.length;
        int blen = bdy.length;
        int plen = pl.length;
        toRet = new byte[hlen + blen + plen];

        System.arraycopy(hdr, 0, toRet, 0, hlen);
        System.arraycopy(bdy, 0, toRet, hlen, blen);
        System.arraycopy(pl, 0, toRet, hlen + blen, plen);

        return toRet;
    }

    /**
     * Copies the body out if it is shared.
     */
    private void copyBodyIfShared() {
        // Same copy-on-set rule as for the header. The copy is given this mgram as its owner.
        if (bodyShared) {
            try {
                body = body.clone(this);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            bodyShared = false;
        }
    }

    /**
     * This is a helper method that copies the header out if necessary
     */
    private void copyHeaderIfShared() {
        // Only the first setter after a protected clone copies. Clearing the flag stops later
        // setters from copying again.
        if (headerShared) {
            try {
                header = (MgramHeader) header.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            headerShared = false;
        }
    }

    /**
     * Method to call if you do not want to protect the successor fields.
     */
    public void unprotectSuccessor() {
        // Copy the header over if it is shared so the successor fields can be
        // set without changing other mgrams that cloned the original mgram
        copyHeaderIfShared();
    }

    /**
     * Verifies the MAC of the payload or of the header, depending on the
     * security attribute of the body.
     */
    private void verifySecurity(IMessageProtection mp, ClientSecurityContext securityContext) throws ESecurityGeneralException, EIntegrityCompromised {
        MacInfoLinkedList macInfoList = null;

        // If the attribute matches none of the three MAC modes below, no MAC is checked and the
        // method returns normally.
        byte secAtt = body.getSecurityAttribute();

        // The payload's MAC list is built only for the two digest modes. The header mode checks a
        // MAC over the first MAC_HEADER_LENGTH (8) bytes of the raw header instead.
        if (SecurityLogic.isSKeyDigest(secAtt) || SecurityLogic.isMKeyDigest(secAtt)) {
            macInfoList = getMacInfoList();
        }

        if (SecurityLogic.isSKeyDigest(secAtt)) {

            // session key digest
            byte[] digestKey = securityContext.getDigestKey();
            if (!mp.verifyMac(digestKey, 0, digestKey.length, macInfoList, body.getMac(), 0, body.getMacLength())) {
                throw new EIntegrityCompromised();
            }

        } else if (SecurityLogic.isMKeyDigest(secAtt)) {

            // user key (decrypted)
            if (!mp.verifyMac(body.getKey(), 0, // decrypted
                    // key,
                    // offset
                    body.getKeyLength(), // decrypted key, length
                    macInfoList, body.getMac(), 0, // hash, offset
                    body.getMacLength()) // hash length
            ) {
                throw new EIntegrityCompromised();
            }
        } else if (SecurityLogic.isMKeyMacHeader(secAtt)) {

            // user key (decrypted)
            if (!mp.verifyMac(body.getKey(), 0, // decrypted
                    // key,
                    // offset
                    body.getKeyLength(), // decrypted key, length
                    header.getRawHeader(), 0, // header, offset
                    MAC_HEADER_LENGTH, // len of header to mac
                    body.getMac(), 0, // hash, offset
                    body.getMacLength()) // hash length
            ) {
                throw new EIntegrityCompromised();
            }
        }
    }

    /**
     * Write the MGram to output streams
     */
    public void writeMgramToNetworkStream(OutputStream out, ClientSecurityContext securityContext, ISecureOutputStream secureOut, IMessageProtection mp) throws IOException {
        writeMgram(out, securityContext, secureOut, mp, true);
    }

    public void writeMgramToStream(OutputStream out) throws IOException {
        // The security objects are null. The secure path calls mp.getOutputSize in adjustPadding
        // unconditionally, so secure mgrams must be written with writeMgramToNetworkStream.
        writeMgram(out, null, null, null, false);
    }

    private void writeMgram(OutputStream out, ClientSecurityContext securityContext, ISecureOutputStream secureOut, IMessageProtection mp, boolean isWriteToNetworkStream) throws IOException {
        // The flag tells the header whether it is being written to the network stream. A bulk ack
        // ends after its header, mirroring the read side.
        header.write(out, isWriteToNetworkStream);

        if (header.getType() == 4) {

            return; // bulk ack already sent
        }

        // security

        if (header.isSecure())
        {
            // secure case

            if (SecurityLogic.isSKeyDigest(body.getSecurityAttribute())) {
                // session key digest: the body carries the MAC of the payload

                byte[] key = securityContext.getSessionKey();
                byte[] copy = new byte[key.length];
                System.arraycopy(key, 0, copy, 0, copy.length);
                // In session-key digest mode the MAC is computed over the payload with the
                // context's digest key and stored in the body, so it must be set before the body
                // is written.
                byte[] digest = computeDigest(securityContext.getDigestKey(), mp);
                body.setMac(digest);
            }

            // the pad length must be set before the body is written
            adjustPadding(mp);
            body.writeSecure(out, mp);

            // Only session-key encryption goes through the encrypting stream. Every other secure
            // mode writes the payload directly to out.
            if (SecurityLogic.isSKeyEncryption(body.getSecurityAttribute())) {
                secureOut.useDefaultKey();

                OutputStream encOut = secureOut.getOutputStream();

                // --- feeds the payload to the encrypting stream
                payload.write(encOut);

                // Flushing makes bytes buffered by the encrypting stream reach the underlying
                // stream before the method returns.
                encOut.flush();
            } else {
                payload.write(out);
            }
        } else {
            // Not secure case
            body.writePlain(out);
            // --- feeds the payload to the stream
            payload.write(out);
        }

    }

}
