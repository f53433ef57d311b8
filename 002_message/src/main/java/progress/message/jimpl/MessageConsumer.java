package progress.message.jimpl;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

public abstract class MessageConsumer implements javax.jms.MessageConsumer, Cloneable {

    Connection connection = null;
    Session session = null;
    MessageListener messageListener = null;
    IMessageSelector selector = null;
    String messageSelector = null;
    MessageConsumerQueue receivedMessagesQueue = new MessageConsumerQueue(this);
    int acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
    boolean delivering = false;
    boolean closing = false;
    protected Object closeLock;

    Session getSession() {
        return session;
    }

    /** The internal z connection that is used. */
    progress.message.zclient.Connection zconnection = null;

    /** The internal z message handler for this message consumer */
    MessageHandler zmessageHandler = null;

    boolean connectionOwned = false;
    boolean passiveClose;

    public MessageConsumer(Session session) {
        this.session = session;
        if (this.session != null) {
            this.closeLock = session.getCloseLock();
            acknowledgeMode = this.session.getAcknowledgeMode();
        }
    }

    /**
     * Synchronously acknowledges an envelope and the previous ones,
     * depending on the acknowledgment mode used when creating the session.
     *
     * @param env the envelope to be acknowledged.
     */
    abstract void acknowledge(Envelope env)
        throws JMSException;

    /**
     * Synchronously acknowledges an envelope and the previous ones,
     * depending on the acknowledgment mode used when creating the session.
     *
     * @param env the envelope to be acknowledged.
     */
    synchronized public void acknowledge(Envelope env, long brokerSession)
        throws JMSException {
        try {
            switch (acknowledgeMode) {
            case Session.SESSION_TRANSACTED:
                session.getZsession().acknowledge(env, false, brokerSession);
                break;

            case Session.CLIENT_ACKNOWLEDGE:
            case Session.AUTO_ACKNOWLEDGE:
            case 1004:
                zmessageHandler.getSession().acknowledge(env, false, brokerSession);
                break;

            case Session.DUPS_OK_ACKNOWLEDGE:
                session.getZsession().acknowledge(env, true, brokerSession);
                break;

            default:
                break;
            } // switch
        }

        catch (ESecurityPolicyViolation ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (ENetworkFailure ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (ETransactionFailure ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } // catch

    } // end acknowledge

    /**
     * Synchronously sends an acknowledge for a given envelope over
     * a given session.
     *
     * @param env the envelope to be acknowledged.
     * @param zsession the zsession to send the acknowledge to.
     */
    public void acknowledge(Envelope env, progress.message.zclient.Session zsession)
        throws JMSException {
        try {
            switch (acknowledgeMode) {
            case Session.CLIENT_ACKNOWLEDGE:
            case Session.AUTO_ACKNOWLEDGE:
            case 1004:
                zsession.acknowledge(env);
                break;

            case Session.DUPS_OK_ACKNOWLEDGE:
                zsession.acknowledge(env, true); // retval ignored here
                break;

            default:
                break;
            } // switch
        }

        catch (ESecurityPolicyViolation ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (ENetworkFailure ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (ETransactionFailure ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } // catch

    } // end acknowledge

    /**
     * Binds a <code>Session</code> to this <code>MessageConsumer</code>.
     */
    public void bindSession(Session session)
        throws JMSException {
        if (isClosing() || session.isClosing()) {
            throw connection.createClosedException();
        }

        this.session = session;

        acknowledgeMode = this.session.getAcknowledgeMode();
        this.closeLock = session.getCloseLock();
    }

    /**
     * Create a clone of this MessageConsumer object
     */
    public Object clone() {
        try {
            return (MessageConsumer) super.clone();
        } catch (CloneNotSupportedException shouldntHappen) {
            throw new InternalError(shouldntHappen.getMessage());
        } // end try/catch
    } // end clone

    /** See full description in JMS Specification. */
    public void close()
        throws JMSException {

        synchronized (closeLock) {
            if (isClosing() && !isPassiveClose()) {
                // already closing: only wait until the message being
                // delivered is finished
                session.waitForDeliveringMessage();
                return;
            }

            // wait for the ongoing message to finish
            // the execution of the MessageListener.onMessage()
            closing = true;
            session.waitForDeliveringMessage();

            // notify anyone waiting on the MessageConsumer,
            // e.g. a thread blocked in receive
            closeLock.notifyAll();

            closeResources();
        }
    }

    void markClosed()
        throws JMSException {
        if (isClosing() && !isPassiveClose()) {
            return;
        }

        closing = true;
        // notify anyone waiting on the MessageConsumer,
        // e.g. a thread blocked in receive
        closeLock.notifyAll();

        closeResources();

    }

    abstract void closeResources()
        throws JMSException;

    /**
     * Creates a read only message.
     *
     * @param env envelope to wrap with the Message.
     * @return created read only Message.
     */
    Message createReadOnlyMessage(Envelope env)
        throws JMSException {
        // create the JMS Message wrapping the envelope
        Message msg = Message.createMessage(env);
        msg.setPropertiesReadOnly(true);
        msg.setBodyReadOnly(true);
        return msg;
    } // end createReadOnlyMessage

    /** See full description in JMS Specification. */
    public MessageListener getMessageListener()
        throws JMSException {
        if (isClosing() || session.isClosing()) {
            throw session.createClosedException();
        }
        return messageListener;
    }

    /** See full description in JMS Specification. */
    public String getMessageSelector()
        throws JMSException {
        if (isClosing() || session.isClosing()) {
            throw session.createClosedException();
        }
        return messageSelector;
    }

    public MessageConsumerQueue getReceivedMessagesQueue() {
        return receivedMessagesQueue;
    }

    public IMessageSelector getSelector() {
        return selector;
    }

    /**
     * Gets the internal z connection.
     */
    public progress.message.zclient.Connection getZconnection() {
        return zconnection;
    }

    /** Gets the internal z message handler. */
    public MessageHandler getZmessageHandler() {
        return zmessageHandler;
    }

    boolean isPassiveClose() {
        return passiveClose;
    }

    public boolean isClosing() {
        return closing;
    }

    /**
     * Prepends a message into the Received Messages Queue
     * @param msg the message to be prepended
     */
    public void prependMsg(Message msg) {
        this.getReceivedMessagesQueue().prepend(msg);
    }

    public javax.jms.Message receive()
        throws JMSException {
        if (isClosing() || session.isClosing()) {
            throw session.createClosedException();
        }

        session.checkDeliveryType(1);
        session.setPendingAcknowledge(null);

        // a consumer waiting on receive() is woken up by a close()
        synchronized (closeLock) {
            while (!delivering && !isClosing() && !session.isClosing()) {
                try {
                    closeLock.wait();
                } catch (InterruptedException e) {
                    throw JMSExceptionUtil.createJMSException(
                            prAccessor.getString("STR006"),
                            String.valueOf(-24), e);
                }
            }

            if (isClosing() || session.isClosing()) {
                return null;
            }
        }
        Message msg = getReceivedMessagesQueue().nextMessage();
        return deliverMessage(msg);
    } // receive

    public javax.jms.Message receive(long timeout)
        throws JMSException {

        if (isClosing() || session.isClosing()) {
            throw session.createClosedException();
        }

        // a timeout of zero means wait indefinitely, as receive() does
        if (timeout == 0)
            return receive();

        session.checkDeliveryType(1);
        session.setPendingAcknowledge(null);

        // a consumer waiting on receive(long) is woken up by a close(),
        // otherwise it waits till the time runs out
        long absstarttime = System.currentTimeMillis();
        synchronized (closeLock) {
            while (!delivering && !isClosing() && !session.isClosing()) {
                try {
                    closeLock.wait(timeout);
                    long absendtime = System.currentTimeMillis();
                    if (absendtime - absstarttime > timeout)
                        return null;
                } catch (InterruptedException e) {
                    throw JMSExceptionUtil.createJMSException(
                            prAccessor.getString("STR006"),
                            String.valueOf(-24), e);
                }
            }

            if (isClosing() || session.isClosing()) {
                return null;
            }
        }

        //  wait on receivedMessagesQueue until either a message is received
        //  or the rest of the timeout elapses ..
        long waitPeriod = timeout - (System.currentTimeMillis() - absstarttime);
        if (waitPeriod <= 0)
            return deliverMessage(getReceivedMessagesQueue().nextMessageIfAny());
        Message msg = getReceivedMessagesQueue().nextMessage(waitPeriod);
        return deliverMessage(msg);
    }

    /**
     * If msg is null return, otherwise deliver it
     *
     */
    javax.jms.Message deliverMessage(Message msg)
        throws JMSException {
        if (isClosing()) {
            return null;
        }

        // nothing was received, return null
        if (msg == null)
            return null;

        msg.setConsumer(this);
        Message retx = (Message) msg.protectedClone();
        retx.setConsumer(this); // set the consumer again
        if (acknowledgeMode == Session.CLIENT_ACKNOWLEDGE
            || acknowledgeMode == 1004
            || session.getTransacted()) {
            retx.enableAcknowledge();

            // keep the message in the session so that we can recover later
            session.getDeliveredMessages().addMessage(msg);
        }
        // acknowledge the message

        if (session.getTransacted())
            acknowledge(msg.getEnvelope());
        else if (acknowledgeMode == Session.CLIENT_ACKNOWLEDGE
                    || acknowledgeMode == 1004) {
            // do nothing
        } // if
        else {
            session.setPendingAcknowledge(msg);
        }

        finishDelivery(msg);
        return retx;
    }

    /**
     * See full description in JMS Specification.
     */
    public javax.jms.Message receiveNoWait()
        throws JMSException {
        if (isClosing() || session.isClosing()) {
            throw session.createClosedException();
        }

        session.checkDeliveryType(1);
        session.setPendingAcknowledge(null);

        // a consumer calling receiveNoWait() is nevertheless stopped by a close()
        synchronized (closeLock) {
            if (!delivering || isClosing() || session.isClosing()) {
                return null;
            }
        }

        Message msg = getReceivedMessagesQueue().nextMessageIfAny();
        if (msg == null) {
            return null;
        }
        return deliverMessage(msg);
    } // receiveNoWait

    /**
     * Called when the message has been delivered, so that the message
     * handler is told that it is done with the envelope.
     *
     */
    void finishDelivery(Message msg) {
        signalHandlerDone(msg.getEnvelope());
    }

    /**
     * Tells the envelope that its handler is done with it.
     */
    void signalHandlerDone(Envelope env) {
        //check the acknowledge mode
        boolean clientHasAcked =
            (
                   acknowledgeMode == Session.CLIENT_ACKNOWLEDGE
                || acknowledgeMode == 1004);
        boolean clientHasAlreadyAcked = (clientHasAcked || session.getTransacted());
        env.handlerDone(zmessageHandler.isGuaranteed(), clientHasAlreadyAcked);
    }

    /** See full description in JMS Specification. */
    public void setMessageListener(MessageListener listener)
        throws JMSException {
        if (isClosing() || session.isClosing()) {
            throw session.createClosedException();
        }
        session.checkDeliveryType(2);
        // only act on the queued messages when the listener is set or removed
        if (messageListener == null && listener != null) {
            receivedMessagesQueue.notifyQueuedMessages();
        } else if (messageListener != null && listener == null) {
            receivedMessagesQueue.rollbackDelivered();
        } // end else
        messageListener = listener;
    }

    /**
     * Start receiving messages on this message consumer.
     */
    void startDelivering()
        throws JMSException {
        try {
            if (zconnection != null) {
                zconnection.startDelivery();
            }
        }

        catch (EUnusableConnection ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (ENetworkFailure ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (ESecurityPolicyViolation ex) {
            JMSException sex =
                new JMSSecurityException(ex.getMessage());
            sex.setLinkedException(ex);
            throw sex;
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        }

        // receiving is started
        synchronized (closeLock) {
            delivering = true;
            closeLock.notifyAll();
        }
    }

    /**
     * Stops receiving messages on this message consumer.
     */
    void stopDelivering()
        throws JMSException {
        try {
            if (zconnection != null) {
                zconnection.stopDelivery();
            }
        } catch (EUnusableConnection ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (ENetworkFailure ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (ESecurityPolicyViolation ex) {
            JMSException sex =
                new JMSSecurityException(ex.getMessage());
            sex.setLinkedException(ex);
            throw sex;
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        }

        // receiving stopped
        delivering = false;
    }
}
