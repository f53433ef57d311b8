package progress.message.zclient;

import java.io.PrintStream;

import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;

public final class SessionConfig
{
  public static final byte SELECTOR_AT_BROKER_SESSION_VERS = 24;
  public static boolean CONFIGURED = false;
  public static boolean DEBUG = false;

  /**
   * Flow debugging capability, currently used in StreamedSession
   */
  public static boolean FLOW_DEBUG = false;

  /**
   * String representing the comma-separated list of debug trace PrintStream
   * classes to be turned on, or "all" if for all trace PrintStream classes to be 
   * turned on.
   */
  public static String DEBUG_NAME = null;
  
  public static boolean IN_BROKER = false;

  /**
   * Port number passed in via Swizzle req from the jclient
   */
  public static int PORT = 0;
  
  /**
   * Input/output buffer size set by application
   */
  public static int BUFFER_SIZE = 0;

  public static String PKG = "progress.message.client";

  /**
   * The current version of the session protocol
   */
  public final static byte SESSION_VER = 24;
                                                                             
  public final static String RELEASE_NAME = Version.RELEASE_NAME;

  public final static short MAJOR_VERSION = 4;
  public final static byte MINOR_VERSION = 0;
  public final static int BUILD_NUMBER = 106;
  
  //supported client versions 
  public  final static byte[] SUPPORTED_CLIENT_SESSION_VERS = new byte[] {
      22,
      23,
      24
  };
    
  // Optimization to exclude recipientID from SID for 
  // queues.  Clients will not exchange recipientID
  // information if they both are downrevved below
  // this version.
  public  final static byte EARLIEST_OPEN_QUEUERECEIVER_OPTIMIZATION_VER = 24;

  /**
   * DO NOT change the character strings of these error symbols,
   * without doing extensive checking of the code.
   */
  public final static String RELEASE =
      prAccessor.getString("STR142");

  //############################################################################
  // Database version numbers. These specify the version of the persistent 
  // broker database for that release.
  // The ABS version is the absolute version number (unique among all releases), 
  // the REL version is the major version for the minor release.
  //############################################################################
  public final static int ABS_BROKER_DB_VERSION = 400000;
  public final static int REL_BROKER_DB_VERSION = 0;

  public final static String APP_NAME =
      prAccessor.getString("STR143");

  public final static String COPYRIGHT =
      prAccessor.getString("STR144");

  public static final String ISYS = "$ISYS";
  public static final String SYS  = "$SYS";
  public static final String QSYS = "$QSYS";

  public static final String USERS = "USERS";
  public static final String USERS_PREFIX = ISYS + "." + USERS;

  /**
   * The characters will be used to create admin destinations and will be used
   * for filtering queue names.
   * DO NOT change "admin" without doing an extensive checking of the code, any place that
   * calls methods like startsWith
   */
  public static final String ADMIN_PREFIX = ISYS + "." + "admin";

  /* JMS Support */
  
  /**
   * Used to generate Appids for JMS connoections, queue sessions and pub/sub
   * sessions. If this string ever changes, change code in getConnectIDFromSessionAppID
   * as well. This is used as follows:
   * <p>
   * connectionId = <connectionFactoryID>$CONNECTION$
   * sessionId    = <connectionFactoryID>$SESSION$
   */
  public static final String JMS_CONNECTION_APPID_SUFFIX        = "$CONNECTION$";
  public static final String JMS_SESSION_APPID_SUFFIX           = "$SESSION$";
  public static final String JMS_QUEUE_RECEIVER_APPID_SUFFIX    = "$QR$";
  public static final String JMS_QUEUE_BROWSER_APPID_SUFFIX     = "$QB$";

  /**
     Used to generate $DURABLE$ and $NONDURABLE$ SubscriberIDs.
     appidPrefix becomes JMS_DURABLE_APPID_PREFIX
  */
  public static final String JMS_DURABLE_APPID_PREFIX    = "$DURABLE$";
  public static final String JMS_NONDURABLE_APPID_PREFIX = "$NONDURABLE$";

  /**
   * Used for making Temporary Topic and Temporary Queue appIDs.
   */
  public static final String JMS_TEMPORARY_QUEUE_APPID_SUFFIX        = "TemporaryQueues";
  public static final String JMS_TEMPORARY_TOPIC_APPID_SUFFIX        = "TemporaryTopics";
  public static final String JMS_CONNECTION_CONSUMER_APPID_SUFFIX    = "$CC$";
  public static final String JMS_DURABLE_CC_APPID_SUFFIX             = "$DURABLE$$CC$";
  public static final String JMS_TOPIC_CC_APPID_SUFFIX               = "$CC$$TS$";
  public static final String JMS_QUEUE_CC_APPID_SUFFIX               = "$CC$$QR$";
  /**
   * used as topic namespace for temporary destinations
   */
  public static final String JMS_TEMPORARY_QUEUE_PREFIX = USERS_PREFIX + "." + JMS_TEMPORARY_QUEUE_APPID_SUFFIX;
  public static final String JMS_TEMPORARY_TOPIC_PREFIX = USERS_PREFIX + "." + JMS_TEMPORARY_TOPIC_APPID_SUFFIX;
  public static final String JMS_TEMPORARY_QUEUE_FULL_PREFIX = "$Q." + JMS_TEMPORARY_QUEUE_PREFIX;

  /**
   * opcodes and subjects used by the sonicmq service
   */
  public final static String  REPLY_OP     = "reply";
  public final static int     REPLY_SCODE = -1836570336;
  
  public final static String  QOPCACHE_OP     = "QopCache";
  public final static int     QOPCACHE_SCODE = -434361444;
  
  public final static String  SWIZZLE_OP = "Swizzle" ;
  public final static int     SWIZZLE_SCODE = -54234532;
  
  /**
   * Filenames for NT OS services
   */
  public final static String RNI_DLL_FILE = "ohmsbroker";
  public final static String JNI_DLL_FILE = "ohbroker";
  public final static String NETWARE_NLM_FILE = "broker";

  /**
   * Reserved Security Subject name
   * Added in order to distinguish the Subject Replies in the Subject READ ACL
   */
  public static final String RootSubject = "$SonicMQ-Root-Subject";


  /* Commands are defined in the packages that require them. */
  public final static String CONNECT_UNKNOWN_CODE =
      prAccessor.getString("STR145");

  public final static String  NOT_AVAILABLE =
      prAccessor.getString("STR146");

  public final static String  ARG_IS_NULL =
       prAccessor.getString("STR148");

  public final static String  NO_REQUEST =
      prAccessor.getString("STR149");

  public final static String PARAM_IS_NULL =
      prAccessor.getString("STR150");

  public final static String  CANT_CONNECT_UNITOFWORK =
      prAccessor.getString("STR151");

  public final static String  CANT_DISCONNECT_UNITOFWORK =
      prAccessor.getString("STR152");

  public final static String BAD_HOST_FORMAT =
      prAccessor.getString("STR153");

  public final static String  CONNECT_MAX_EXCEEDED =
      prAccessor.getString("STR154");

  public final static String  CONNECT_LOW_LEVEL_ERR =
      prAccessor.getString("STR155");

  public final static String  CONNECT_DROPPED =
      prAccessor.getString("STR156");

  public final static String CONNECT_REJECTED =
      prAccessor.getString("CONNECT_REJECTED");

  public final static String CONNECT_EXCEPTION =
      prAccessor.getString("STR157");

  public final static String  UNKNOWN_CODE =
      prAccessor.getString("STR158");

  public final static String  UNKNOWN_REQ_CODE =
      prAccessor.getString("STR159");

  public final static String  ERRMSG_TXN_ACC_VIOL =
      prAccessor.getString("STR160");

  public final static String ERRMSG_TXN_SEQ_ERR =
      prAccessor.getString("STR161");

  public final static String REQ_TIMEOUT =
      prAccessor.getString("STR162");

  public final static String ADMIN_CLIENT_DEAD =
      prAccessor.getString("STR163");

  public final static String INVALID_BEG_TXN_REPLY =
      prAccessor.getString("STR164");

  public final static String  SUB_REQ_ERROR =
      prAccessor.getString("STR165");

  public final static String MALFORMED_EXCEPTION =
      prAccessor.getString("STR166");

  public final static String  IB_CONNECT_REFUSED =
      prAccessor.getString("STR167");

  public static final String MSG_TOO_LARGE =
      prAccessor.getString("MSG_TOO_LARGE");

  /* This error message is returned in Producer.send() when the client has 
   * to wait too long for the Queue to free up flow control.
   */
  public final static String MSG_BLOCKED_DUE_TO_FLOW_CONTROL =
      prAccessor.getString("QUEUE_DEST_BLOCKED");

  /* This error message is returned in Connection constructor, if the 
   * max # of connections from a single IP address is exceeded
   */
  public static final String IP_ADDRESS_MAX_EXCEEDED =
                             prAccessor.getString("IPAddressLimitExceeded");

  public final static String  ERRMSG_QUEUE_NOT_FOUND =
      prAccessor.getString("STR178");


  /* needed for message created within jclient for internal
     messaging */
  public final static String CLIENT_LANGUAGE = "us";

  /**
   * Time to wait for a disconnect to complete.
   */
  public final static int DISCONNECT_TIMEOUT = 30;

  /**
   * Time to wait for pings
   */
  public final static int HTTP_PING_TIMEOUT = 30;

  /**
   * Size of http request
   */
  public final static int HTTP_REQUEST_SIZE = 4 * 1024;

  /**
   *These statics are part of the interface between JClient and the Broker.
   * They define the way transactional
   * requests are handled by each. DO NOT change
   * the numerical value.
   */
  public final static short TXN_SUCCESS = (short) 0;
  public final static short TXN_PARAM_ERR = (short) 1;
  public final static short TXN_NOT_FOUND = (short) 2;
  public final static short TXN_SEQ_ERR = (short) 3;
  public final static short TXN_ABORT = (short) 4;
  public final static short TXN_REQDATA_ERR = (short) 5;
  public final static short TXN_ACC_VIOL = (short) 6;
  public final static short TXN_INDEX_ALREADY_EXISTS = (short) 7;
  public final static short TXN_DATABASE_EXCEPTION = (short) 8; 
  public final static short TXN_INVALID_DATA = (short) 9; 
  public final static short TXN_INDICES_NOT_SUPPORTED = (short) 10; 
  public final static short TXN_XA_DUPLICATE_XID = (short) 11;
  public final static short TXN_XA_NO_XID = (short) 12; 
  public final static short TXN_INDEX_ACTIVE = (short) 13; 
  public final static short TXN_INDEX_COMPLETE = (short) 14; 
  public final static short TXN_RECORD_NOT_FOUND = (short) 15;

  /**
   * The following statics are defined so Messages sent to locations in the Broker can
   * be routed correctly.
   */

  /**
   * In Doubt Transactions. These are published by the broker to subject
   * $SYS.TRANSACTION.IN-DOUBT.
   */
  public final static String IN_DOUBT_TXN_SUBJ = "$SYS.TRANSACTION.IN-DOUBT";

  /**
   * Transaction Idle Timeout topics. Same as above, different event.
   */
  public final static String TXN_IDLE_TIMEOUT_SUBJ = "$SYS.TRANSACTION.IDLE_TIMEOUT";

  /**
   * Message delivery requirement for in-doubt transactions.
   */
  public final static int IN_DOUBT_TXT_SUBJ_QOP = 0;

  /**
   * Characters used for tokenizing in a subject name, set by sessionLoadConfig
   */
  public static char defaultDOT;
  public static char defaultSINGLELEVEL;
  public static char defaultMULTILEVEL;

  /**
   * Error code when administratively closing client connections to the broker.
   */
  public final static int ERROR_EXIT_CODE = 1;

  /**
   * The default maximum buffer size when bufferring undelivered messages.
   */
  public static final int OUTPUT_BUFFER_SIZE = 250000; // bytes

  /**
   * If there are lots of different priorities (and the size of each message is relatively
   * large), MIN_BUFFER_SIZE_PER_USER_PRIORITY limits the buffer memory allocation for a
   * particular priority (on the client JVM).  Take this into consideration when tuning
   * OUTPUT_BUFFER_SIZE.  Multiply MIN_BUFFER_SIZE_PER_USER_PRIORITY by the number of
   * user priorities to get a total buffering requirement.  Then set OUTPUT_BUFFER_SIZE
   * to some multiple (even 1 is OK) of that total buffering requirement, presuming you
   * have sufficient memory.  Otherwise, dial down this value.
   */
  public static final int MIN_BUFFER_SIZE_PER_USER_PRIORITY = 5000; // bytes

  /**
   * This is the output buffer size, in bytes, used for high priorities.
   */
  public static final int PRIORITY_OUTPUT_BUFFER_SIZE = 50000;

  /**
   * This is the size in bytes for the input queues on each connection.
   */
  public static final int INPUT_QUEUE_SIZE = 1000000;

  /**
   * This is the input queue size, in bytes, used for high priorities.
   */
  public static final int PRIORITY_INPUT_QUEUE_SIZE = 100000;

  public static final int IO_BUFFER_SIZE = 10240; // bytes

  public static int FLOW_CONTROL_RESTART_THRESHOLD = 1000;
  
  /**
   * The number of bits to use for encryption using DES. The default size 
   * is 56, The valid values are 0, 40 and 56
   */
  private static int keyBits = 56;

  /**
   * The maximum number of application subjects cached on the client side. Once
   * these many sebscribers are registered with the broker, any new application
   * subject will be used as is without being attached to a reply/request subject
   * 
   * This is defined on a per connection basis
   */
  public static final int MAX_CLIENT_SUBJECT_CACHE = 500;  

  /**
   * Runtime diagnostic controls
   */
  /**
   * System property name for diagnostic level.
   */
  public static final String PROPERTY_DIAGNOSTIC_LEVEL = "messaging.diagnosticLevel";
  /** Default value for diagnostic level */
  public static final String DEFAULT_DIAGNOSTIC_LEVEL = "0";

  /**
   * System property name for the "debug" thread name,
   * See {@link DebugState#setDebugThreadName}.
   */
  public static final String PROPERTY_DEBUG_THREAD_NAME = "messaging.debugThreadName";

  /**
   * Diagnostic controlled features
   */
  /**
   * Indicates whether that client code and local Broker should display
   * diagnostic information about connections at the console.
   */
  public static boolean LOG_CONNECTION_DIAGNOSTICS = false;

  /**
   * Class name for the (default) SSLProvider implementation.
   */
  public static String SSL_PROVIDER_CLASS =
    "progress.message.net.ssl.jsafe.jsafeSSLImpl";

  /**
   * Prefix to strip off of current session apps' Subject String when returning
   * Subject Strings to user code.
   */
  public static String REQUEST_TMP_APPID =  "$RQSTTMPAPPID$";

  public static String TMP_APPID_PREFIX =  "$TMPAPPID$";


  /**
   * Property to control socket tuning.  When enabled, Nagle's algorithm is disabled.
   */
  public static boolean TCP_NODELAY = false;
  static {
    try {
      TCP_NODELAY = ! System.getProperty("SonicMQ.TCP_NODELAY", "true").equalsIgnoreCase("FALSE");
    }
    catch (SecurityException ex) {
      logln("SonicMQ.TCP_NODELAY - Invalid property; permission denied");
    }
  }

  /**
   * The following are the default ZClient transport characteristics.
   */

  /**
   * Default message timeout for a transport message from system
   * messages sent by the client, in milliseconds.
   */
  public static int DEFAULT_CHANNEL_TIMEOUT = 60000; 

  /**
   * Default interval between retry attempts, in milliseconds.
   */
  public static int DEFAULT_RETRY_INTERVAL = 10000; 

  /**
   * Default number of retry attempts over a problematic connection.
   */
  public static int DEFAULT_RETRY_COUNT = 10; 

  /**
   * Default transport window size, in packets.
   */
  public static int DEFAULT_WINDOW_SIZE = 10; 

  /**
   * Default transport fragment size, in bytes.
   */
  public static int DEFAULT_FRAGMENT_SIZE = 1024; 

  // Apply the diagnostic level, debug trace names and debug thread name
  // from the system properties
  static {
    int level = 0;
    try {
      level = Integer.parseInt(System.getProperty(PROPERTY_DIAGNOSTIC_LEVEL, DEFAULT_DIAGNOSTIC_LEVEL));
    }
    catch (NumberFormatException ex) {
      logln("Invalid diagnostic level; using default");
    }
    catch (SecurityException ex) {
      level = Integer.parseInt(DEFAULT_DIAGNOSTIC_LEVEL);
    }
    DebugState.setDiagnosticLevel(level);
    // Bit 0 of the diagnostic level turns on connection diagnostics; level 3 enables it, level 2
    // does not.
    LOG_CONNECTION_DIAGNOSTICS = (level & 1) > 0;
    if (!IN_BROKER) {
      try {
        DEBUG_NAME = System.getProperty("SonicMQ.DEBUG_NAME", null);
        DebugState.parse(DEBUG_NAME);
      }
      catch (SecurityException ex) {
        logln("Invalid property; permission denied");
      }
    }
    boolean debugThreadName;
    try {
      // Boolean.getBoolean reads the named system property and is true only for "true", ignoring
      // case.
      debugThreadName = Boolean.getBoolean(PROPERTY_DEBUG_THREAD_NAME);
    }
    catch (SecurityException ex) {
      debugThreadName = false;
    }
    DebugState.setDebugThreadName(debugThreadName);
  }

  /**
   * These level indexes must agree with the order of appends in getDirectedSubject: op at 2, user
   * at 3, app at 4, client host at 5, broker host at 6.
   */
  public static final int DIRECTED_SUBJ_NUM_LEVELS = 7;

  public static final int DIRECTED_ADDR_LENGTH = 30;
  public static final int DIRECTED_SUBJ_UID_LEVEL = 3;
  public static final int DIRECTED_SUBJ_APPID_LEVEL = 4;
  public static final int DIRECTED_SUBJ_COLLECTIVE_LEVEL = 5;
  public static final int DIRECTED_SUBJ_BROKER_LEVEL = 6;
  public static final int DIRECTED_SUBJ_OP_LEVEL = 2;

  /**
   * Builds "$ISYS.admin.<userID>.<appID>"; getUidFromAdminSubject and getAppidFromAdminSubject
   * parse this same layout back, so the separators and their order must stay in step with them.
   */
  public static final String getAdminPrefix(String userID, String appID)
  {
    return new StringBuffer(SessionConfig.ADMIN_PREFIX)
                                 .append(".")
                                 .append(userID)
                                 .append(".")
                                 .append(appID)
                                 .toString();
  }

  /**
   * The appID segment starts after ADMIN_PREFIX, a dot, the userID and another dot. The subject
   * must hold a further "." after the appID, or indexOf returns -1 and substring throws.
   */
  public static final String getAppidFromAdminSubject(String subject)
  {
    int start = SessionConfig.ADMIN_PREFIX.length() + 1 +
                 getUidFromAdminSubject(subject).length()  + 1;
    int end = subject.indexOf(".", start);

    return subject.substring(start, end);
  }

  public static final String getClientPrefix()
  {
    return new StringBuffer(SessionConfig.SYS).append(".")
                                              .append("client")
                                              .append(".").toString();
  }

  /**
   * Returns everything before the last "$SESSION$", so "cf1$SESSION$" yields "cf1". A null or
   * non-session appid is rejected with IllegalArgumentException rather than returning an empty id.
   */
  public static String getConnectIDFromSessionAppID(String appid)
  {
    if(appid == null || appid.indexOf(JMS_SESSION_APPID_SUFFIX) < 0){
      throw new IllegalArgumentException(appid + " not a session appid");
    } else {
      return appid.substring(0, appid.lastIndexOf(JMS_SESSION_APPID_SUFFIX));
    }
  }

  /** 
    * Given a $NONDURABLE$ subscriber id, extract the ClientID associated
    * with it.
    * <pre>
    * getConnectIDFromSubscriberAppid("ClientId01$NONDURABLE$") -> 
    *        "ClientId01"
    * </pre>
    */
  public static String getConnectIDFromSubscriberAppid(String appid)
  {
    if (appid == null || appid.indexOf(JMS_NONDURABLE_APPID_PREFIX) < 0){
      throw new IllegalArgumentException(appid + " not a nondurable " +
                                         "subscriber appid");
    } else {
      return appid.substring(0, appid.lastIndexOf(JMS_NONDURABLE_APPID_PREFIX));
    }
  }

  /**
   * Builds "$ISYS.USERS.<op>.<user>.<app>.<clientHost>.<serverHost>". Split on dots, the levels
   * sit at 0 to 6, matching DIRECTED_SUBJ_NUM_LEVELS and the *_LEVEL indexes above, provided no
   * part holds a dot.
   */
  public static final String getDirectedSubject(String userID,
                                  String appID, String clientHostName,
                                  String serverHostName, String opName)
  {
    return new StringBuffer(SessionConfig.USERS_PREFIX)
                                        .append(".")
                                        .append(opName)
                                        .append(".")
                                        .append(userID)
                                        .append(".")
                                        .append(appID)
                                        .append(".")
                                        .append(clientHostName)
                                        .append(".")
                                        .append(serverHostName)
                                        .toString();
  }

  public static final String getDirectedSubjectPrefix(String opName)
  {
    return new StringBuffer(SessionConfig.USERS_PREFIX)
                                       .append(".")
                                       .append(opName)
                                       .toString();
  }
    
  /**
    * Extracts the clientID from a $DURABLE$ subscriber appid.<br>
    * Example, appid=$DURABLE$ClientId01$SubName would return
    * "ClientId01".
    */
  public static String getDurableJMSClientIDFromAppid(String appid)
  {
    if(appid == null || appid.indexOf(JMS_DURABLE_APPID_PREFIX) < 0){
      throw new IllegalArgumentException(appid + " not a durable subscriber appid");
    }
    else {
      return appid.substring(JMS_DURABLE_APPID_PREFIX.length(), appid.lastIndexOf("$"));
    }
  }

  /**
    * Extracts the durable subscription name from a $DURABLE$ subscriber appid.
    */
  public static String getDurableSubNameFromAppid(String appid)
  {
    if(appid == null || appid.indexOf(JMS_DURABLE_APPID_PREFIX) < 0){
      throw new IllegalArgumentException(appid + " not a durable subscriber appid");
    }
    else {
      return appid.substring(appid.lastIndexOf("$") + 1);
    }
  }


  /**
   * This returns the number of bits that must be used when encrypting packets.
   * It defaults to 56. The valid values are 0, 40, and 56
   *
   * @return the number of bits to be used, one of 0, 40, or 56.
   */
  public static int getKeyBits()
  {
    return keyBits;
  }

  /**
   * This returns a handle to a non null PrintStream to log debug or informational
   * messages.  Log is used by the client package for logging
   */
  public static PrintStream getLog()
  {
    return System.out;
  }

  /**
   * The userID starts one character past ADMIN_PREFIX, skipping the dot. A subject without a
   * following "." makes end -1 and substring throws; a null subject throws NullPointerException.
   */
  public static final String getUidFromAdminSubject(String subject)
  {
    int start = SessionConfig.ADMIN_PREFIX.length() + 1;
    int end = subject.indexOf(".", start);

    return subject.substring(start, end);
  }

  public static final String getUserAdminPrefix(String userID, String appID)
  {
    return new StringBuffer(SessionConfig.SYS).append(".")
                                 .append("admin")
                                 .append(".")
                                 .append(userID)
                                 .append(".")
                                 .append(appID)
                                 .toString();
  }

  /**
    * Look into appids to see if they were generated for JMSSessions or not.
    * This will have to change if we support generation of JMSSessions like this:
    * SessionsCreated["0.$SESSION$], SessionsCreated["1.$SESSION$], ...
    */
  public static boolean isJMSSession(String appidIn){
    // Any appid that contains "$SESSION$" anywhere counts, not only at its end.
    if(appidIn.indexOf("$SESSION$") < 0) return false;
    return true;
  }

  /**
   * Returns true for $SYS, $ISYS and $QSYS subjects.
   */
  public final static boolean isSystemSubject(String subject)
  {
    if (subject.startsWith(SessionConfig.SYS) ||
        subject.startsWith(SessionConfig.ISYS) ||
        subject.startsWith(SessionConfig.QSYS))
    {
       return true;
    }
    return false;
  }

  /**
   * This is used by debug prints.  It is very important to flush the stream
   * so that log statements in debug mode will appear in proper order with respect
   * to exceptions.
   * @param msg String to be printed onto console.
   */
  public static void log(String msg)
  {
    getLog().print(msg);
    getLog().flush();
  }

  /**
   * This is just a convenience
   * @param msg String to be printed with new line to output stream
   */
  public static void logln(String msg)
  {
    getLog().println(msg);
  }

  /**
   * Sets the default session configuration values.
   */
  public static void sessionLoadConfig()
  {
    defaultDOT = '.';
    defaultSINGLELEVEL = '*';
    defaultMULTILEVEL = '#' ;
    PORT = 2506 ; 
    DEBUG = false;
    CONFIGURED = false;
  }


  /**
   * Set the crypto key size.
   * @param keyBitsIn The number of bits in the DES key: 0, 40 or 56
   */
  public static void setKeyBits(int keyBitsIn)
  {
    // Only 0, 40 and 56 are accepted. Any other value throws before keyBits changes, so a failed
    // call leaves the old size in place.
    if (keyBitsIn != 56 && keyBitsIn != 40 && keyBitsIn != 0)
    {
      throw new EAssertFailure(prAccessor.getString("STR169"));
    }
    keyBits = keyBitsIn;
  }

  /**
   * Convert the clientId and hostId into a unique client id.
   */
  public static final long stringToClientId(String clientId, String hostId)
  {
    long value = 0;
    int hcode = SubjectUtil.computeSCode(hostId, 0, hostId.length());
    value = hcode;
    value = value << 32;
  
    int ccode = SubjectUtil.computeSCode(clientId, 0, clientId.length());
    value |= ccode &0x00000000ffffffffL;
    return value;
  }
}
