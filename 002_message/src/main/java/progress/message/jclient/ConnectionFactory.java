package progress.message.jclient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * A ConnectionFactory object encapsulates a set of connection creation
 * parameters that you have defined for an administered object.
 *
 * <P> An administrator may place a ConnectionFactory in a directory
 * namespace so that it can be shared among many client applications.
 *
 * <P> An client lookup a ConnectionFactory instance by using the Java
 * Naming and Directory Interface (JNDI) API.
 * 
 * 
 * @see TopicConnectionFactory
 * @see QueueConnectionFactory
 * 
 */
public abstract class ConnectionFactory implements Referenceable, Serializable
{
	/**
   * Hashtable key for enabling or disabling local persistence
    * @see #setEnableLocalStore(boolean)
    */
	public static final String ENABLE_LOCAL_STORE = "EnableLocalStore";

	/**
   * for local persistence of send and/or receive operations
    *
    * @see #setLocalStoreDirectory(String)
    */
	public static final String LOCAL_STORE_DIRECTORY = "LocalStoreDirectory";

	/**
    * Hashtable key for local persistence store size.
    *
    * @see #setLocalStoreSize(long)
    */
	public static final String LOCAL_STORE_SIZE = "LocalStoreSize";

	/**
    * Hashtable key for communications timeouts. Its value is an
    * Integer indicating the maximum amount of time (in seconds)
    * a client application will continue to retry a failed connection.
    *
    * @see #setReconnectTimeout(int)
    */
	public static final String RECONNECT_TIMEOUT = "ReconnectTimeout";

	/**
    * Hashtable key for communications timeouts. Its value is an
    * Integer indicating the amount of time (in seconds)
    * a client application will wait between retries.
    *
    * @see #setReconnectInterval(int)
    */
	public static final String RECONNECT_INTERVAL = "ReconnectInterval";

    /**
     * Hashtable key for StoreListener. 
     */
    public static final String LOCAL_STORE_LISTENER_FACTORY_CLASS = "LocalStoreListenerFactoryClass";

    /**
     * Hashtable key for Ping Interval
     */
    public static final String PING_INTERVAL = "pingInterval";


   // ------------------------------------------------------------------
   // Protected data members
   // ------------------------------------------------------------------

   /**
    * Connection factory attributes
    */
   protected Hashtable env;

   /**
    * Pinned so that serialized factories stay compatible when this class changes.
    */
   static final long serialVersionUID = -8933574000518832624L;



   // ------------------------------------------------------------------
   // public instance member functions
   // ------------------------------------------------------------------

	/**
    * Creates a ConnectionFactory object.
    * Defaults most optional connection properties.
    * Caller must set any required properties, such as environment props, locations.
    */
	public ConnectionFactory()
   {
		// Ensures every local persistence key has a value, so the unboxing getters do not throw on
		// a new instance.
		setDefaultLocalPersisProp();
	}


	/**
    * Adds values for various properties to a reference object.
    * Currently this method adds only Local Persistence properties.
    *
    * @param ref         a JNDI reference object
    * @see               #getReference()
    */
	protected void addReferences(Reference ref)
   {
		// local persistence
		if (env != null)
      {
			// Written as strings, because AdministeredObjectFactory parses these keys back from
			// String content.
			if (env.get(ENABLE_LOCAL_STORE) != null)
         {
				ref.add(new StringRefAddr(ENABLE_LOCAL_STORE, String.valueOf(isEnableLocalStore())));
			}
			if (env.get(LOCAL_STORE_DIRECTORY) != null)
         {
				ref.add(new StringRefAddr(LOCAL_STORE_DIRECTORY, getLocalStoreDirectory()));
			}
			if (env.get(LOCAL_STORE_SIZE) != null)
         {
				ref.add(new StringRefAddr(LOCAL_STORE_SIZE, String.valueOf(getLocalStoreSize())));
			}

         if (env.get(RECONNECT_TIMEOUT) != null)
         {
				ref.add(new StringRefAddr(RECONNECT_TIMEOUT, String.valueOf(getReconnectTimeout())));
			}

         if (env.get(RECONNECT_INTERVAL) != null)
         {
        		ref.add(new StringRefAddr(RECONNECT_INTERVAL, String.valueOf(getReconnectInterval())));
            }
		}
	}

	/**
    * Returns the Local Persistence store directory.
    *
    *
    * @return               the Local Persistence store directory
    * @see                  #setLocalStoreDirectory(String)
    */
	public String getLocalStoreDirectory() { return (String) env.get(LOCAL_STORE_DIRECTORY); }

	/**
    * Returns the Local Persistence store size.
    *
    *
    * @return               the Local Persistence store size in bytes
    * @see                  #setLocalStoreSize(long)
    */
	public long getLocalStoreSize() { return ((Long) env.get(LOCAL_STORE_SIZE)).longValue(); }

	/**
    * Returns the Local Persistence store size.
    *
    *
    * @return               the Local Persistence store size in bytes
    * @see                  #setLocalStoreSize(long)
    */
	public Long getLocalStoreSizeLong() { return (Long) env.get(LOCAL_STORE_SIZE); }

	/**
    * Returns the ping interval (in milliseconds) that a VPR broker
    * will ping this connection if idle.  The default (0), means don't ping or the proxy owns the ping.
    *
    * @return               the ping interval in milliseconds 
    * @see                  #setPingInterval(long)
    */
   public long getPingInterval() {     return (getPingIntervalLong()).longValue();    }   

   /**
    * Returns the ping interval (in milliseconds) that a VPR broker
    * will ping this connection if idle.  The default (0) means don't ping or the proxy owns the ping.
    *
    * @return               the ping in milliseconds 
    * @see                  #setPingInterval(long)
    */
   public Long getPingIntervalLong()
   {
      if ( env == null )
      {
         return new Long(0);   
      }
        
      String strObjValue = (String) env.get(PING_INTERVAL);
      if ( strObjValue == null )
      {
         // this property is not a required to be set
         return new Long(0);     
      }
      // Trimmed because the value may come from a Reference string; a non-numeric value throws
      // NumberFormatException.
      return Long.valueOf(strObjValue.trim());      
   }

    
	/**
    * Returns the reconnect time interval (in seconds).
    *
    *
    * @return               the reconnect interval in seconds
    * @see                  #setReconnectInterval(int)
    */
   public int getReconnectInterval()
   {
      // Throws ClassCastException if the value was stored as something other than an Integer.
      return ((Integer) env.get(RECONNECT_INTERVAL)).intValue();    
   }
   
   public Integer getReconnectIntervalInteger()
   {
      return (Integer) env.get(RECONNECT_INTERVAL);    
   }

   
	/**
    * Returns the reconnect timeout(in seconds).
    *
    *
    * @return               the timeout value in seconds
    * @see                  #setReconnectTimeout(int)
    */
   public int getReconnectTimeout()
   {
      return ((Integer) env.get(RECONNECT_TIMEOUT)).intValue();        
   }
   
   public Integer getReconnectTimeoutInteger()
   {
      return (Integer) env.get(RECONNECT_TIMEOUT);    
   }

	/**
    * Returns a reference to the ConnectionFactory to be stored
    * by the Naming Service.
    * <P>
    * The ConnectionFactory is responsible for providing the appropriate
    * factory class, and takes whatever implementation-specific steps
    * are necessary to provide appropriate addressing information.
    *
    *
    * @return               a JNDI Reference to be stored by the Naming Service
    */
	public abstract Reference getReference() throws NamingException;

	/**
    * Indicates whether Local Persistence has been enabled for this ConnectionFactory.
    * <P>
    * Returns <code>true</code> if Local Persistence has been enabled for all future
    * connections to this Destination.
    * If isEnableLocalStore returns <code>true</code> but connection and destination
    * local persisted settings are to false, some messages might not be persisted to
    * local disk based persistence because
    * <UL>
    * <LI>   low memory condition has been reached on the VM</LI>
    * <LI>or Local Persisted Store limit is reached</LI>
    * <LI>or the JMC_DISABLE_DPS user property has been specified</LI>
    * </UL>
    * <P>
    *
    *
    * @return               true if all PERSISTENT messages sent to/from this Destination
    *                          will be persisted to local disk based persistence.
    * @see                  #setEnableLocalStore(boolean)
    */
	public boolean isEnableLocalStore() { return ((Boolean) env.get(ENABLE_LOCAL_STORE)).booleanValue(); }


	/**
    * Indicates whether Local Persistence has been enabled for this ConnectionFactory.
    * <P>
    * Returns <code>true</code> if Local Persistence has been enabled for all future
    * connections to this Destination.
    * If isEnableLocalStore returns <code>true</code> but connection and destination
    * local persisted settings are to false, some messages might not be persisted to
    * local disk based persistence because
    * <UL>
    * <LI>   low memory condition has been reached on the VM</LI>
    * <LI>or Local Persisted Store limit is reached</LI>
    * <LI>or the JMC_DISABLE_DPS user property has been specified</LI>
    * </UL>
    * <P>
    *
    *
    * @return               true if all PERSISTENT messages sent to/from this Destination
    *                          will be persisted to local disk based persistence.
    * @see                  #setEnableLocalStore(boolean)
    */
	public Boolean isEnableLocalStoreBoolean() { return (Boolean) env.get(ENABLE_LOCAL_STORE); }

	// ------------------------------------------------------------------
	// Private
	// ------------------------------------------------------------------

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
		in.defaultReadObject();
		// Reapplies the defaults after deserialization, so a stream whose env lacks these keys
		// still gives working getters.
		setDefaultLocalPersisProp();
	}


    /**
     * Fills only missing keys and never overwrites existing ones. Defaults are local store off,
     * the working directory, a size of 10000, a reconnect timeout of 0 and an interval of 30.
     */
    protected void setDefaultLocalPersisProp()
    {
		// set default local persistent property values
        if (env == null) {
			env = new Hashtable();
		} 
        if (env.get(ENABLE_LOCAL_STORE) == null) {
			env.put(ENABLE_LOCAL_STORE, new Boolean(false));
		}
		if (env.get(LOCAL_STORE_DIRECTORY) == null) {
			try {
				env.put(LOCAL_STORE_DIRECTORY, System.getProperty("user.dir"));
			} catch (SecurityException se) {
				// When reading user.dir is denied, the directory falls back to an empty string
				// instead of failing construction.
				env.put(LOCAL_STORE_DIRECTORY, "");
			}
		}
        if (env.get(LOCAL_STORE_SIZE) == null) {
			env.put(LOCAL_STORE_SIZE, new Long(10000));
		}
		
		if (env.get(RECONNECT_TIMEOUT) == null) {
         env.put(RECONNECT_TIMEOUT, new Integer(0));
      }
		
		if (env.get(RECONNECT_INTERVAL) == null) {
         env.put(RECONNECT_INTERVAL, new Integer(30));
      }		
   } 




	/**
    * Enables or disables Local Persistence for all future connections
    * to this ConnectionFactory.
    * <P>
    * This method changes the value for the environment property <code>ConnectionFactory.ENABLE_LOCAL_STORE</code>.
    * The SonicMQ implementation of <code>ConnectionFactory,{@link ConnectionFactory#isEnableLocalStore()}</code>
    * returns the current <code>ENABLE_LOCAL_STORE</code> property for the ConnectionFactory.
    * </p>
    * <strong>Note:</strong> The value of local persisted property for any given connection instance is
    * a combination of the ConnectionFactory, Connection, Session, Destination, and MessageProducer
    * local persisted properties.  The most restrictive of these properties applies:
    * <UL>
    * <LI>   Connection may be opened with local presistence disabled for all operations</LI>
    * <LI>or Session may be created without local persisted receives for example</LI>
    * <LI>or Destination may be opened with local persistence disabled</LI>
    * <LI>or MessageProducer may be closed</LI>
    * </UL>
    * <P>
    * Local persistence must either be set to <code>true</code> for all link connection
    * parameters (connection factory property, connection property, destination property),
    * and true for the environment property EnableLocalPersistence so that local
    * disk persistence will totally overrided OnDemandQueue behavior for the Queue.
    *
    *
    * @param value          specifies enabling or disabling Local Persistence (default is false)
    * @see                  #isEnableLocalStore()
    */
	public void setEnableLocalStore(boolean value) {
		if (env == null)
			env = new Hashtable();
		env.put(ENABLE_LOCAL_STORE, new Boolean(value));
	}


	/**
    * Enables or disables Local Persistence for all future connections
    * to this ConnectionFactory.
    * <P>
    * This method changes the value for the environment property <code>ConnectionFactory.ENABLE_LOCAL_STORE</code>.
    * The SonicMQ implementation of <code>ConnectionFactory,{@link ConnectionFactory#isEnableLocalStore()}</code>
    * returns the current <code>ENABLE_LOCAL_STORE</code> property for the ConnectionFactory.
    * </p>
    * <strong>Note:</strong> The value of local persisted property for any given connection instance is
    * a combination of the ConnectionFactory, Connection, Session, Destination, and MessageProducer
    * local persisted properties.  The most restrictive of these properties applies:
    * <UL>
    * <LI>   Connection may be opened with local presistence disabled for all operations</LI>
    * <LI>or Session may be created without local persisted receives for example</LI>
    * <LI>or Destination may be opened with local persistence disabled</LI>
    * <LI>or MessageProducer may be closed</LI>
    * </UL>
    * <P>
    * If connection and destination persisted settings are to false, some messages might not be persisted to
    * local disk if low memory conditions exist or Local Persisted Store limits are reached.
    * <p>
    * Local persistence must either be set to <code>true</code> for all link connection
    * parameters (connection factory property, connection property, destination property),
    * and true for the environment property EnableLocalPersistence so that local
    * disk persistence will totally overrided OnDemandQueue behavior for the Queue.
    *
    *
    * @param value          specifies enabling or disabling Local Persistence (default is false)
    * @see                  #isEnableLocalStore()
    */
	public void setEnableLocalStoreBoolean(Boolean value) {
		if (env == null)
			env = new Hashtable();
		env.put(ENABLE_LOCAL_STORE, value);
	}

	/**
    * Replaces the properties of the ConnectionFactory with the specified ones
    * and adds the default local persistence properties that are missing.
    *
    *
    * @param env            the Environment Properties tree
    */
	void setEnv(Hashtable env) {
		// The caller's table is used directly, not copied, so the defaults added next are written
		// into it.
		this.env = env;
		// add default local persisted properties
		this.setDefaultLocalPersisProp();
	}


	/**
    * Sets the Local Persistence store directory.
    * <P>
    * This method changes the value for the environment property <code>Connection.LOCAL_STORE_DIRECTORY</code>.
    * The SonicMQ implementation of <code>ConnectionFactory,{@link ConnectionFactory#getLocalStoreDirectory()}</code>
    * returns the current <code>LOCAL_STORE_DIRECTORY</code> property for the ConnectionFactory.
    * </p>
    *
    *
    * @param name           specifies the Local Persistence store directory name
    * @see                  #getLocalStoreDirectory()
    * @see                  #setLocalStoreSize(long)
    */
	public void setLocalStoreDirectory(String name) {
		if (env == null) {
			env = new Hashtable();
		}
		env.put(LOCAL_STORE_DIRECTORY, name);
	}


	/**
    * Sets the Local Persistence store size used when local persistence is enabled.
    * <P>
    * This method changes the value for the environment property <code>Connection.LOCAL_STORE_SIZE</code>.
    * The SonicMQ implementation of <code>ConnectionFactory,{@link ConnectionFactory#getLocalStoreSize()}</code>
    * returns the current <code>LOCAL_STORE_SIZE</code> property for the ConnectionFactory.
    * </p>
    *
    *
    * @param size           specifies the Local Persistence store size in bytes (default is 10000 bytes)
    * @see                  #getLocalStoreSize()
    * @see                  #setLocalStoreDirectory(String)
    */
	public void setLocalStoreSize(long size) {
		if (env == null) {
			env = new Hashtable();
		}
		env.put(LOCAL_STORE_SIZE, new Long(size));
	}

	/**
    * Sets the Local Persistence store size used when local persistence is enabled.
    * <P>
    * This method changes the value for the environment property <code>Connection.LOCAL_STORE_SIZE</code>.
    * The SonicMQ implementation of <code>ConnectionFactory,{@link ConnectionFactory#getLocalStoreSize()}</code>
    * returns the current <code>LOCAL_STORE_SIZE</code> property for the ConnectionFactory.
    * </p>
    *
    *
    * @param size           specifies the Local Persistence store size in bytes (default is 10000 bytes)
    * @see                  #getLocalStoreSize()
    * @see                  #setLocalStoreDirectory(String)
    */
	public void setLocalStoreSizeLong(Long size) {
		if (env == null) {
			env = new Hashtable();
		}
		env.put(LOCAL_STORE_SIZE, size);
	}

	/**
    * Set the ping interval in milliseconds indicating to the VPR broker
    * the client (plugin) wishes to be pinged if idle.
    * 
    * @param interval       this is the ping interval in milliseconds (0 => none)
    */
   public void setPingInterval(long interval)
   {
      setPingIntervalLong(new Long(interval));
   }
       
   public void  setPingIntervalLong(Long interval)
   {
      if ( env == null )
      {
         env = new Hashtable();
      }   
      // Stored as a String to match the parsing in getPingIntervalLong; a null interval throws
      // NullPointerException here.
      env.put(PING_INTERVAL,interval.toString()); 
   }


	/**
    * Sets the reconnect time interval(in seconds).
    *
    *
    * @param value          specifies the interval in seconds to rety a connection(default is 30 secs)
    * @see                  #getReconnectInterval()
    */
	public void setReconnectInterval(int value) {
		if (env == null)
			env = new Hashtable();
		env.put(RECONNECT_INTERVAL, new Integer(value));
	}

	/**
    * Sets the reconnect time interval(in seconds).
    *
    *
    * @param value          specifies the interval in seconds to rety a connection(default is 30 secs)
    * @see                  #getReconnectInterval()
    */
	public void setReconnectIntervalInteger(Integer value) {
		if (env == null)
			env = new Hashtable();
		env.put(RECONNECT_INTERVAL, value);
	}

	/**
    * Sets the reconnect timeout(in seconds).
    *
    *
    * @param value          specifies the timeout value in seconds(default 0 seconds)
    * @see                  #getReconnectTimeout()
    */
	public void setReconnectTimeout(int value) {
		if (env == null)
			env = new Hashtable();
		env.put(RECONNECT_TIMEOUT, new Integer(value));
	}

	/**
    * Sets the reconnect timeout(in seconds).
    *
    *
    * @param value          specifies the timeout value in seconds(default 0 seconds)
    * @see                  #getReconnectTimeout()
    */
	public void setReconnectTimeoutInteger(Integer value) {
		if (env == null)
			env = new Hashtable();
		env.put(RECONNECT_TIMEOUT, value);
	}

	private void writeObject(ObjectOutputStream out) throws IOException
   {
		out.defaultWriteObject();
	}
}
