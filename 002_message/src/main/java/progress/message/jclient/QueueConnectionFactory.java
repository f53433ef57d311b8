/*
 * Holds the broker URL, connect id, default credentials and an optional client id, and builds a
 * new jimpl QueueConnection from them and the env map on each create call. The create calls
 * without credentials use the defaults given at construction. getReference writes the same values,
 * a version id and any env entries present as string addresses under this class name, so
 * AdministeredObjectFactory can rebuild the factory. Subclasses call addReferences under their own
 * class name. A client id must be set before a create call to reach that connection.
 */
package progress.message.jclient;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import progress.message.client.prAccessor;

/**
 * Queue counterpart of TopicConnectionFactory: holds the connection parameters and builds
 * QueueConnections from them.
 */
public class QueueConnectionFactory
           extends ConnectionFactory
           implements javax.jms.QueueConnectionFactory, javax.naming.Referenceable, java.io.Serializable {

    /**
     * Optional env entries copied into the reference when present.
     */
    private static final String[] ENV_REFERENCES = {
	AdministeredObjectFactory.BROKER_LIST, AdministeredObjectFactory.RANDOMIZE_BROKERS,
	AdministeredObjectFactory.LOAD_BALANCING, AdministeredObjectFactory.SELECTOR_AT_BROKER,
	AdministeredObjectFactory.PERSISTENT_DELIVERY, AdministeredObjectFactory.MONITOR_INTERVAL,
	AdministeredObjectFactory.PING_INTERVAL, AdministeredObjectFactory.PRETETCH_COUNT,
	AdministeredObjectFactory.PRETETCH_THRESHOLD };

    private String brokerURL;
    private String connectID;
    private String defaultUserName;
    private String defaultPassword;
    private String clientID;

    public QueueConnectionFactory(String brokerURL, String connectID,
				  String userName, String pwd)
       throws JMSException {
        this.connectID = connectID;
        this.brokerURL = brokerURL;
        // null user and password become "", as in TopicConnectionFactory
        defaultUserName = (userName == null ? "" : userName);
        defaultPassword = (pwd == null ? "" : pwd);
    }

    protected void addReferences(Reference ref) {
        // The entries of ConnectionFactory go into the reference before the ones added here.
        super.addReferences(ref);

        ref.add(new StringRefAddr("brokerURL", brokerURL));
	// An empty id is stored as two quote characters, as TopicConnectionFactory does.
	if (connectID != null) {
	    ref.add(new StringRefAddr("connectID", connectID.length() == 0 ? "\"\"" : connectID));
	}
        ref.add(new StringRefAddr("defaultUserName", defaultUserName));
        ref.add(new StringRefAddr("defaultPassword", defaultPassword));
	// A null client id, the state until setClientID is called, adds no address at all.
	if (clientID != null) {
	    ref.add(new StringRefAddr("clientID", clientID.length() == 0 ? "\"\"" : clientID));
	}

	// for version check - Referenceable
	ref.add(new StringRefAddr("versionID", AdministeredObjectFactory.CUR_VERSION));

	if (env != null) {
	    for (int i = 0; i < ENV_REFERENCES.length; i++) {
		// isSelectorAtBroker is held as a Boolean, the others as text
		Object value = env.get(ENV_REFERENCES[i]);
		// Entries missing from env are skipped, and a Boolean value is stored as "true" or "false"
		// by toString.
		if (value != null) {
		    ref.add(new StringRefAddr(ENV_REFERENCES[i], value.toString()));
		}
	    }
	}
    }

    public javax.jms.Connection createConnection()
       throws JMSException {
	// The generic JMS calls forward to the queue ones, so they also return a QueueConnection.
	return createQueueConnection();
    }

    public javax.jms.Connection createConnection(String userName, String pwd)
       throws JMSException {
	return createQueueConnection(userName, pwd);
    }

    public javax.jms.QueueConnection createQueueConnection()
       throws JMSException {
	// Uses the defaults given at construction, where a null name or password became "".
	return createQueueConnection(defaultUserName, defaultPassword);
    }

    public javax.jms.QueueConnection createQueueConnection(String userName, String pwd)
       throws JMSException {
	// Every create path ends here. The client id is read at each call, so a later setClientID only
	// affects connections created after it.
	return(new progress.message.jimpl.QueueConnection(brokerURL, connectID,
                                   userName, pwd, null, clientID, env)
              );
    }

    public Reference getReference()
        throws NamingException {
        // The reference names this class and AdministeredObjectFactory as its factory, with no
        // factory location.
        Reference ref = new Reference(QueueConnectionFactory.class.getName(),
                                      AdministeredObjectFactory.class.getName(),
                                      null);

        addReferences(ref);
        return(ref);
    }

    /**
     * For example "app.one" is rejected because of the dot, while "app_one" is accepted. The check
     * runs before the id is stored, so a rejected id leaves the previous one in place.
     */
    public void setClientID(String clientID)
       throws JMSException {
        // These four characters are rejected anywhere in the id.
        if ((clientID.indexOf("#") != -1) || (clientID.indexOf("*") != -1) ||
            (clientID.indexOf("$") != -1) || (clientID.indexOf(".") != -1)) {
            throw new InvalidClientIDException(prAccessor.getString("CONN_INVALID_CLIENT_ID") + clientID);
        }

	this.clientID = clientID;
    }
}
