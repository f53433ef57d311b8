package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ENonrepudiationFailed;
import progress.message.client.EPrivacyCompromised;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.Envelope;
import progress.message.zclient.SubjectUtil;

/**
 * A message without a body type whose accessors read and write routing, reply and body data
 * directly on the wrapped envelope, its label and its inner message. Envelope exceptions are
 * turned into JMSException only where a method declares it, and a missing reply tracking number
 * maps to -1.
 */
class EnvelopeMessage extends Message {
    /**
     * Body type codes are none, text, map and stream; both constructors here use 0.
     */
    static final int BODY_TYPE_NONE = 0;
    static final int BODY_TYPE_TEXT = 1;
    static final int BODY_TYPE_MAP = 2;
    static final int BODY_TYPE_STREAM = 3;
    
    EnvelopeMessage() {
        super((short) BODY_TYPE_NONE);
    }
    
    /**
     * Overwrites whatever body type the wrapped envelope carried, so it reads back as 0.
     */
    EnvelopeMessage(final Envelope envelope) {
        super(envelope);
        this.envelope.setBodyType((short) BODY_TYPE_NONE);
    }
    
    static String extractDestAddr(final byte[] buffer, final int offset) {
        return SubjectUtil.crackDestAddr(buffer, offset);
    }
    
    /**
     * Each privacy, nonrepudiation, integrity or general failure while reading the body is
     * rethrown as a JMSException that wraps it.
     */
    byte[] getMessageBody() throws JMSException {
        try {
            return this.envelope.getMessage().getBody();
        } catch (EPrivacyCompromised e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (ENonrepudiationFailed e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EIntegrityCompromised e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }
    
    byte[] getDestAddr() {
        return this.envelope.getDestAddr();
    }
    
    int getDestAddrFmt() {
        return this.envelope.getDestAddrFmt();
    }
    
    long getGuaranteedTracking() {
        return this.envelope.getGuarTracking();
    }
    
    byte getReplyPriority() {
        return this.envelope.getLabel().getReplyPriority();
    }
    
    byte[] getReplyToAddr() {
        return this.envelope.getReplyToAddr();
    }
    
    int getReplyToAddrFmt() {
        return this.envelope.getReplyToAddrFmt();
    }
    
    /**
     * Returns -1 when the envelope has no reply tracking number, so callers must read -1 as
     * meaning there is none.
     */
    int getReplyTracking() {
        try {
            return this.envelope.getReplyTracking();
        } catch (ENoTrackingNum en) {
            return -1;
        }
    }
    
    int getRouteLimit() {
        return this.envelope.getLabel().getRouteLimit();
    }
    
    boolean isReply() {
        return this.envelope.isReply();
    }
    
    boolean isRequest() {
        return this.envelope.isRequest();
    }
    
    void setMessageBody(final byte[] data) {
        this.envelope.getMessage().setBody(data);
    }
    
    void setDestAddr(final byte[] destAddr, final int routingKeyFormat) {
        this.envelope.setDestAddr(destAddr, routingKeyFormat);
    }
    
    /**
     * Marks this envelope as the reply to the other message's envelope, and fails with a
     * JMSException when that envelope is not a request.
     */
    void setReply(final Message message) throws JMSException {
        try {
            this.envelope.setReply(message.envelope);
        } catch (EEnvelopeIsNotRequest ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        }
    }
    
    /**
     * Reply priority and route limit are stored on the envelope label, not on the inner message.
     */
    void setReplyPriority(final byte replyPriority) {
        this.envelope.getLabel().setReplyPriority(replyPriority);
    }
    
    void setRouteLimit(final int routeLimit) {
        this.envelope.getLabel().setRouteLimit(routeLimit);
    }
}
