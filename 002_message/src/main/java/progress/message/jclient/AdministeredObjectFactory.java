/*
 * Rebuilds destination and connection factory objects from JNDI References, acting as the
 * javax.naming.spi.ObjectFactory for them. getObjectInstance dispatches on the reference's class
 * name: a Topic or Queue is created from its "name" address, while for the four connection factory
 * kinds it copies the string addresses into a Hashtable, converting a few to Boolean, Long or
 * Integer. That table goes to one of four private create methods. Each one constructs the factory
 * from the URL, connect ID, user and password, sets the client ID when present, and hands the
 * whole table over through setEnv. An already deserialized object of one of the six exact classes
 * is returned as is, anything else yields null, and the class keeps no instance state.
 */
package progress.message.jclient;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import progress.message.jclient.xa.XAQueueConnectionFactory;
import progress.message.jclient.xa.XATopicConnectionFactory;

public class AdministeredObjectFactory implements ObjectFactory
{
   /**
    * Name of the reference address holding the client's runtime version; a reference without it is
    * treated as VERSION_2000.
    */
   public static final String VERSION_ID = "versionID";

   public static final String CUR_VERSION = "4.0.1";

   public static final String VERSION_2000 = "2000";

   public static final String VERSION_20001 = "2000.1";

   public static final String VERSION_20005 = "2000.5";

   public static final String VERSION_30 = "3.0";

   public static final String VERSION_35 = "3.5";

   /**
    * Concatenation yields "3.5.1".
    */
   public static final String VERSION_351 = VERSION_35 + ".1";

   public static final String VERSION_40 = "4.0";

   /**
    * Concatenation yields "4.0.1", the same text as CUR_VERSION.
    */
   public static final String VERSION_401 = VERSION_40 + ".1";

   // Destination and ConnectionFactory attributes
   // note there may be object creation requests generated from one client
   // version to a server with a later version, we need to check for the
   // different attributes based on the client version   

   public static final String BROKER_URL = "brokerURL";

   /**
    * Like BROKER_URL and PASSWORD, this address is fetched without a null check on ref.get, so a
    * connection factory reference must contain it.
    */
   public static final String USERNAME = "defaultUserName";

   public static final String PASSWORD = "defaultPassword";

   public static final String CONNECT_ID = "connectID";

   public static final String CLIENT_ID = "clientID";

   public static final String BROKER_LIST = "brokerList";

   public static final String RANDOMIZE_BROKERS = "randomizeBrokers";

   public static final String BROKER_RANDOM_FACTORS = "brokerRandomFactors";

   public static final String LOAD_BALANCING = "loadBalancing";

   public static final String CLIENT_DATA = "clientData";

   public static final String PERSISTENT_DELIVERY = "persistentDelivery";

   public static final String MONITOR_INTERVAL = "monitorInterval";

   /**
    * Unlike most attributes, this one is stored in the property table as a Boolean rather than as
    * the raw string.
    */
   public static final String SELECTOR_AT_BROKER = "isSelectorAtBroker";

   public static final String PING_INTERVAL = "pingInterval";

   public static final String PRETETCH_COUNT = "prefetchCount";

   public static final String PRETETCH_THRESHOLD = "prefetchThreshold";

   /**
    * Starting capacity of the property table; up to 21 distinct keys can be put into it, and
    * Hashtable resizes itself as needed.
    */
   private static final int INITIAL_CAPACITY = 19;
  
   /**
    * The two XA factory types are matched by these fully qualified names, which equal what
    * getName() returns for the imported xa classes.
    */
   private static final String XA_TOPIC_FACTORY_CLASS =
      "progress.message.jclient.xa.XATopicConnectionFactory";

   private static final String XA_QUEUE_FACTORY_CLASS =
      "progress.message.jclient.xa.XAQueueConnectionFactory";


   // ------------------------------------------------------------------
   // Public
   // ------------------------------------------------------------------

   /**
    * AdministeredObjectFactory
    * Default constructor
    */
   public AdministeredObjectFactory()
   {
   }

   /**
    * Only the object argument is examined; name, context and environment are ignored, and the
    * result is a new object, the argument itself, or null.
    */
   public Object getObjectInstance(Object object,
                                   Name name,
                                   Context context,
                                   Hashtable environment) throws Exception
   {
      String className;

      // A Reference whose class name matches none of the six types falls through to the
      // Serializable test below.
      if (object instanceof Reference)
      {
         Reference ref = (Reference) object;
         className = ref.getClassName();

         // Case 1: attempt to build a JClient Destination Object.
         if (className.equals(Topic.class.getName()) ||
             className.equals(Queue.class.getName()))
         {
            // A destination carries only its name; a reference with no "name" address makes
            // ref.get return null, and the getContent call then throws.
            String destName = (String) ref.get("name").getContent();

            if (className.equals(Topic.class.getName()))
            {
               return new Topic(destName);
            }
            return new Queue(destName);
         }
         // Case 2: attempt to build a JClient ConnectionFactory Object
         else if (className.equals(TopicConnectionFactory.class.getName()) ||
                  className.equals(QueueConnectionFactory.class.getName()) ||
                  className.equals(XA_TOPIC_FACTORY_CLASS) ||
                  className.equals(XA_QUEUE_FACTORY_CLASS))
         {
            RefAddr refaddr;
            String strObjValue;
           
            // client runtime version, older clients do not have this attribute    
            String clientVersion = VERSION_2000;
            // Example: a versionID of "3.5" sets clientVersion to "3.5", while a reference without
            // the address keeps "2000", which later suppresses clientID.
            if ( ref.get(VERSION_ID ) != null )
            {
               clientVersion = (String)ref.get(VERSION_ID).getContent();
            }
            		            
            // ----------------------------------------------
            // Construct the ConnectionFactory properties 
            // ----------------------------------------------
            Hashtable ht = new Hashtable(INITIAL_CAPACITY);

            // brokerURL is always required (not optional for creating ConnectionFactory)
            strObjValue = (String) ref.get(BROKER_URL).getContent();
            // For brokerURL, user and password, only a null content is skipped; the address itself
            // has to exist, because ref.get is dereferenced directly.
            if (strObjValue != null)
            {
               ht.put(BROKER_URL, strObjValue);
            }

            // connectID 
            if ((refaddr = ref.get(CONNECT_ID)) != null)
            {
               strObjValue = (String)refaddr.getContent();
               if(strObjValue != null )
               {
                  // A stored value of exactly two double-quote characters stands for an empty
                  // connect ID and is mapped to ""; any other text is kept verbatim.
                  if ( strObjValue.compareTo("\"\"") == 0 )
                  {
                     ht.put(CONNECT_ID, "");   
                  }
                  else
                  {  
                     ht.put(CONNECT_ID, strObjValue);   
                  }
               }
            }

            // default user
            strObjValue = (String) ref.get(USERNAME).getContent();
            if (strObjValue != null)
            {
               ht.put(USERNAME, strObjValue);               
            }

            // default password
            strObjValue = (String) ref.get(PASSWORD).getContent();
            if (strObjValue != null)
            {
               ht.put(PASSWORD, strObjValue);
            }

            // ------------------------
            // optional properties
            // ------------------------

            // broker List
            if ((refaddr = ref.get(BROKER_LIST)) != null)
            {
               // The optional attributes from here on share one pattern: a value is copied only
               // when its address exists and its content is non-null, so absent keys stay out of
               // the table.
               strObjValue = (String) refaddr.getContent();
               if (strObjValue != null)
               {
                  ht.put(BROKER_LIST, strObjValue);
               }
            }

            // randomize Brokers
            if ((refaddr = ref.get(RANDOMIZE_BROKERS)) != null)
            {
               strObjValue = (String)refaddr.getContent();
               if(strObjValue != null )
               {
                  ht.put(RANDOMIZE_BROKERS, strObjValue);
               }
            }

            // broker random factors
            if ((refaddr = ref.get(BROKER_RANDOM_FACTORS)) != null)
            {
               strObjValue = (String)refaddr.getContent();
               if(strObjValue != null )
               {
                  ht.put(BROKER_RANDOM_FACTORS, strObjValue);
               }
            }

            // load balancing
            if ((refaddr = ref.get(LOAD_BALANCING)) != null)
            {
               strObjValue = (String)refaddr.getContent();
               if(strObjValue != null )
               {
                  ht.put(LOAD_BALANCING, strObjValue);
               }
            }
            
            // client data
            if ((refaddr = ref.get(CLIENT_DATA)) != null)
            {
               strObjValue = (String)refaddr.getContent();
               if(strObjValue != null )
               {
                  ht.put(CLIENT_DATA, strObjValue);
               }
            }


            // persistent delivery
            if ((refaddr = ref.get(PERSISTENT_DELIVERY)) != null)
            {
               strObjValue = (String)refaddr.getContent();
               if(strObjValue != null )
               {
                  ht.put(PERSISTENT_DELIVERY, strObjValue);
               }
            }

            // monitor interval
            if ((refaddr = ref.get(MONITOR_INTERVAL)) != null)
            {
               strObjValue = (String)refaddr.getContent();
               if(strObjValue != null )
               {
                  ht.put(MONITOR_INTERVAL, strObjValue);
               }
            }

            // selector at broker
            if ((refaddr = ref.get(SELECTOR_AT_BROKER)) != null)
            {
               strObjValue = (String)refaddr.getContent();
               if(strObjValue != null )
               {
                  // new Boolean(String) gives true only for "true" in any letter case; any other
                  // text, for example "yes", gives false.
                  ht.put(SELECTOR_AT_BROKER, new Boolean(strObjValue));
               }
            }


            // ---------------------------------------------------
            // Default  Local Persistence settings(optional)
            // ---------------------------------------------------

            if ((refaddr = ref.get(ConnectionFactory.ENABLE_LOCAL_STORE)) != null)
            {
               strObjValue = (String) refaddr.getContent();
               if (strObjValue != null)
               {
                  // Converted because isEnableLocalStore casts this entry to Boolean; stored text
                  // "TRUE" becomes true.
                  ht.put(ConnectionFactory.ENABLE_LOCAL_STORE, Boolean.valueOf(strObjValue));
               }
            }

            if ((refaddr = ref.get(ConnectionFactory.LOCAL_STORE_DIRECTORY)) != null)
            {
               strObjValue = (String) refaddr.getContent();
               if (strObjValue != null)
               {
                  ht.put(ConnectionFactory.LOCAL_STORE_DIRECTORY, strObjValue);
               }
            }
            if ((refaddr = ref.get(ConnectionFactory.LOCAL_STORE_SIZE)) != null)
            {
               strObjValue = (String) refaddr.getContent();
               if (strObjValue != null)
               {
                  // Stored as a Long because getLocalStoreSize casts to Long; a non-numeric string
                  // such as "10k" makes Long.valueOf throw NumberFormatException, which propagates
                  // out of getObjectInstance.
                  ht.put(ConnectionFactory.LOCAL_STORE_SIZE, Long.valueOf(strObjValue));
               }
            }
            if ((refaddr = ref.get(ConnectionFactory.RECONNECT_TIMEOUT)) != null)
            {
               strObjValue = (String) refaddr.getContent();
               if (strObjValue != null)
               {
                  // Both reconnect values become Integer to match the casts in getReconnectTimeout
                  // and getReconnectInterval; for example "60" becomes 60, while a blank or
                  // decimal string throws NumberFormatException.
                  ht.put(ConnectionFactory.RECONNECT_TIMEOUT, Integer.valueOf(strObjValue));
               }
            }
            if ((refaddr = ref.get(ConnectionFactory.RECONNECT_INTERVAL)) != null)
            {
               strObjValue = (String) refaddr.getContent();
               if (strObjValue != null)
               {
                  ht.put(ConnectionFactory.RECONNECT_INTERVAL, Integer.valueOf(strObjValue));
               }
            }         
            
            // ---------------------------------------------------
            // Ping interval(optional)
            // ---------------------------------------------------
            if ((refaddr = ref.get(PING_INTERVAL)) != null)
            {
               strObjValue = (String) refaddr.getContent();
               if (strObjValue != null)
               {
                  // Kept as a String because getPingIntervalLong reads this entry as a String and
                  // trims it before parsing, so " 5000 " ends up as 5000.
                  ht.put(PING_INTERVAL, strObjValue);
               }
            }
            
            // ---------------------------------------------------
            // Prefetch settings(optional)
            // ---------------------------------------------------
            if ((refaddr = ref.get(PRETETCH_COUNT)) != null)
            {
               strObjValue = (String)refaddr.getContent();
               if(strObjValue != null )
               {
                  ht.put(PRETETCH_COUNT, strObjValue);
               }
            }

            if ((refaddr = ref.get(PRETETCH_THRESHOLD)) != null)
            {
               strObjValue = (String)refaddr.getContent();
               if(strObjValue != null )
               {
                  ht.put(PRETETCH_THRESHOLD, strObjValue);
               }
            }

            // ---------------------------------------------------
            // Client ID property name
            // ---------------------------------------------------
            // first check if this is a version later than 2000
            if (clientVersion.compareTo(VERSION_2000) > 0 )
            {
               // clientID
               if ((refaddr = ref.get(CLIENT_ID)) != null)
               {
                  // The version test is a lexicographic String comparison. "2000.1" sorts after
                  // "2000" as a longer string with the same prefix, and "3.5" sorts after it
                  // because '3' > '2', so both read clientID. The default "2000" compares equal
                  // and skips it, and the empty-quote mapping works as it does for connectID.
                  strObjValue = (String) refaddr.getContent();
                  if (strObjValue != null)
                  {
                     if ( strObjValue.compareTo("\"\"") == 0 )
                     {
                        ht.put(CLIENT_ID, "");   
                     }
                     else
                     {  
                        ht.put(CLIENT_ID, strObjValue);   
                     }
                  }
               }
            }

            // ---------------------------------------------------
            // Create the admin object
            // ---------------------------------------------------
		
		
            if (className.equals(TopicConnectionFactory.class.getName()))
            {
               // The dispatch repeats the class-name match made above, so exactly one of the four
               // create methods runs, and it receives the fully built table.
               return createTopicConnectionFactory(ht);
            }

            if (className.equals(QueueConnectionFactory.class.getName()))
            {
               return createQueueConnectionFactory(ht);
            }

            if (className.equals(XA_TOPIC_FACTORY_CLASS))
            {
               return createXATopicConnectionFactory(ht);
            }

            if (className.equals(XA_QUEUE_FACTORY_CLASS))
            {
               return createXAQueueConnectionFactory(ht);
            }
         }
      }

      // Already deserialized objects are accepted only if they are exactly one of the six types. Any
      // other object, a subclass or a foreign Reference included, gives null so other factories are tried.
      if (object instanceof Serializable) // SonicMQ Objects are Serializable
      {
         className = object.getClass().getName();

         if (!className.equals(Topic.class.getName()) &&
             !className.equals(Queue.class.getName()) &&
             !className.equals(TopicConnectionFactory.class.getName()) &&
             !className.equals(QueueConnectionFactory.class.getName()) &&
             !className.equals(XA_TOPIC_FACTORY_CLASS) &&
             !className.equals(XA_QUEUE_FACTORY_CLASS))
         {
            return null;
         }

         // The object is returned unchanged rather than rebuilt.
         return object;
      }

      // couldn't create an admin object
      return null;
   }


   // ------------------------------------------------------------------
   // Private
   // ------------------------------------------------------------------

   /**
    * Attempt to build a QueueConnectionFactory.
    */
   private QueueConnectionFactory createQueueConnectionFactory(Hashtable ht) throws Exception
   {
      // required properties
      String brokerURL = (String)ht.get(BROKER_URL);
      String connectID = (String)ht.get(CONNECT_ID);
      String defaultUser = (String)ht.get(USERNAME);
      String defaultPassword = (String)ht.get(PASSWORD);
      // The arguments come straight from ht, so connectID is null when the reference had no
      // connectID address, and the others are null when their content was null.
      QueueConnectionFactory queueCF = new QueueConnectionFactory(brokerURL, connectID, defaultUser,
                                                                  defaultPassword);

      // optional properties
      String strObjValue;

      // CLIENT_ID exists in ht only for references whose version compares above "2000", so older
      // references never set a client ID here.
      if ((strObjValue = (String)ht.get(CLIENT_ID)) != null)
      {
         queueCF.setClientID(strObjValue);
      }

      // set all the properties including optionals
      queueCF.setEnv(ht);

      // By now setEnv has made ht itself the factory's environment and has filled any missing
      // local-store and reconnect entries with defaults: false, the user.dir property, 10000, 0
      // and 30.
      return queueCF;
   }


   /**
    * Attempt to build a TopicConnectionFactory.
    */
   private TopicConnectionFactory createTopicConnectionFactory(Hashtable ht) throws Exception
   {
      // required properties
      String brokerURL = (String)ht.get(BROKER_URL);
      String connectID = (String)ht.get(CONNECT_ID);
      String defaultUser = (String)ht.get(USERNAME);
      String defaultPassword = (String)ht.get(PASSWORD);
      // Follows the same construction steps as createQueueConnectionFactory, building the topic
      // type instead.
      TopicConnectionFactory topicCF = new TopicConnectionFactory(brokerURL,
                                                                  connectID,
                                                                  defaultUser,
                                                                  defaultPassword);

      // optional properties
      String strObjValue;

      if ((strObjValue = (String)ht.get(CLIENT_ID)) != null)
      {
         topicCF.setClientID(strObjValue);
      }

      // set all the properties including optionals
      topicCF.setEnv(ht);

      return topicCF;
   }


   /**
    * Attempt to build a XAQueueConnectionFactory.
    */
   private Object createXAQueueConnectionFactory(Hashtable ht) throws Exception
   {
      // required properties
      String brokerURL = (String)ht.get(BROKER_URL);
      String connectID = (String)ht.get(CONNECT_ID);
      String defaultUser = (String)ht.get(USERNAME);
      String defaultPassword = (String)ht.get(PASSWORD);
      // The XA variants return Object, and setEnv is reached through a ConnectionFactory cast,
      // which compiles here because setEnv is package-private in this same package.
      XAQueueConnectionFactory xaQCF = new XAQueueConnectionFactory(brokerURL,
                                                                    connectID,
                                                                    defaultUser,
                                                                    defaultPassword);

      // optional properties
      String strObjValue;

      if ((strObjValue = (String)ht.get(CLIENT_ID)) != null)
      {
         xaQCF.setClientID(strObjValue);
      }

      // set all the properties including optionals
      ((ConnectionFactory) xaQCF).setEnv(ht);

      return xaQCF;
   }


   /**
    * Attempt to build a XATopicConnectionFactory.
    */
   private Object createXATopicConnectionFactory(Hashtable ht) throws Exception
   {
      // required properties
      String brokerURL = (String)ht.get(BROKER_URL);
      String connectID = (String)ht.get(CONNECT_ID);
      String defaultUser = (String)ht.get(USERNAME);
      String defaultPassword = (String)ht.get(PASSWORD);
      XATopicConnectionFactory xaTopicCF = new XATopicConnectionFactory(brokerURL,
                                                                        connectID,
                                                                        defaultUser,
                                                                        defaultPassword);

      // optional properties
      String strObjValue;

      // As with the other three create methods, a client ID is set only when the reference version
      // allowed CLIENT_ID into the table.
      if ((strObjValue = (String)ht.get(CLIENT_ID)) != null)
      {
         xaTopicCF.setClientID(strObjValue);
      }

      // set all the properties including optional
      ((ConnectionFactory) xaTopicCF).setEnv(ht);

      return xaTopicCF;
   }
}
