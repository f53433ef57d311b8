package progress.message.jimpl;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;

/**
 * Tracks its receivers, senders and browsers so start, stop and shutdown can walk them. Each walk
 * works on a clone of the Vector, because closing an element can remove it from the live list.
 */
public class QueueSession extends Session implements
        progress.message.jclient.QueueSession {

    // Track the current browsers, senders, and receivers
    Vector receivers = new Vector();
    Vector senders = new Vector();
    Vector browsers = new Vector();

    // keep track of the last state of the connection delivery
    boolean[] deliveryStarted = new boolean[1];

    /**
     * The session registers with the connection before starting. If start throws, beginWork is
     * skipped and the exception propagates, but the session stays registered. A transacted session
     * always has a transaction open from construction on.
     */
    public QueueSession(QueueConnection qcon, boolean transacted,
            int acknowledgeMode) throws JMSException {
        super(qcon, transacted, acknowledgeMode);

        qcon.addSession(this);

        try {
            if (this.connection.isDeliveryStarted()) {
                start();
            }

            // always start a transaction, if the session is transacted
            if (this.transacted) {
                this.transportSession.beginWork();
            }
        } catch (EUnusableConnection unu) {
            throw JMSExceptionUtil.createJMSException(unu);
        } catch (EGeneralException gen) {
            throw JMSExceptionUtil.createJMSException(gen);
        }
    }

    void addBrowser(QueueBrowser qb) {
        browsers.addElement(qb);
    }

    void addReceiver(QueueReceiver r) {
        receivers.addElement(r);
    }

    void addSender(QueueSender r) {
        senders.addElement(r);
    }

    public void close() throws JMSException {
        super.close();
    }

    /**
     * Order: detach, stop, mark receivers closed, close browsers, close senders, roll back, fire
     * the closed event, disconnect. Every step runs even after earlier failures. Only the first
     * JMSException is kept and thrown at the end.
     */
    void closeAll() throws JMSException {
        JMSException exc = null;

        // detach from our controlling connection
        this.connection.untrackChildConnection(zconnection);

        ((QueueConnection) connection).removeSession(this);

        try {
            // shuttingDown is true only while stop runs, and finally clears it even when stop
            // throws.
            shuttingDown = true;
            stop();
        } catch (JMSException jmsex) {
            exc = jmsex;
        } finally {
            shuttingDown = false;
        }

        // Copy the receivers vector so that it doesn't change if a listener
        // callback
        // makes changes to the list of receivers while traversing the list
        Vector theReceivers = (Vector) receivers.clone();
        Enumeration en = theReceivers.elements();

        // close the open receivers. Protect each close with a try/catch so that
        // we can close up all of our senders and receivers
        while (en.hasMoreElements()) {
            QueueReceiver r = (QueueReceiver) en.nextElement();
            try {
                r.markClosed();
            } catch (JMSException jmsex) {
                if (exc == null)
                    exc = jmsex;
            }
        }

        // Copy the browsers vector so that it doesn't change if a listener
        // callback
        // makes changes to the list of browsers while traversing the list
        Vector theBrowsers = (Vector) browsers.clone();

        en = theBrowsers.elements();

        // close the open browsers. Protect each close with a try/catch so that
        // we can close up all of our browsers
        while (en.hasMoreElements()) {
            QueueBrowser qb = (QueueBrowser) en.nextElement();
            try {
                qb.close();
            } catch (JMSException jmsex) {
                if (exc == null)
                    exc = jmsex;
            }
        }

        // Copy the senders vector so that it doesn't change if a listener
        // callback
        // makes changes to the list of senders while traversing the list
        Vector theSenders = (Vector) senders.clone();

        en = theSenders.elements();

        // close the open senders. Protect each close with a try/catch so that
        // we can close up all of our senders
        while (en.hasMoreElements()) {
            QueueSender s = (QueueSender) en.nextElement();
            try {
                // QueueSender.close removes the sender from senders, which is why this loop walks
                // the clone.
                s.close();
            } catch (JMSException jmsex) {
                if (exc == null)
                    exc = jmsex;
            }
        }

        // roll back open work if required on close
        if (this.getZsession().getConnection().hierarchicallyConnected() && transactionInProgress) {
            // Rollback runs only after all receivers, browsers and senders have been closed, and
            // only when transactionInProgress is set and the transaction's connection is still
            // hierarchically connected.
            try {
                this.getZsession().rollbackWork();
            } catch (ENotConnected nc) {
                // not connected, nothing to roll back
            } catch (EGeneralException egex) {
                if (exc == null)
                    exc = JMSExceptionUtil.createJMSException(egex);
            }
        }

        // Listeners hear of the close before the transport connection is dropped, and even when
        // earlier steps failed.
        fireSessionClosed(new SessionCloseEvent(this));

        try {
            // Disconnect comes last. Its failure is reported only when nothing failed earlier.
            this.zconnection.disconnect(true);
        } catch (ENotConnected nc) {
            // already disconnected, nothing to do
        } catch (EGeneralException egex) {
            if (exc == null)
                exc = JMSExceptionUtil.createJMSException(egex);
        }

        // now check the returned exception (if any), and throw
        if (exc != null)
            throw exc;
    }

    /**
     * Browser, receiver and temporary queue creation call checkPersistence with the operation
     * name. createQueue and createSender do not.
     */
    public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue)
            throws JMSException {
        if (isClosing()) {
            throw createClosedException();
        }
        this.connection.checkPersistence("createBrowser");
        return new progress.message.jimpl.QueueBrowser(this, queue);
    }

    public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue,
            String selector) throws JMSException {
        if (isClosing()) {
            throw createClosedException();
        }
        this.connection.checkPersistence("createBrowser");
        return new progress.message.jimpl.QueueBrowser(this, queue, selector);
    }

    public javax.jms.TemporaryQueue createGlobalTemporaryQueue(String name)
            throws JMSException {
        if (isClosing()) {
            throw createClosedException();
        }
        this.connection.checkPersistence("createGlobalTemporaryQueue");
        return new progress.message.jimpl.TemporaryQueue(this, true, name);
    }

    public javax.jms.Queue createQueue(String queueName) throws JMSException {
        if (isClosing()) {
            throw createClosedException();
        }
        return new progress.message.jclient.Queue(queueName);
    }

    public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue)
            throws JMSException {

        if (isClosing()) {
            throw createClosedException();
        }

        this.connection.checkPersistence("createReceiver");

        if (queue == null) {
            throw new InvalidDestinationException(prAccessor
                    .getString("DEST_Q_NULL"));
        }

        // A name under this temporary-queue prefix that isNameUnused reports for this connection
        // is refused with a security exception. Every other name passes.
        if (queue.getQueueName()
                .startsWith("$ISYS.USERS.TemporaryQueues.")
                && TemporaryQueue.isNameUnused(queue.getQueueName(),
                        (QueueConnection) this.connection)) {
            throw new JMSSecurityException(prAccessor
                    .getString("TEMPORARY_QUEUE_INVALID_ACCESS"));
        }

        return new progress.message.jimpl.QueueReceiver(this, queue);
    }

    public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue,
            String selector) throws JMSException {

        if (isClosing()) {
            throw createClosedException();
        }

        this.connection.checkPersistence("createReceiver");

        if (queue == null) {
            throw new InvalidDestinationException(prAccessor
                    .getString("DEST_Q_NULL"));
        }

        // Same temporary-queue rule as the one-argument form.
        if (queue.getQueueName()
                .startsWith("$ISYS.USERS.TemporaryQueues.")
                && TemporaryQueue.isNameUnused(queue.getQueueName(),
                        (QueueConnection) this.connection)) {
            throw new JMSSecurityException(prAccessor
                    .getString("TEMPORARY_QUEUE_INVALID_ACCESS"));
        }

        return new progress.message.jimpl.QueueReceiver(this, queue, selector);
    }

    /**
     * A null queue is allowed and gives a sender that needs a queue on every send. The persistent
     * default is applied after construction, so any broker open has already happened.
     */
    public javax.jms.QueueSender createSender(javax.jms.Queue queue)
            throws JMSException {
        if (isClosing()) {
            throw createClosedException();
        }

        QueueSender qs = new progress.message.jimpl.QueueSender(this, queue);
        if (super.isDefaultToPersistentDelivery()) {
            qs.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
        }
        return qs;
    }

    /**
     * Passes false and no name. createGlobalTemporaryQueue passes true and the caller's name.
     */
    public javax.jms.TemporaryQueue createTemporaryQueue() throws JMSException {
        if (isClosing()) {
            throw createClosedException();
        }
        this.connection.checkPersistence("createTemporaryQueue");
        return new progress.message.jimpl.TemporaryQueue(this, false, null);
    }

    void removeBrowser(QueueBrowser r) {
        browsers.removeElement(r);
    }

    void removeReceiver(QueueReceiver r) {
        receivers.removeElement(r);
    }

    void removeSender(QueueSender r) {
        senders.removeElement(r);
    }

    /**
     * Session mode 3 uses the base loop. Otherwise this thread runs only while it is still the
     * delivery thread: wait for work, deliver to each receiver, then request that receiver's next
     * message.
     */
    public void run() {
        // session mode 3 uses the base session's delivery loop
        if (this.deliveryMode == 3)
            super.run();
        else {
            // Handle messages until the session exits or this thread is no
            // longer the delivery thread
            while (!this.isExiting()
                    && (deliveryThread == Thread.currentThread())) {
                try {
                    waitForWork();
                    if (isExiting())
                        break;

                    // Deliver messages to receivers, if any
                    Enumeration en = receivers.elements();

                    while (en.hasMoreElements() && !isExiting()) {
                        QueueReceiver qr = (QueueReceiver) en.nextElement();

                        this.dispatchTo(qr);
                        if (isExiting())
                            break;

                        // Make another get request unless the receiver is closing
                        synchronized (this.closeLock) {
                            // The closing check and the get request are both done under closeLock.
                            // A closing receiver is skipped; the others go on being served.
                            if (!qr.isClosing())
                                qr.makeGetRequest();
                            else
                                continue;
                        }
                    }
                } catch (InterruptedException ie) {
                    // Interruption ends the delivery loop for good.
                    break;
                } catch (Throwable t) {
                    // unexpected errors are printed and delivery continues
                    t.printStackTrace();
                }
                // let other threads run
                Thread.yield();
            }
        }
    }

    public void setFlowControlDisabled(boolean disable) {
        zconnection.setFlowControlDisabled(disable);
    }

    public void setMessageListener(MessageListener listener)
            throws JMSException {
        super.setMessageListener(listener);
    }

    /**
     * Starts connection delivery, then every receiver and browser, then the delivery thread in
     * mode 2. A failure in one step does not skip the later ones, and the first exception is
     * thrown at the end. deliveryStarted is also the lock that keeps its flag in step with
     * startDelivery and stopDelivery.
     */
    public void start() throws JMSException {
        JMSException exc = null;

        try {
            // start delivery on the connection and record the state
            synchronized (deliveryStarted) {
                this.zconnection.startDelivery();
                deliveryStarted[0] = true;
            }
        } catch (EUnusableConnection unu) {
            exc = JMSExceptionUtil.createJMSException(unu);
        } catch (ENetworkFailure nf) {
            exc = JMSExceptionUtil.createJMSException(nf);
        } catch (ESecurityPolicyViolation secv) {
            exc = new JMSSecurityException(secv.getMessage());
            exc.setLinkedException(secv);
        } catch (EGeneralException egex) {
            exc = JMSExceptionUtil.createJMSException(egex);
        }

        // copy the receivers vector so that it doesn't change if a listener
        // callback
        // makes changes to the list of receivers while traversing the list
        Vector theReceivers = (Vector) receivers.clone();
        Enumeration en = theReceivers.elements();

        // now start the receivers. Protect each receiver start with a
        // try/catch so that we can start up all of our receivers
        while (en.hasMoreElements()) {
            QueueReceiver r = (QueueReceiver) en.nextElement();
            try {
                r.onMessageAvailable();
            } catch (JMSException jmsex) {
                if (exc == null)
                    exc = jmsex;
            }
        }

        // copy the browsers vector so that it doesn't change if a listener
        // callback
        // makes changes to the list of browsers while traversing the list
        Vector theBrowsers = (Vector) browsers.clone();
        en = theBrowsers.elements();

        // now start the browsers. Protect each browser start with a
        // try/catch so that we can start up all of our browsers
        while (en.hasMoreElements()) {
            QueueBrowser qb = (QueueBrowser) en.nextElement();
            try {
                qb.startDelivery();
            } catch (JMSException jmsex) {
                if (exc == null)
                    exc = jmsex;
            }
        }

        // Start up our dispatch thread if needed
        if (this.deliveryMode == 2) {
            // In mode 2 the delivery thread is started even if earlier steps failed.
            this.startDeliveryThread();
        }

        // now throw any accumulated exceptions
        if (exc != null)
            throw exc;
    }

    /**
     * The pending message is acknowledged first, and in mode 2 the thread is stopped, before
     * connection delivery stops. A failure there linked to ENotConnected is ignored; any other is
     * thrown at once and nothing more is stopped. A closing session returns after the thread
     * stops, leaving connection, receivers and browsers as they are.
     */
    public void stop() throws JMSException {
        JMSException exc = null;

        // acknowledge the pending message prior to stopping our work thread;
        // ENotConnected is ignored
        try {
            setPendingAcknowledge(null);
        } catch (JMSException jmsex) {
            Exception linked = jmsex.getLinkedException();
            if (linked == null || !(linked instanceof ENotConnected)) {
                throw jmsex;
            }
        }

        if (this.deliveryMode == 2) {
            this.stopDeliveryThread();
        }

        // nothing more to stop if the session is closing
        if (this.isClosing())
            return;

        try {
            // stop delivery on the connection and record the state
            synchronized (deliveryStarted) {
                this.zconnection.stopDelivery();
                deliveryStarted[0] = false;
            }
        } catch (EUnusableConnection unu) {
            exc = JMSExceptionUtil.createJMSException(unu);
        } catch (ENetworkFailure nf) {
            exc = JMSExceptionUtil.createJMSException(nf);
        } catch (ESecurityPolicyViolation secv) {
            exc = new JMSSecurityException(secv.getMessage());
            exc.setLinkedException(secv);
        } catch (EGeneralException egex) {
            exc = JMSExceptionUtil.createJMSException(egex);
        }

        // copy the receivers vector so that it doesn't change if a listener
        // callback
        // makes changes to the list of receivers while traversing the list
        Vector theReceivers = (Vector) receivers.clone();
        Enumeration en = theReceivers.elements();

        // now stop the receivers. Protect each receiver stop with a
        // try/catch so that we can stop all of our receivers
        while (en.hasMoreElements()) {
            QueueReceiver r = (QueueReceiver) en.nextElement();
            try {
                // don't stop the receivers if they are closing...
                if (!r.isClosing())
                    r.stopDelivery();
            } catch (JMSException jmsex) {
                if (exc == null)
                    exc = jmsex;
            }
        }

        // Copy the browsers vector so that it doesn't change if a listener
        // callback
        // makes changes to the list of browsers while traversing the list
        Vector theBrowsers = (Vector) browsers.clone();
        en = theBrowsers.elements();

        // now stop the browsers. Protect each browser stop with a
        // try/catch so that we can stop all of our browsers
        while (en.hasMoreElements()) {
            QueueBrowser qb = (QueueBrowser) en.nextElement();
            try {
                qb.stopDelivery();
            } catch (JMSException jmsex) {
                if (exc == null)
                    exc = jmsex;
            }
        }

        if (exc != null)
            throw exc;
    }

}
