/*
 * Manages a queue-style JMS connection together with the sessions, receivers and temporary queues
 * registered on it, and drives their lifecycle. start works through a snapshot of the sessions,
 * then tells receivers that messages are available, then starts delivery on the underlying client
 * connection. stop follows the same order to halt them. close stops the connection, closes
 * sessions and receivers, deletes temporary queues and closes the base connection. Temporary
 * queues are created and deleted by sending admin request messages over the client connection's
 * internal session and reading a boolean reply. In start, stop and close every step still runs
 * when an earlier one fails, and the first JMSException is thrown at the end.
 */
package progress.message.jimpl;

import java.applet.Applet;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.jclient.Channel;
import progress.message.zclient.SessionConfig;

/**
* This class implements the <code>javax.jms.QueueConnection</code> interface
 */
public class QueueConnection extends Connection implements progress.message.jclient.QueueConnection
{

    /**
     * Loaded by reflection in createConnectionConsumer. If loading, instantiation or the cast to
     * ICCFactory fails, the error is reported as LOAD_CLASS_FAILED followed by this name.
     */
    private static final String factoryClassName =
                               "progress.message.jimpl.aspi.CCFactory";
    /**
     * Sessions registered through addSession. Loops clone this vector first, so changes made while
     * each session is started, stopped or closed don't disturb the walk.
     */
    Vector sessions = new Vector();
    /**
     * Incremented under the connection lock and exposed only as a decimal string by
     * getReceivedCount.
     */
    private int receivedCount = 0;
    /**
     * Incremented under the connection lock and exposed only as a decimal string by getSentCount.
     */
    private int sentCount = 0;
    /**
     * Maps queue name to TemporaryQueue. It is created on the first addTempQueueWithSize call and
     * set back to null by clearTempQueues, so readers must handle null.
     */
    private Hashtable tempQueues = null;
    /**
     * Receivers that notifyReceivers signals on start (1), stop (2) and close (3).
     */
    Vector receivers = new Vector();
    /**
     * Holds the started state in a one-element array whose object also serves as the monitor
     * around startDelivery and stopDelivery, separate from the connection's own lock.
     */
    boolean[] startedFlag = new boolean[1];
    /**
     * -1 means no value was supplied through the constructor properties; the getter returns it
     * unchanged.
     */
    private int prefetchCount = -1;
    private int prefetchThreshold = -1;

    public QueueConnection(String broker, String userName, String password, String jmsClientID) throws JMSException
    {
        super(broker, userName, password, jmsClientID, null, null, null);
    }

    public QueueConnection(String broker, String userName, String password, String jmsClientID, Applet app) throws JMSException
    {
        super(broker, userName, password, jmsClientID, app, null, null);
    }

    /**
     * Reads optional "prefetchCount" and "prefetchThreshold" entries, which must be Strings. For
     * example, "10" sets the count to 10. Non-numeric text makes new Integer throw
     * NumberFormatException, which this constructor does not catch.
     */
    public QueueConnection(String broker, String userName, String password, String jmsClientID, Applet app,
                           String locale, Hashtable props) throws JMSException
    {
        super(broker, userName, password, jmsClientID, app, locale, props);

        if (props != null)
        {
            String sprefetchCount = (String) props.get("prefetchCount");
            Integer prefetchCount = sprefetchCount != null ? new Integer(sprefetchCount) : null;
            if (prefetchCount != null)
                this.setPrefetchCount(prefetchCount.intValue());

            String sprefetchThreshold = (String) props.get("prefetchThreshold");
            Integer prefetchThreshold = sprefetchThreshold != null ? new Integer(sprefetchThreshold) : null;
            if (prefetchThreshold != null)
                this.setPrefetchThreshold(prefetchThreshold.intValue());
        }

    }

    /**
     * Runs under the connection lock, and adding the same receiver again has no effect.
     */
    synchronized void addReceiver(QueueReceiver receiver)
    {
        if (!receivers.contains(receiver))
            receivers.addElement(receiver);
    }

    /**
     * Locks the sessions vector rather than the connection, and ignores duplicate sessions.
     */
    void addSession(QueueSession sess)
    {
        synchronized (sessions)
            {
                if (!sessions.contains(sess))
                    sessions.addElement(sess);
            }
    }

    /**
     * A size of -1 means no maxQueueSize attribute is sent.
     */
    synchronized void addTempQueue(String qName, TemporaryQueue queue) throws JMSException
    {
        addTempQueueWithSize(qName, queue, -1);
    }

    /**
     * Sends the queue name, an attribute count, then name/value pairs. A global queue of size 500
     * writes count 2, "global" true and "maxQueueSize" 500. A non-global queue with size -1 writes
     * count 0 and no pairs.
     */
    synchronized void addTempQueueWithSize(String qName, TemporaryQueue queue, int queueSize) throws JMSException
    {
        if (tempQueues == null)
            tempQueues = new Hashtable();

        progress.message.zclient.Message m = null;
        try
            {
                // The request subject is the admin prefix for the effective uid and application
                // id, followed by ".setTempQueue".
                m =
                    new progress.message.zclient.Message(SessionConfig.
                                getAdminPrefix(clientConnection.getEffectiveUid(), clientConnection.getApplicationId()) +
                                ".setTempQueue");
                try
                    {
                        m.writeUTF(qName);
                        int noAttrs = queue.isGlobal() ? 1 : 0;
                        noAttrs += queueSize != -1 ? 1 : 0;
                        m.writeInt(noAttrs);
                        if(queue.isGlobal())
                        {
                            m.writeUTF("global");
                            m.writeBoolean(true);
                        }
                        if(queueSize != -1)
                        {
                            m.writeUTF("maxQueueSize");
                            m.writeInt(queueSize);
                        }
                    }
                catch (Exception ee)
                    {
                        throw JMSExceptionUtil.createJMSException(ee);
                    }
                // The request returns the reply, which replaces the outgoing message in m.
                m = clientConnection.getInternalSession().request(m);
            }
        catch (Exception e)
            {
                throw JMSExceptionUtil.createJMSException(e);
            }

        try
            {
                // A true leading boolean means the server accepted the queue, and only then is it
                // recorded locally under qName.
                boolean passed = m.readBoolean();
                if (passed)
                    {
                        tempQueues.put(qName, queue);
                        return;
                    }
            }
        catch (Exception e)
            {
                throw JMSExceptionUtil.createJMSException(e);
            }

        String mess = null;
        try
            {
                // On a false reply the payload holds an error text and an int. The int is read and
                // discarded, and the text becomes the JMSException, which the catch below passes
                // through createJMSException again.
                mess = m.readUTF();
                m.readInt();
                throw JMSExceptionUtil.createJMSException(mess, null);
            }
        catch (Exception e)
            {
                throw JMSExceptionUtil.createJMSException(e);
            }
    }


    // action: 1 = message available, 2 = stop delivery, 3 = close
    private void notifyReceivers(int action) throws JMSException
    {
        if (receivers != null)
        {
            // Iterates over a clone, so removals from receivers during the callbacks don't affect
            // this loop.
            Enumeration eReceivers = ((Vector) receivers.clone()).elements();
            QueueReceiver r = null;
            while (eReceivers.hasMoreElements())
            {
                r = (QueueReceiver) eReceivers.nextElement();
                switch (action)
                {
                    case 1:
                        r.onMessageAvailable();
                        break;

                    case 2:
                        r.stopDelivery();
                        break;

                    case 3:
                        r.close();
                        break;

                    // Action values other than 1, 2 or 3 do nothing.
                    default:
                }
            }
        }
    }


    /**
     * Runs under the connection lock. Only the first failure is kept, and it is thrown after every
     * step has run, including setting the closed flag.
     */
    public synchronized void close() throws JMSException
    {

        // A second close returns at once without redoing any teardown.
        if (this.closed == true) return;

        JMSException ex = null;
        try
        {
            // Stopping first halts sessions, receivers and delivery before they are closed. A
            // failure here is remembered, not thrown.
            this.stop();
        }
        catch (JMSException ee)
        {
            ex = ee;
        }

        if (sessions != null)
        {
            QueueSession sess = null;
            Enumeration e = ((Vector) sessions.clone()).elements();
            while (e.hasMoreElements())
            {
                sess = (QueueSession) e.nextElement();

                try
                {
                    sess.close();
                }
                catch (JMSException ee)
                {
                    if (ex == null)
                        ex = ee;
                }
            }
        }

        // Receivers are sent the close action (3) after all sessions have been closed.
        if (receivers != null && (!receivers.isEmpty() || receivers.size() > 0))
        {
            try
            {
                notifyReceivers(3);
            }
            catch (JMSException ee)
            {
                if (ex == null) ex = ee;
            }
        }

        // Temporary queues are deleted before super.close, and clearTempQueues ignores any delete
        // failure.
        this.clearTempQueues();

        try
        {
            super.close();
        }
        catch (JMSException ee)
        {
            if (ex == null)
                ex = ee;
        }

        // set closed flag
        closed = true;

        // The flag is already set at this point, so a later close returns early even if this one
        // threw.
        if (ex != null) throw ex;
    }

    /**
     * Deletes every registered temporary queue and ignores each failure, then drops the map so a
     * later addTempQueueWithSize starts a new one.
     */
    void clearTempQueues()
    {
        if (tempQueues != null && !tempQueues.isEmpty())
        {
            // Locks the map itself, while iterating its elements and clearing it.
            synchronized (tempQueues)
            {
                TemporaryQueue queue = null;
                Enumeration queues = tempQueues.elements();
                while (queues != null && queues.hasMoreElements())
                {
                    queue = (TemporaryQueue) queues.nextElement();
                    try
                    {
                        queue.delete();
                    }
                    catch (Exception e)
                    {
                        // Slurp for now.
                    }
                }
                tempQueues.clear();
                queue = null;
            }
        }
        tempQueues = null;
    }

    /**
     * Checks only the sessions registry. This call is not synchronized.
     */
    public boolean contains(Session s)
    {
        return sessions.contains(s);
    }

    /**
     * Refuses the call through checkNotClosing, then hands this connection and all arguments to
     * the reflectively created factory.
     */
    public ConnectionConsumer createConnectionConsumer(javax.jms.Queue queue,
            String messageSelector,
            ServerSessionPool sPool,
            int maxMessages) throws JMSException
    {
        ConnectionConsumer connCon = null;
        ICCFactory factory = null;
        checkNotClosing();
        try
            {
                factory = (ICCFactory)Class.forName(factoryClassName).newInstance();
            }
        catch (Exception e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") +
                                                          factoryClassName, null);
            }
        if (factory == null) return null;

        connCon = factory.createConnectionConsumer(this, queue, messageSelector, sPool, maxMessages);

        return connCon;
    }

    /**
     * Creates a connection consumer for a destination, which must be a queue here.
     */
    public ConnectionConsumer createConnectionConsumer(Destination destination,
            String messageSelector,
            ServerSessionPool sPool,
            int maxMessages) throws JMSException
    {
        // Destinations that are not a javax.jms.Queue, including topics, are rejected with
        // InvalidDestinationException before delegating.
        if (!(destination instanceof javax.jms.Queue))
            throw new InvalidDestinationException(prAccessor.getString("CONN_WRONG_DESTINATION_TYPE") + destination);
        return createConnectionConsumer((javax.jms.Queue) destination, messageSelector, sPool, maxMessages);
    }

    /**
     * Durable subscriptions belong to topics, so a QueueConnection refuses them.
     */
    public ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic,
            String subscriptionName,
            String messageSelector,
            ServerSessionPool sPool,
            int maxMessages) throws JMSException
    {
        throw new javax.jms.IllegalStateException(prAccessor.getString("QUEUECONNECTION_CANNOT_CREATE_DURABLE_CC"));
    }

    /**
     * Creates a session, which is a QueueSession on this connection.
     */
    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        // Generic callers always get a QueueSession with the same transacted and acknowledge
        // settings.
        return createQueueSession(transacted, acknowledgeMode);
    }

    /**
     * Creates a QueueSession.
     * The QueueSession provides the regular send/receive
     * operations and allows the creation of a QueueReceiver
     *
     * @param transacted Indicates whether the session is transacted
     * @param acknowledgeMode Indicates whether the message should be
     * acknowledged
     */
    public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws
        JMSException
    {
        checkNotClosed();
        // The new session is given this connection. checkNotClosed rejects the call on a closed
        // connection.
        return new QueueSession(this, transacted, acknowledgeMode);
    }

    /**
     * Returns null when the ChannelAdmin reports no unfinished channel for this ID. Otherwise it
     * returns the restored channel.
     */
    public Channel getChannel(String channelID) throws JMSException, IOException
    {
        Channel channel = null;
        try
            {
                ChannelAdmin channelAdmin = ChannelAdminFactory.getInstance().newChannelAdmin();
                if (channelAdmin.hasUnfinishedChannel(channelID, this))
                    channel = channelAdmin.restoreChannel(channelID, this);
            }
        catch (ClassNotFoundException e)
            {
                // Reflection failures from the admin factory map to localized messages, each with
                // its own error code string. The same mapping is used by the other channel methods
                // below.
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),
                                                          String.valueOf(-2000), e);
            }
        catch (IllegalAccessException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),
                                                          String.valueOf(-2002), e);
            }
        catch (InstantiationException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),
                                                          String.valueOf(-2001), e);
            }

        return channel;
    }

    int getPrefetchCount()
    {
        return prefetchCount;
    }

    int getPrefetchThreshold()
    {
        return prefetchThreshold;
    }

    String getSentCount()
    {
        return String.valueOf(this.sentCount);
    }

    String getReceivedCount()
    {
        return String.valueOf(this.receivedCount);
    }

    /**
     * Returns an enumeration over a copy, so later registrations or removals don't show up in it.
     */
    public Enumeration getSessions()
    {
        Vector sessionsClone = (Vector) sessions.clone();
        return sessionsClone.elements();
    }

    /**
     * Returns null when the map is absent, empty or has no entry for qName.
     */
    synchronized TemporaryQueue getTempQueue(String qName)
    {
        if (tempQueues != null && !tempQueues.isEmpty())
            return (TemporaryQueue) tempQueues.get(qName);

        return null;
    }

    public Enumeration getUnfinishedChannelIDs() throws JMSException, IOException
    {
        try
            {
                // Creates a new ChannelAdmin on each call and asks it for this connection's
                // unfinished channel IDs.
                return ChannelAdminFactory.getInstance().newChannelAdmin().getUnfinishedChannelIDs(this);
            }
        catch (ClassNotFoundException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),
                                                          String.valueOf(-2000), e);
            }
        catch (IllegalAccessException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),
                                                          String.valueOf(-2002), e);
            }
        catch (InstantiationException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),
                                                          String.valueOf(-2001), e);
            }
    }

    public Enumeration getUnfinishedChannels() throws JMSException, IOException
    {
        try
            {
                // Same lookup as getUnfinishedChannelIDs, but it returns the channels rather than
                // their IDs.
                return ChannelAdminFactory.getInstance().newChannelAdmin().getUnfinishedChannels(this);
            }
        catch (ClassNotFoundException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),
                                                          String.valueOf(-2000), e);
            }
        catch (IllegalAccessException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),
                                                          String.valueOf(-2002), e);
            }
        catch (InstantiationException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),
                                                          String.valueOf(-2001), e);
            }
    }

    /**
     * Returns false when the receivers vector is null or empty.
     */
    private boolean hasReceivers()
    {
        if (receivers == null || receivers.isEmpty())
            return false;
        return true;
    }

    /**
     * Asks a new ChannelAdmin whether channelID is unfinished for this connection. Factory loading
     * failures are mapped as in getChannel.
     */
    public boolean hasUnfinishedChannel(String channelID) throws JMSException
    {
        boolean hasChannel = false;
        try
            {
                ChannelAdmin channelAdmin = ChannelAdminFactory.getInstance().newChannelAdmin();
                hasChannel = channelAdmin.hasUnfinishedChannel(channelID, this);
            }
        catch (ClassNotFoundException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),
                                                          String.valueOf(-2000), e);
            }
        catch (IllegalAccessException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),
                                                          String.valueOf(-2002), e);
            }
        catch (InstantiationException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),
                                                          String.valueOf(-2001), e);
            }
        return hasChannel;
    }

    /**
     * Returns true if the ChannelAdmin reports any unfinished channel for this connection.
     */
    public boolean hasUnfinishedChannels() throws JMSException
    {
        boolean hasUnfinishedChannels = false;
        try
            {
                ChannelAdmin channelAdmin = ChannelAdminFactory.getInstance().newChannelAdmin();
                hasUnfinishedChannels = channelAdmin.hasUnfinishedChannels(this);
            }
        catch (ClassNotFoundException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),
                                                          String.valueOf(-2000), e);
            }
        catch (IllegalAccessException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),
                                                          String.valueOf(-2002), e);
            }
        catch (InstantiationException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),
                                                          String.valueOf(-2001), e);
            }

        return hasUnfinishedChannels;
    }

    synchronized void incrementSentCount()
    {
        this.sentCount++;
    }

    synchronized void incrementReceivedCount()
    {
        this.receivedCount++;
    }

    /**
     * Runs under the connection lock. Removing a receiver that isn't registered leaves the vector
     * unchanged.
     */
    synchronized void removeReceiver(QueueReceiver in)
    {
        receivers.removeElement(in);
    }

    /**
     * Relies on Vector's own synchronization rather than the sessions lock used by addSession.
     */
    void removeSession(QueueSession sess)
    {
        sessions.removeElement(sess);
    }

    /**
     * Does nothing when no temporary queues are registered. Otherwise it sends a ".delTempQueue"
     * request with the name and removes the local entry only when the reply's leading boolean is
     * true.
     */
    synchronized void deleteTempQueue(String qName) throws JMSException
    {

        if (tempQueues != null && !tempQueues.isEmpty())
        {
            progress.message.zclient.Message m = null;
            try
            {
                m =
                        new progress.message.zclient.Message(SessionConfig.
                                    getAdminPrefix(clientConnection.getEffectiveUid(), clientConnection.getApplicationId()) +
                                    ".delTempQueue");
                try
                {
                    m.writeUTF(qName);
                }
                catch (Exception ee)
                {
                    throw JMSExceptionUtil.createJMSException(ee);
                }
                m = clientConnection.getInternalSession().request(m);
            }
            catch (Exception e)
            {
                throw JMSExceptionUtil.createJMSException(e);
            }

            try
                {
                    boolean passed = m.readBoolean();
                    if (passed)
                        {
                            tempQueues.remove(qName);
                            return;
                        }
                }
            catch (Exception e)
                {
                    throw JMSExceptionUtil.createJMSException(e);
                }

            String mess = null;
            try
                {
                    // A false reply carries an error text and an int. The int is discarded, and
                    // the text is rethrown as a JMSException.
                    mess = m.readUTF();
                    m.readInt();
                    throw JMSExceptionUtil.createJMSException(mess, null);
                }
            catch (Exception e)
                {
                    throw JMSExceptionUtil.createJMSException(e);
                }
        }
    }

    /**
     * The client ID can change only while no session is registered. After that,
     * IllegalStateException with CLIENT_ID_ALREADY_SET is thrown.
     */
    public void setClientID(String clientID) throws javax.jms.JMSException
    {
        checkNotClosed();
        if (sessions.isEmpty())
            super.setClientID(clientID);
        else
            throw new javax.jms.IllegalStateException(prAccessor.getString("CLIENT_ID_ALREADY_SET"));
    }

    /**
     * Called from the constructor when the properties supply a prefetchCount value.
     */
    void setPrefetchCount(int count)
    {
        this.prefetchCount = count;
    }

    /**
     * Called from the constructor when the properties supply a prefetchThreshold value.
     */
    void setPrefetchThreshold(int threshold)
    {
        this.prefetchThreshold = threshold;
    }

    /**
     * Does nothing if already started. Otherwise it starts sessions, then signals receivers, then
     * starts delivery on the client connection, keeping only the first failure.
     */
    public synchronized void start() throws JMSException
    {
        checkNotClosed();
        if (startedFlag[0] == true) return;
        JMSException exception = null;

        // sessions
        QueueSession s = null;
        Enumeration e = ((Vector) sessions.clone()).elements();
        while (e.hasMoreElements())
        {
            s = (QueueSession) e.nextElement();
            try
            {
                s.start();
            }
            catch (JMSException ee)
            {
                if (exception == null) exception = ee;
            }
        }

        // receivers
        if (receivers != null && (!receivers.isEmpty() || receivers.size() > 0))
        {
            try
            {
                // Action 1 tells every receiver that messages are available before delivery starts
                // on the underlying connection.
                notifyReceivers(1);
            }
            catch (JMSException ee)
            {
                if (exception == null) exception = ee;
            }
        }

        // start delivery on the underlying connection
        try
            {
                // The flag becomes true only if startDelivery returns normally, so a failed start
                // leaves it false and start can be called again.
                synchronized (startedFlag)
                    {
                        clientConnection.startDelivery();
                        startedFlag[0] = true;
                    }
                // Updates the deliveryStarted field from the base class only after startDelivery
                // has succeeded.
                this.deliveryStarted = true;
            }
        catch (EUnusableConnection euc)
            {
                if (exception == null) exception = JMSExceptionUtil.createJMSException(euc);
            }
        catch (ENetworkFailure enf)
            {
                if (exception == null) exception = JMSExceptionUtil.createJMSException(enf);
            }
        catch (ESecurityPolicyViolation esp)
            {
                if (exception == null) exception = JMSExceptionUtil.createJMSException(esp);
            }
        catch (EGeneralException egn)
            {
                if (exception == null) exception = JMSExceptionUtil.createJMSException(egn);
            }
        if (exception != null)
            throw exception;
    }

    /**
     * Does nothing unless started. Otherwise it stops sessions, then receivers, then delivery, and
     * throws the first failure at the end.
     */
    public synchronized void stop() throws JMSException
    {
        checkNotClosed();
        if (startedFlag == null || startedFlag[0] == false) return;

        JMSException jmsex = null;

        // sessions
        if(sessions != null)
        {
            QueueSession s = null;
            Enumeration e = ((Vector) sessions.clone()).elements();
            while (e.hasMoreElements())
            {
                s = (QueueSession) e.nextElement();
                try
                {
                    // Taking each session's close lock and checking isClosing skips sessions that
                    // are being closed, so stop does not act on them.
                    synchronized(s.getCloseLock()){
                        if (!s.isClosing())
                            s.stop();
                    }
                }
                catch (JMSException ee)
                {
                    if (jmsex == null) jmsex = ee;
                }
            }
        }

        // receivers
        if (receivers != null && (!receivers.isEmpty() || receivers.size() > 0))
        {
            try
            {
                // Action 2 tells every receiver to stop delivery before delivery stops on the
                // underlying connection.
                notifyReceivers(2);
            }
            catch (JMSException ee)
            {
                if (jmsex == null) jmsex = ee;
            }
        }

        // stop delivery on the underlying connection
        try
            {
                if (startedFlag != null)
                    {
                        synchronized (startedFlag)
                            {
                                // The flag becomes false only if stopDelivery returns normally. A
                                // failure keeps it true, so stop can be called again.
                                clientConnection.stopDelivery();
                                startedFlag[0] = false;
                            }
                    }
                this.deliveryStarted = false;
            }
        catch (EUnusableConnection euc)
            {
                if (jmsex == null) jmsex = JMSExceptionUtil.createJMSException(euc);
            }
        catch (ENetworkFailure enf)
            {
                if (jmsex == null) jmsex = JMSExceptionUtil.createJMSException(enf);
            }
        catch (ESecurityPolicyViolation esp)
            {
                if (jmsex == null) jmsex = JMSExceptionUtil.createJMSException(esp);
            }
        catch (EGeneralException egn)
            {
                if (jmsex == null) jmsex = JMSExceptionUtil.createJMSException(egn);
            }

        if (jmsex != null) throw jmsex;
    }
}
