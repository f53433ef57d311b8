package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.JMSException;

import progress.message.jclient.Channel;

/**
 * Operations a channel implementation provides around a queue connection: connect and set up,
 * hooks before each send and receive, and restoring channels left unfinished.
 */
public interface ChannelAdmin
{
	// Perform actions necessary before a message is received.
	public void preReceive()
	throws JMSException;

	// Perform actions necessary before a message is sent.
	public void preSend()
	throws JMSException;

	// Establish a channel to the broker.
	public void connect(Message connectionMessage, QueueConnection internalConnection)
	throws JMSException;

	// Perform actions necessary when a connection is established to the broker.
	public void connectionMade()
	throws JMSException;

	// Initialize channel information from connectionMessage.
	public void initChannelFromMessage(Message connectionMessage, QueueConnection internalConnection)
	throws JMSException, ClassNotFoundException, IllegalAccessException, InstantiationException;

	/**
	 * Binds the Channel that these operations act on.
	 */
	public void setChannel(Channel channel);
	public Channel getChannel();

	/**
	 * Finishes setting up a connection after connect has run.
	 */
	public void internalCompleteConnection() throws JMSException;

	/**
	 * Rebuilds a channel from its ID on the given connection. The ClassNotFoundException and
	 * InstantiationException it may throw mean implementations can create classes by reflection.
	 */
	public Channel restoreChannel(String channelID, QueueConnection internalConnection)
	throws JMSException, ClassNotFoundException, IllegalAccessException, InstantiationException, IOException;

	/**
	 * Returns the IDs of channels that were left unfinished on this connection.
	 */
	public Enumeration getUnfinishedChannelIDs(QueueConnection internalConnection)
	throws JMSException, IOException;

	public Enumeration getUnfinishedChannels(QueueConnection internalConnection)
	throws JMSException, IOException;

	/**
	 * Reports whether this connection has any unfinished channels left to restore.
	 */
	public boolean hasUnfinishedChannels(QueueConnection internalConnection) 
	throws JMSException;

	public boolean hasUnfinishedChannel(String id, QueueConnection internalConnection) 
	throws JMSException;

}
