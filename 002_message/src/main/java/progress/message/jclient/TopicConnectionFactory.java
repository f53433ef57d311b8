/*
 * Configures and creates JMS topic connections to a broker. It holds the broker address, default
 * credentials, connect and client IDs, and an env table of extra options such as the broker list
 * and load balancing. Constructors run the address through BrokerName so that host, port, protocol
 * and URL agree. Each create call hands the current settings, including the env table, to a new
 * progress.message.jimpl.TopicConnection. The factory can be stored through getReference and
 * addReferences, or through the versioned writeObject and readObject pair, whose read order must
 * mirror the write order.
 */
package progress.message.jclient;

import java.util.Hashtable;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import progress.message.client.prAccessor;

/**
 * Most option setters create env on first use, so the getters treat a null env as a request for
 * the default value rather than failing.
 */
public class TopicConnectionFactory
           extends ConnectionFactory
           implements javax.jms.TopicConnectionFactory, javax.naming.Referenceable, java.io.Serializable {
    /**
     * Kept fixed so streams stay readable after recompiling; the field layout itself is chosen by
     * the version tag that writeObject writes first.
     */
    static final long serialVersionUID = -2773995350633634265L;

    // broker URL protocols 
    public final static String TCP     = "tcp"; // non-SSL connection
    public final static String HTTP    = "http"; // http tunneled connection
    public final static String SSL      = "ssl"; // SSL connection with default security provider
    public final static String SSL_IAIK = "ssl.iaik"; // SSL connection with IAIK security provider

    /**
     * Host, port and protocol are filled from BrokerName in the constructors, but the setters
     * change each one alone without reparsing brokerURL.
     */
    private String brokerHostName;
    private int brokerPort;
    private String brokerProtocol;
    private String brokerURL;
    private String connectID;
    private String defaultUserName;
    private String defaultPassword;
    private String clientID;
    /**
     * Passed unchanged to every TopicConnection this factory creates; it stays null unless
     * setApplet is called.
     */
    private java.applet.Applet applet = null;


    public TopicConnectionFactory()
       throws JMSException {
	// Uses "localhost" as the broker URL, leaving the port and protocol to whatever BrokerName
	// derives from that string.
	this("localhost");
    }

    public TopicConnectionFactory(String brokerURL)
       throws JMSException {
	this(brokerURL,
             null, // connectID defaults to null
             "",   // userName defaults to ""
             ""    // password defaults to ""
            );
    }

    public TopicConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol,
				  String userName, String pwd)
       throws JMSException {
        this(brokerHostName, brokerPort, brokerProtocol,
             null, // connectID defaults to null
             userName,
             pwd
            );
    }

    /**
     * BrokerName combines the parts, and its results overwrite all four broker fields, so the
     * stored URL is the one BrokerName forms.
     */
    public TopicConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol,
				  String connectID,
				  String userName, String pwd)
       throws JMSException {
        this.connectID = connectID;
        this.brokerURL = brokerURL;

        // A null user name or password becomes an empty string, so the default credentials start
        // out non-null.
        if (userName == null) {
            defaultUserName = "";
        }
        else {
            defaultUserName = userName;
        }

        if (pwd == null) {
            defaultPassword = "";
        }
        else {
            defaultPassword = pwd;
        }

	progress.message.jimpl.BrokerName bn =
         new progress.message.jimpl.BrokerName(brokerHostName, brokerPort, brokerProtocol);

	this.brokerHostName = bn.getBrokerHostName();
	this.brokerPort = bn.getBrokerPort();
	this.brokerProtocol = bn.getBrokerProtocol();
	this.brokerURL = bn.getBrokerURL();
    }

    public TopicConnectionFactory(String brokerURL, String connectID)
       throws JMSException {
	this(brokerURL, connectID,
             "",    // userName defaults to ""
             ""     // password defaults to ""
            );
    }


    public TopicConnectionFactory(String brokerURL, String userName, String pwd)
       throws JMSException {
        this(brokerURL,
             null, // connectID defaults to null
             userName,
             pwd
            );
    }

    /**
     * Keeps brokerURL exactly as given and derives the host, port and protocol from it through
     * BrokerName.
     */
    public TopicConnectionFactory(String brokerURL, String connectID,
				  String userName, String pwd)
       throws JMSException {
        this.connectID = connectID;
        this.brokerURL = brokerURL;

        if (userName == null) {
            defaultUserName = "";
        }
        else {
            defaultUserName = userName;
        }

        if (pwd == null) {
            defaultPassword = "";
        }
        else {
            defaultPassword = pwd;
        }

	// get the brokerHostName, brokerPort and brokerProtocol from the brokerURL
	progress.message.jimpl.BrokerName bn =
         new progress.message.jimpl.BrokerName(brokerURL);

	brokerHostName = bn.getBrokerHostName();
	brokerPort = bn.getBrokerPort();
	brokerProtocol = bn.getBrokerProtocol();
    }

    // constructor for the properties approach
    protected TopicConnectionFactory(Hashtable env)
       throws JMSException {
        // Missing keys come back as null, which the four-argument constructor turns into an empty
        // user name and password and a null connectID. A non-String value under these keys fails
        // with ClassCastException.
        this((String)env.get("brokerURL"),
             (String)env.get("connectID"),
             (String)env.get("defaultUserName"),
             (String)env.get("defaultPassword")
            );
        // Goes through setClientID so that the same character check applies to property-based
        // configuration.
        String cid = (String)env.get("clientID");
        if (cid != null) {
            setClientID(cid);
        }

        // The table is kept rather than copied, so later setters on this factory write into the
        // caller's Hashtable. setDefaultLocalPersisProp runs only once env is in place.
        this.env = env;
        setDefaultLocalPersisProp();
    }

    /**
     * Adds each setting as a string address next to those the superclass adds, plus a versionID of
     * "4.0.1". An empty connectID or clientID is written as two double-quote characters, which
     * keeps it apart from null, and null is omitted.
     */
    protected void addReferences(Reference ref) {
        super.addReferences(ref);

        ref.add(new StringRefAddr("brokerURL", brokerURL));
    	if (connectID != null) {
    	    if (connectID.length() == 0) {
    		ref.add(new StringRefAddr("connectID", "\"\""));
    	    }
    	    else {
    		ref.add(new StringRefAddr("connectID", connectID));
    	    }
    	}
        ref.add(new StringRefAddr("defaultUserName", defaultUserName));
        ref.add(new StringRefAddr("defaultPassword", defaultPassword));
	if (clientID != null) {
	    if (clientID.length() == 0) {
		ref.add(new StringRefAddr("clientID", "\"\""));
	    }
	    else {
		ref.add(new StringRefAddr("clientID", clientID));
	    }
	}

	// for version check - Referenceable
	ref.add(new StringRefAddr("versionID", "4.0.1"));

	// Copies only the options actually present in env. isSelectorAtBroker is held as a Boolean and
	// is turned into "true" or "false"; the others are already strings.
	if (env != null) {
	    if (env.get("brokerList") != null) {
		ref.add(new StringRefAddr("brokerList", (String)env.get("brokerList")));
	    }
	    if (env.get("randomizeBrokers") != null) {
                ref.add(new StringRefAddr("randomizeBrokers", (String)env.get("randomizeBrokers")));
	    }
	    if (env.get("loadBalancing") != null) {
                ref.add(new StringRefAddr("loadBalancing", (String)env.get("loadBalancing")));
	    }
	    if (env.get("isSelectorAtBroker") != null) {
                ref.add(new StringRefAddr("isSelectorAtBroker", ((Boolean)env.get("isSelectorAtBroker")).toString()));
	    }
	    if (env.get("persistentDelivery") != null) {
	        ref.add(new StringRefAddr("persistentDelivery", (String)env.get("persistentDelivery")));
	    }
	    if (env.get("monitorInterval") != null) {
                ref.add(new StringRefAddr("monitorInterval", (String)env.get("monitorInterval")));
	    }
	    if (env.get("pingInterval") != null) {
	        ref.add(new StringRefAddr("pingInterval", (String)env.get("pingInterval")));
	    }
	}
    }

    /**
     * The generic JMS calls delegate to the topic versions, so every connection this factory makes
     * is a topic connection.
     */
    public javax.jms.Connection createConnection()
       throws JMSException {
	return createTopicConnection();
    }

    public javax.jms.Connection createConnection(String userName, String pwd)
       throws JMSException {
	return createTopicConnection(userName, pwd);
    }

    public javax.jms.TopicConnection createTopicConnection()
       throws JMSException {
	// Builds a new connection on each call with the default credentials, passing the factory's env
	// reference along.
	return(new progress.message.jimpl.TopicConnection(brokerURL, connectID,
                                   defaultUserName, defaultPassword,
                                   applet, clientID, env)
              );
    }

    public javax.jms.TopicConnection createTopicConnection(String userName, String pwd)
       throws JMSException {
	// Unlike the no-argument form, the given credentials are passed as is, so a null is not
	// replaced by an empty string.
	return(new progress.message.jimpl.TopicConnection(brokerURL, connectID,
                                   userName, pwd, applet, clientID, env)
              );
    }

    public String getBrokerHostName() {
	return(brokerHostName);
    }

    public int getBrokerPort() {
	return(brokerPort);
    }

    public String getBrokerProtocol() {
	return(brokerProtocol);
    }

    public String getBrokerURL() {
	return(brokerURL);
    }

    public String getClientID() {
	return(clientID);
    }

    public String getConnectID() {
	return(connectID);
    }

    /**
     * Returns the raw brokerList string, or null when no env table exists yet.
     */
    public String getConnectionURLs() {
	if (env == null)
	    return null;
	return((String)env.get("brokerList"));
    }

    public String getDefaultPassword() {
	return(defaultPassword);
    }

    public String getDefaultUser() {
	return(defaultUserName);
    }

    /**
     * Trims the stored string and applies Boolean.valueOf, so " TRUE " gives true and any other
     * text, including "yes", gives false. A missing key or table also gives false.
     */
    public boolean getLoadBalancing() {
	if (env == null) {
	    return false;
	}    
	String tmpVal = (String)env.get("loadBalancing");
	if (tmpVal != null) {
	    return Boolean.valueOf(tmpVal.trim()).booleanValue();
	}
	return false;
    }

    public Boolean getLoadBalancingBoolean() {
	if (env == null) {
	    return Boolean.FALSE;
	}    
	String tmpVal = (String)env.get("loadBalancing");
	if (tmpVal != null) {
	    return Boolean.valueOf(tmpVal.trim());
	}
	return Boolean.FALSE;
    }


    /**
     * Returns 0 when nothing is stored. Otherwise " 30 " gives 30, and non-numeric text raises
     * NumberFormatException.
     */
    public Integer getMonitorInterval() {
	if (env == null) {
	    return new Integer(0); 
	}
	String tmpVal = (String)env.get("monitorInterval");
        if (tmpVal == null) { 
	    return new Integer(0);
	}
	return Integer.valueOf(tmpVal.trim());
    }

    public boolean getPersistentDelivery() {
	if (env == null) {
	    return false;
	}    	
	String tmpVal = (String)env.get("persistentDelivery");
	if (tmpVal != null) {
	    return Boolean.valueOf(tmpVal.trim()).booleanValue();
	}
	return false;
    }

    public Boolean getPersistentDeliveryBoolean() {
	if (env == null) {
	    return Boolean.FALSE;
	}    	
	String tmpVal = (String)env.get("persistentDelivery");
	if (tmpVal != null) {
	    return Boolean.valueOf(tmpVal.trim());
	}
	return Boolean.FALSE;
    }

    /**
     * Names this class, and AdministeredObjectFactory as the class that rebuilds it, with a null
     * factory location.
     */
    public Reference getReference()
        throws NamingException {
        Reference ref = new Reference(TopicConnectionFactory.class.getName(),
                                      AdministeredObjectFactory.class.getName(),
                                      null);

        addReferences(ref);
        return(ref);
    }

    /**
     * The value is the Boolean object stored by setSelectorAtBroker. It is not a string like the
     * other options.
     */
    public Boolean getSelectorAtBroker() {
	if (env != null && env.containsKey("isSelectorAtBroker")) {
	    return (Boolean)env.get("isSelectorAtBroker");
	} else {
	    return Boolean.FALSE;
	}
    }

    /**
     * Stored inverted as randomizeBrokers, so "true" there yields false here. A missing key or
     * table means sequential, which is true.
     */
    public boolean getSequential() {
	if (env == null)
	    return true;
	String tmpVal = (String)env.get("randomizeBrokers");
	boolean randomize = tmpVal != null ? Boolean.valueOf(tmpVal.trim()).booleanValue() : false;
	return(!randomize);
    }

    public Boolean getSequentialBoolean() {
	if (env == null)
	    return Boolean.TRUE;
	String tmpVal = (String)env.get("randomizeBrokers");
	boolean randomize = tmpVal != null ? Boolean.valueOf(tmpVal.trim()).booleanValue() : false;
	return(new Boolean(!randomize));
    }

    // make this connection factory serializable
    private void readObject(java.io.ObjectInputStream from)
       throws java.io.IOException, ClassNotFoundException {
	// Stays null if the first readUTF fails, and the catch block then reports the version as
	// "2000.1".
	String version = null;
	try {
	    // read in the version of the stream
	    version = from.readUTF();

	    // Versions are compared as strings. "2000.5" sorts below "3.0" because '2' precedes '3',
	    // so such a stream skips every later block. "4.0.1" passes all checks, including "4.0",
	    // which it extends. Any tag below "2000.5" is refused here.
	    if (version.compareTo("2000.5") < 0) {
	    	// for version check
	    	throw new java.io.IOException();
	    }

            // The 2000.5 layout used writeUTF for the URL, connectID and clientID. Later layouts
            // use writeObject so that null can be stored, and a null read back leaves the field
            // unchanged.
            if (version.equals("2000.5")) {
                setBrokerURL(from.readUTF());
            }
            else {
                Object url = from.readObject();
                if (url != null) {
                    setBrokerURL((String)url);
                }
            }

            // These reads must follow writeObject's order exactly. Host, protocol and port are set
            // directly, without reparsing brokerURL.
            setBrokerHostName(from.readUTF());
            setBrokerProtocol(from.readUTF());
            setBrokerPort(from.readInt());
            defaultUserName = from.readUTF();
            defaultPassword = from.readUTF();

            if (version.equals("2000.5")) {
                setConnectID(from.readUTF());
            }
            else {
                Object id = from.readObject();
                if (id != null) {
                    setConnectID((String)id);
                }
            }

            if (version.equals("2000.5")) {
                clientID = from.readUTF();
            }
            else {
                Object id = from.readObject();
                if (id != null) {
                    clientID = (String)id;
                }
            }

	    // For version 3.0 or higher read
	    // sequential, random, load Balanced, and connectionURL values
	    if (version.compareTo("3.0") >= 0) {
		// Round-trips through setSequential, which stores the inverse under randomizeBrokers.
		setSequential(from.readBoolean());
		setLoadBalancing(from.readBoolean());

                Object urls = from.readObject();
                if (urls != null) {
                    setConnectionURLs((String)urls);
                }
            }

	    // For version 3.5.1 or higher read persistent delivery
	    if (version.compareTo("3.5.1") >= 0) {
		setPersistentDelivery(from.readBoolean());
	    }

	    // For version 4.0 or higher read new parameters
	    if (version.compareTo("4.0") >= 0) {
		// Boxed because the setters take objects. A negative interval makes setMonitorInterval
		// throw IllegalArgumentException, which the catch below does not intercept.
		setSelectorAtBroker(new Boolean(from.readBoolean()));
		setMonitorInterval(new Integer(from.readInt()));
	    }

	    // For version 4.0.1 or higher read new parameters
	    if (version.compareTo("4.0.1") >= 0) {
		setPingInterval(from.readLong());
	    }

	    // Runs after every option is restored, as the properties constructor also does last.
	    setDefaultLocalPersisProp();
	} catch (java.io.IOException e) {
	    // Any I/O failure, including the deliberate one for old tags, is replaced by an
	    // IOException carrying the INCOMPATIBLE_VERSION text and the version, without the original
	    // cause. ClassNotFoundException passes through unchanged.
	    if (version == null) {
	    	version = "2000.1";
	    }
	    throw new java.io.IOException(prAccessor.getString("INCOMPATIBLE_VERSION") + version);
	}
    }

    public void setApplet (java.applet.Applet applet) {
        this.applet = applet;
    }

    public void setBrokerHostName(String brokerHostName) {
	this.brokerHostName = brokerHostName;
    }

    public void setBrokerPort(int brokerPort) {
	this.brokerPort = brokerPort;
    }

    public void setBrokerProtocol(String brokerProtocol) {
	this.brokerProtocol = brokerProtocol;
    }

    public void setBrokerURL(String brokerURL) {
	this.brokerURL = brokerURL;
    }

    /**
     * Rejects IDs containing '#', '*', '$' or '.', so "orders.east" throws
     * InvalidClientIDException while "orders_east" is accepted. A null argument fails in indexOf.
     */
    public void setClientID(String clientID)
       throws JMSException {
        if ((clientID.indexOf("#") != -1) || (clientID.indexOf("*") != -1) ||
            (clientID.indexOf("$") != -1) || (clientID.indexOf(".") != -1)) {
            throw new InvalidClientIDException(prAccessor.getString("CONN_INVALID_CLIENT_ID") + clientID);
        }

	this.clientID = clientID;
    }

    public void setConnectID(String connectID) {
	this.connectID = connectID;
    }

    /**
     * Creates env lazily so that option setters work on factories built without a properties
     * table.
     */
    public void setConnectionURLs(String connectionURLs) {
	if (env == null) {
	    env = new java.util.Hashtable();
	}
	env.put("brokerList", connectionURLs);
    }

    public void setDefaultPassword(String defaultPassword) {
	this.defaultPassword = defaultPassword;
    }

    public void setDefaultUser(String defaultUser) {
	this.defaultUserName = defaultUser;
    }

    public void setLoadBalancing(boolean loadBalanced) {
	if (env == null) {
	    env = new java.util.Hashtable();
	}
	// Stores "true" or "false" as a string, matching what the properties constructor supplies and
	// what the getters parse. The Boolean variant calls toString on its argument.
	env.put("loadBalancing", new Boolean(loadBalanced).toString());
    }

    public void setLoadBalancingBoolean(Boolean loadBalanced) {
	if (env == null) {
	    env = new java.util.Hashtable();
	}
	env.put("loadBalancing", loadBalanced.toString());
    }

    /**
     * Validates before touching env, so -5 throws and leaves the table unchanged, while 0 is
     * stored as "0".
     */
    public void setMonitorInterval(Integer monitorInterval) {
	if (monitorInterval.intValue() < 0) {
	    throw new java.lang.IllegalArgumentException(prAccessor.getString("INVALID_INTERVAL"));
	}
	if (env == null) {
	    env = new java.util.Hashtable();
	}
	env.put("monitorInterval", monitorInterval.toString());
    }

    public void setPersistentDelivery(boolean persistent) {
	if (env == null) {
	    env = new java.util.Hashtable();
	}
	env.put("persistentDelivery", new Boolean(persistent).toString());
    }

    public void setPersistentDeliveryBoolean(Boolean persistent) {
	if (env == null) {
	    env = new java.util.Hashtable();
	}
	env.put("persistentDelivery", persistent.toString());
    }

    public void setSelectorAtBroker(Boolean selectorAtBroker) {
	if (env == null) {
	    env = new java.util.Hashtable();
	}
	// Unlike the other options, this one is stored as a Boolean object, which getSelectorAtBroker
	// casts back.
	env.put("isSelectorAtBroker", selectorAtBroker);
    }

    public void setSequential(boolean sequential) {
	if (env == null) {
	    env = new java.util.Hashtable();
	}
	// A sequential value of true is stored as randomizeBrokers "false", and false is stored as
	// "true".
	env.put("randomizeBrokers", new Boolean(!sequential).toString());
    }

    public void setSequentialBoolean(Boolean sequential) {
	if (env == null) {
	    env = new java.util.Hashtable();
	}
	env.put("randomizeBrokers", new Boolean(!sequential.booleanValue()).toString());
    }

    // make this connection factory serializable
    private void writeObject(java.io.ObjectOutputStream to)
       throws java.io.IOException {
	// Always writes the newest layout. readObject uses this tag to decide which later blocks to
	// read, so any field added here needs a matching version check there.
	to.writeUTF("4.0.1");
	// Written as objects so that a null URL, connectID, clientID or broker list survives the round
	// trip. The credentials use writeUTF and therefore must be non-null.
	to.writeObject(getBrokerURL());
	to.writeUTF(getBrokerHostName());
	to.writeUTF(getBrokerProtocol());
	to.writeInt(getBrokerPort());
	to.writeUTF(defaultUserName);
	to.writeUTF(defaultPassword);
	to.writeObject(getConnectID());
	to.writeObject(getClientID());
	// For version 3.0
	to.writeBoolean(getSequential());
	to.writeBoolean(getLoadBalancing());
	to.writeObject(getConnectionURLs());
        // For version 3.5.1
        to.writeBoolean(getPersistentDelivery());
        // For version 4.0
        to.writeBoolean(getSelectorAtBroker());
        // The Integer wrapper unboxes into the int that readObject reads back in the 4.0 block,
        // and the same applies to the Boolean above.
        to.writeInt(getMonitorInterval());
        // For version 4.0.1
        to.writeLong(getPingInterval());
    }	
}
