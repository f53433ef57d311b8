/*
 * Sends JMS messages to a queue: either one queue fixed when the sender is built, or a queue
 * passed on each call when none was fixed. The constructor caches the broker ID and provider kind
 * from the connection. For a fixed queue it also opens that queue on the broker with a synchronous
 * request. It then registers with the session, and close() deregisters it. Every public send
 * overload ends in internalSend, which works on a clone or copy of the caller's message, stamps
 * and marshals it, wraps the publish in ChannelAdmin calls for channeled messages, chooses
 * synchronous or asynchronous publish, maps transport exceptions to JMS ones and copies the final
 * headers back. A static helper publishes a bare tracking message on any given session.
 */
package progress.message.jimpl;

import java.io.IOException;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETransactionFailure;
import progress.message.client.prAccessor;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.MultipartMessage;
import progress.message.util.jclient.MessageUtil;
import progress.message.zclient.EFlowControlException;
import progress.message.zclient.Envelope;
import progress.message.zclient.SessionConfig;

public class QueueSender extends MessageProducer implements javax.jms.QueueSender {

    javax.jms.Queue queue = null;
    /**
     * Starts true, but the constructor sets it to match whether a queue was supplied. It is then
     * read only by the async choice in internalSend, so only a fixed-queue sender sends
     * NON_PERSISTENT messages asynchronously.
     */
    private boolean destinationSet = true;

    // cached connection values
    private long brokerId;
    /**
     * Holds the connection's getProviderKind() value and is passed as the third argument of
     * setSenderInfo on every send that builds a message ID.
     */
    private String connectionId;

    public QueueSender(QueueSession jsession, javax.jms.Queue queue)
            throws JMSException {
        super(jsession);

        this.queue = queue;
        // Broker ID and provider kind are read once here. Only the per-message connection ID
        // (nextConnectionID) is fetched again on each send.
        this.brokerId = session.connection.getBrokerID();
        this.connectionId = session.connection.getProviderKind();

        if (this.queue != null) {
            // The broker open runs only for a fixed queue. If it throws, the constructor stops
            // before addSender, so the session never tracks a sender whose open failed.
            openRemoteSender();
            this.destinationSet = true;
        } else {
            this.destinationSet = false;
        }

        // Registration lets the session's closeAll close this sender together with its receivers
        // and browsers.
        jsession.addSender(this);
    }

    public void close() throws JMSException {
        // Closing only sets the flag and deregisters from the session; no message is sent to the
        // broker.
        closed = true;
        ((QueueSession) session).removeSender(this);
    }

    public javax.jms.Queue getQueue() throws JMSException {
        // check for session/connection closed, and throw if closed.
        if (isClosed() || session.isClosing())
            throw session.createClosedException();

        return queue;
    }

    /**
     * The queue parameter shadows the field, and everything below uses the parameter. Checks run
     * in this order: closed state, null queue, message copy, then priority range. An out-of-range
     * priority therefore fails after the copy but before any header is written.
     */
    public void internalSend(javax.jms.Queue queue, javax.jms.Message msg,
            int deliveryMode, int priority, long ttl) throws JMSException {
        Message jmsMsg = null;

        // check for session/connection closed, and throw if closed.
        if (isClosed() || session.isClosing())
            throw session.createClosedException();

        if (queue == null) {
            throw new InvalidDestinationException(
                    prAccessor.getString("DEST_Q_NULL"));
        }

        // make sure we have a SonicMQ message
        if (msg instanceof Message) {
            // the caller's message is cloned so that its headers are not
            // changed while it is sent
            jmsMsg = (Message) ((progress.message.jimpl.Message) msg)
                    .protectedClone();
        } else {
            // A message from another JMS provider is rebuilt through MessageUtil as this session's
            // message type, so the caller's object is never modified before the copy-back at the
            // end.
            jmsMsg = MessageUtil.copyMessage(msg, session);
        }

        // verify priority
        if (priority < 0 || priority > 9) {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("PRI_OUT_RANGE"), null);
        }

        try {
            // The envelope's point-to-point byte is 12 for regular sends; publishTrackedMessage
            // sets 11.
            jmsMsg.envelope.setPtp((byte) 12);
            jmsMsg.setJMSDestination(queue);

            // Set the sender fields for the standard headers. An ID from an earlier send is
            // cleared even when disableMessageID is set.
            jmsMsg.setJMSMessageID(null);
            // When message IDs are disabled, the ID stays null because it was cleared just above.
            if (!this.disableMessageID) {
                try {
                    jmsMsg.setSenderInfo(this.brokerId, this.session.connection
                            .nextConnectionID(), this.connectionId);
                } catch (EGeneralException gex) {
                    throw JMSExceptionUtil.createJMSException(gex);
                } catch (IOException io) {
                    throw JMSExceptionUtil.createJMSException(io);
                }
            }

            jmsMsg.setJMSDeliveryMode(deliveryMode);

            jmsMsg.setJMSPriority(priority);

            // Determine if the message is multipart
            if(jmsMsg instanceof MultipartMessage){
                // Multipart messages are tagged with this extended type before marshal(). Every
                // other message has the type cleared, so a clone carries no stale value.
                jmsMsg.setExtendedType("x-sonicmq-multipart");
            } else {
                jmsMsg.setExtendedType(null);
            }

            jmsMsg.marshal();

            ChannelAdmin ca = null;

            // Channel path: refused on transacted sessions, then a ChannelAdmin is built for the
            // message's channel and connected with the connection as a QueueConnection, and
            // preSend runs before the publish. Reflection failures become codes -2000, -2002 and
            // -2001.
            if(jmsMsg.hasChannelReference()) {

               try{
                   // Can't allow channeled messages to be sent on transactional sessions.
                   if (this.session.getTransacted()) {
                       throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_SEND_ON_TXN_SESSION"));
                   }

                   ca = ChannelAdminFactory.getInstance().newChannelAdmin(jmsMsg.getChannel());

                   ca.connect(jmsMsg,(QueueConnection)this.session.connection);

                   ca.preSend();
               }
               catch (ClassNotFoundException e)
               {
                   throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), String.valueOf(-2000), e);
               }
               catch (IllegalAccessException e)
               {
                   throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), String.valueOf(-2002), e);
               }
               catch (InstantiationException e)
               {
                   throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),String.valueOf(-2001), e);
               }
            }

            // Set the expiration before the message is sent.
            jmsMsg.setJMSExpiration((ttl > 0) ? System.currentTimeMillis()
                    + ttl : 0);

            // A transacted session always publishes synchronously. Outside one, the async path is
            // taken for NON_PERSISTENT_ASYNC, or for mode 1 (JMS NON_PERSISTENT) with
            // destinationSet true and brokerSecure clear. The envelope async flag is set to match
            // the publish call used.
            if (
            // async send only outside of a transaction
            !session.getTransacted() &&

                ((deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC)
                // or when the sender has a destination, the mode is
                // non-persistent and the broker is not secure
                        || (destinationSet == true
                                && deliveryMode == DeliveryMode.NON_PERSISTENT
                                && !brokerSecure)
                )
            ) {
                jmsMsg.envelope.setAsyncDelivery(true);

                session.getZsession().publish(jmsMsg.envelope, 0, true);
            } else {
                jmsMsg.envelope.setAsyncDelivery(false);

                session.getZsession().publish(jmsMsg.envelope);
            }
            
            // Here ca is non-null: the same check earlier either assigned it or threw. Completion
            // and connectionMade run only after a publish that did not throw.
            if (jmsMsg.hasChannelReference())
            {
               ca.internalCompleteConnection();
               ca.connectionMade();
            }
            
        } catch (ESecurityPolicyViolation spv) {
            // The text is the localized message followed directly by the target queue's name.
            throw new JMSSecurityException(prAccessor.getString("NOT_AUTH_SEND")
                    + queue.getQueueName());
        } catch (EParameterIsNull pin) {
            throw JMSExceptionUtil.createJMSException(pin);
        } catch (ESubjectNotSet esns) {
            throw new InvalidDestinationException(esns.getMessage());
        } catch (ETransactionFailure etf) {
            throw JMSExceptionUtil.createJMSException(etf);
        } catch (ENetworkFailure enf) {
            throw JMSExceptionUtil.createJMSException(enf);
        } catch (EFlowControlException fc) {
            // Flow-control refusals keep their own message and carry error code "-16".
            throw JMSExceptionUtil.createJMSException(fc.getMessage(),
                    new Integer(-16).toString(),
                    fc);
        } catch (progress.message.client.EGeneralException egx) {
            JMSException jmsex = null;

            // Example: error ID 3005 becomes InvalidDestinationException, 2500 becomes code
            // "-4002", 2501 becomes "-4000", 3004 becomes "-17". Any other ID uses the generic
            // wrapper.
            switch (egx.getErrorId()) {
            case 2500:
                jmsex = JMSExceptionUtil.createJMSException(egx.getMessage(),
                        new Integer(-4002).toString(), egx);
                break;
            case 2501:
                jmsex = JMSExceptionUtil.createJMSException(egx.getMessage(),
                        new Integer(-4000).toString(), egx);
                break;
            case 3004:
                jmsex = JMSExceptionUtil.createJMSException(egx.getMessage(),
                        new Integer(-17).toString(), egx);
                break;
            case 3005:
                jmsex = new InvalidDestinationException(egx.getMessage());
                break;
            default:
                jmsex = JMSExceptionUtil.createJMSException(egx);
            }

            throw jmsex;
        }

        // copy the headers of the sent message back to the caller's message
        msg.setJMSDeliveryMode(jmsMsg.getJMSDeliveryMode());
        // The copy-back runs only after a successful publish. Any exception above leaves the
        // caller's message headers untouched, because all the stamping was done on the clone or
        // copy.
        msg.setJMSMessageID(jmsMsg.getJMSMessageID());
        msg.setJMSTimestamp(jmsMsg.getJMSTimestamp());
        msg.setJMSExpiration(jmsMsg.getJMSExpiration());
        msg.setJMSPriority(jmsMsg.getJMSPriority());
        msg.setJMSDestination(jmsMsg.getJMSDestination());

    }

    /**
     * Builds an admin message whose subject is SessionConfig.getAdminPrefix(uid, appid) plus
     * ".openSender". It sends the message with request(), which waits for the broker's reply.
     */
    private void openRemoteSender() throws JMSException {

        try {
            String uid = session.zconnection.getEffectiveUid();
            String appid = session.zconnection.getApplicationId();

            // send a synchronous request to the broker to open this destination
            progress.message.zclient.Message openMsg = new progress.message.zclient.Message(SessionConfig
                    .getAdminPrefix(uid, appid)
                    + ".openSender");

            // Body order: the full queue name, then a flag, then the security subject only when that
            // is non-null. The flag tells whether the second string follows, so the order must
            // stay as written.
            openMsg.writeUTF(DestUtil.getFullQueueName(queue));

            String secName = DestUtil.getSecuritySubject(queue);

            if (secName == null) {
                openMsg.writeBoolean(false);
            } else {
                openMsg.writeBoolean(true);
                openMsg.writeUTF(secName);
            }

            Envelope envelope = new Envelope(openMsg);

            // this is synchronous; allow any exceptions to bubble up.
            progress.message.zclient.Message response = session.getZsession().request(envelope);

            // if we didn't succeed, throw
            if (response.readBoolean() == false) {
                // The reply starts with a success flag. On false, the next UTF string is the
                // broker's error text and becomes the exception message.
                throw JMSExceptionUtil.createJMSException(response.readUTF(), null);
            }
        } catch (EGeneralException gex) {
            throw JMSExceptionUtil.createJMSException(gex);
        } catch (IOException io) {
            throw JMSExceptionUtil.createJMSException(io);
        }
    }

    /**
     * Uses the producer's current defaults. This class's setDeliveryMode rejects DISCARDABLE, so
     * the default cannot become DISCARDABLE through this class's setter.
     */
    public void send(javax.jms.Message msg) throws JMSException {

        if (queue == null) {
            throw new InvalidDestinationException(
                    prAccessor.getString("DEST_Q_NULL"));
        }

        internalSend(queue, msg, deliveryMode, priority, timeToLive);
    }

    public void send(javax.jms.Message msg, int deliveryMode, int priority,
            long ttl) throws JMSException {

        if (queue == null) {
            throw new InvalidDestinationException(
                    prAccessor.getString("DEST_Q_NULL"));
        }

        if (deliveryMode == DeliveryMode.DISCARDABLE) {
            throw new javax.jms.IllegalStateException(prAccessor
                    .getString("DISCARDABLE_INVALID"));
        }

        internalSend(queue, msg, deliveryMode, priority, ttl);
    }

    /**
     * Per-call queues are allowed only for a sender built without a queue; otherwise
     * DEST_Q_ALREADY_SET is thrown. A null queue passes this check and is then rejected by
     * internalSend with DEST_Q_NULL.
     */
    public void send(javax.jms.Queue queue, javax.jms.Message msg)
            throws JMSException {

        if (this.queue != null) {
            throw new InvalidDestinationException(
                    prAccessor.getString("DEST_Q_ALREADY_SET"));
        }

        internalSend(queue, msg, deliveryMode, priority, timeToLive);
    }

    public void send(javax.jms.Queue queue, javax.jms.Message msg,
            int deliveryMode, int priority, long ttl) throws JMSException {

        if (this.queue != null) {
            throw new InvalidDestinationException(
                    prAccessor.getString("DEST_Q_ALREADY_SET"));
        }

        if (deliveryMode == DeliveryMode.DISCARDABLE) {
            throw new javax.jms.IllegalStateException(prAccessor
                    .getString("DISCARDABLE_INVALID"));
        }

        internalSend(queue, msg, deliveryMode, priority, ttl);
    }

    /**
     * The destination of this sender is its queue.
     */
    public javax.jms.Destination getDestination() throws JMSException {
        return getQueue();
    }

    public void send(javax.jms.Destination destination, javax.jms.Message msg)
            throws JMSException {
        // The Destination overloads narrow to a queue and reuse the queue overloads, so the
        // fixed-queue and DISCARDABLE rules apply to them too.
        send(queueOf(destination), msg);
    }

    public void send(javax.jms.Destination destination, javax.jms.Message msg,
            int deliveryMode, int priority, long ttl) throws JMSException {
        send(queueOf(destination), msg, deliveryMode, priority, ttl);
    }

    /**
     * A destination given to send must be a queue.
     */
    private javax.jms.Queue queueOf(javax.jms.Destination destination)
            throws JMSException {
        // Null passes through as a null queue. Any non-queue destination, such as a topic, is
        // rejected, reusing the DEST_Q_NULL text.
        if (destination != null && !(destination instanceof javax.jms.Queue)) {
            throw new InvalidDestinationException(
                    prAccessor.getString("DEST_Q_NULL"));
        }
        return (javax.jms.Queue) destination;
    }

    /**
     * Requires a live session with both transport and zclient sessions. It publishes a new empty
     * message synchronously, with no clone, message ID, expiration arithmetic or channel handling.
     * Its error mapping singles out only ID 3004, as code "-17".
     */
    static void publishTrackedMessage(Session jsession, javax.jms.Queue q, long toClientID, long trackID, boolean persistent, int deliveryMode, int priority, long expire) throws JMSException {
      if (jsession == null || jsession.transportSession == null || jsession.getZsession() == null)
        throw new javax.jms.IllegalStateException(prAccessor.getString("SESSION_CLOSED"));

      progress.message.jimpl.Message jmsMsg = new progress.message.jimpl.Message();

      // verify priority
      if (priority < 0 || priority > 9) {
          throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"), null);
      }

      try {
          jmsMsg.envelope.setPtp((byte) 11);
          jmsMsg.setJMSDestination(q);
          jmsMsg.setJMSDeliveryMode(deliveryMode);
          jmsMsg.setJMSPriority(priority);
          // The expiration is stored exactly as passed, unlike internalSend, which converts a
          // time-to-live into current time plus ttl.
          jmsMsg.setJMSExpiration(expire);
          jmsMsg.setLongProperty("tracking", trackID);
          jmsMsg.setLongProperty("receiverClientID",toClientID);
          jmsMsg.setBooleanProperty("origPersistent", persistent);

          jsession.getZsession().publish(jmsMsg.envelope);

      } catch (ESecurityPolicyViolation spv) {
          throw new JMSSecurityException(prAccessor.getString("NOT_AUTH_SEND") + q.getQueueName());
      } catch (EParameterIsNull pin) {
          throw JMSExceptionUtil.createJMSException(pin);
      } catch (ESubjectNotSet esns) {
          throw new InvalidDestinationException(esns.getMessage());
      } catch (ETransactionFailure etf) {
          throw JMSExceptionUtil.createJMSException(etf);
      } catch (ENetworkFailure enf) {
          throw JMSExceptionUtil.createJMSException(enf);
      } catch (progress.message.client.EGeneralException egx) {
          JMSException jmsex = null;

          switch (egx.getErrorId()) {
            case 3004:
                jmsex = JMSExceptionUtil.createJMSException(egx.getMessage(), new Integer(-17).toString(), egx);
                break;
            default:
                jmsex = JMSExceptionUtil.createJMSException(egx);
          }

          throw jmsex;
      }
    }

    /**
     * DISCARDABLE is refused for queue senders, as in the explicit-mode send overloads. Any other
     * mode is passed to the base class unchanged.
     */
    public void setDeliveryMode(int deliveryMode) throws JMSException {
        if (deliveryMode == DeliveryMode.DISCARDABLE) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
        }

        super.setDeliveryMode(deliveryMode);
    }

    /**
     * Checks the closed state first, then the inclusive range 0 to 9: 9 is stored, while 10 or -1
     * throws PRI_OUT_RANGE. The field is written directly rather than through the base setter.
     */
    public void setPriority(int priority) throws JMSException {
        // check for session/connection closed, and throw if closed.
        if (isClosed() || session.isClosing())
            throw session.createClosedException();

        // verify priority
        if (priority < 0 || priority > 9) {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("PRI_OUT_RANGE"), null);
        }

        this.priority = priority;
    }
}
