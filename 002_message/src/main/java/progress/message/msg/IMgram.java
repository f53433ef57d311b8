/*
 * Declares the operations on an mgram, grouped as header routing and flags, request and reply,
 * addresses, payload content, typed views of the raw body, security, and copying and writing. In
 * the v24 parts, header and payload setters drop the cached bytes, which are rebuilt when next
 * needed.
 */
package progress.message.msg;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.SidebandData;

/**
 * An mgram as the client library sees it: the unit read from and written to the broker socket.
 * MgramFactory creates them.
 */
public interface IMgram {

    // Type, routing and flags

    byte getType();

    void setType(byte t);

    byte getSessionVersion();

    int getChannel();

    void setChannel(int n);

    byte getPriority();

    void setPriority(byte p);

    int getRouteLimit();

    void setRouteLimit(int rLimit);

    boolean isTTE();

    long getTTE();

    /**
     * MgramHeader sets the TTE flag along with the time, which grows the header from 13 to 21
     * bytes.
     */
    void setTTE(long tte);

    void removeTTE();

    boolean isGuarenteed();

    long getGuarenteedTrackingNum();

    void setGuarenteed(long GTNum);

    void setTxn(int tcn);

    void removeTxn();

    boolean isDiscardable();

    void setDiscardable(boolean flag);

    boolean isJMSPersistent();

    void setJMSPersistent(boolean flag);

    boolean isSuccessor();

    void setSuccessor(boolean f);

    void unprotectSuccessor();

    void clearID();

    // Request and reply

    boolean isRequest();

    boolean isReply();

    void setRequest(long trackingNum, byte[] replyTo, String replyToString);

    void setReply(IMgram m);

    void setRequestReplySend();

    /**
     * MgramHeader keeps only the two low bits of rr (0 send, 2 request, 3 reply), so 6 is stored
     * as 2.
     */
    void setRequestReplyType(int rr);

    int getReplyPriority();

    void setReplyPriority(int priority);

    int getReplyTracking() throws ENoTrackingNum;

    // Addresses

    byte[] getDestinationAddress();

    /**
     * The payload writes a non-null destination with a short length prefix and sets content flag
     * DEST for it.
     */
    void setDestinationAddress(byte[] d);

    int getDestinationAddressFormat();

    void setDestinationAddressFormat(int f);

    byte[] getReplyToAddress();

    int getReplyToAddressFormat();

    String getReplyToAddressString();

    void setReplyToString(String replyToAddress);

    void clearAddresses();

    // Content

    boolean hasSubject();

    String getSubject();

    void setSubject(String subject);

    boolean hasBody();

    byte[] getRawBody();

    void setBody(byte[] bytes);

    /**
     * A 100-byte array with length 10 writes 10 bytes, and getRawBody then returns a new 10-byte
     * copy; a null array makes the length 0.
     */
    void setBody(byte[] message, int length);

    /** The whole payload: the fields the mgram carries followed by the raw body. */
    byte[] getPayload();

    int getMessageLength();

    SidebandData getSidebandData();

    void createSidebandDataIfNeeded();

    void protectSideband();

    // Payload views by type

    IAckHandle getAckHandle();

    /**
     * MgramPayload gives null for these views; only the payload class of the matching type
     * answers.
     */
    IErrorHandle getErrorHandle();

    IFlowControlHandle getFlowControlHandle();

    /**
     * The routing bit is the first raw body byte; the destination is UTF from offset 1, or null
     * when the body has one byte or fewer.
     */
    IQueueFlowControlHandle getQueueFlowControlHandle();

    // Security

    boolean isSecure();

    void setMgramSecure(IMessageProtection mp);

    void setMgramNonSecure();

    void setSecurityAttribute(byte attribute);

    // Copies, length and output

    Object shallowClone() throws CloneNotSupportedException;

    Object protectedClone() throws CloneNotSupportedException;

    void sync();

    int length();

    byte[] toByteArray();

    void writeMgramToStream(OutputStream out) throws IOException;

    void writeMgramToNetworkStream(OutputStream out, ClientSecurityContext securityContext, ISecureOutputStream secureOut, IMessageProtection mp) throws IOException;
}
