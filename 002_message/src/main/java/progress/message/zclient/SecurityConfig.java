/*
 * Holds the security constants shared by client and server code as static fields, plus one helper,
 * addPrefix, that builds names under the secret database prefix. The constants fall into groups:
 * request function names, protection attribute codes, default principal and group names, error
 * numbers, subject names built by joining SECURITY_PREFIX with a keyword, response status codes,
 * authentication message ids, and localized error messages. The message strings are fetched by key
 * through prAccessor.getString in static field initializers. That lookup therefore runs once, when
 * the class is first initialized, and an unchecked exception thrown there surfaces as a class
 * initialization error.
 */
package progress.message.zclient;

/** 
 * This file contains security related constants used throughout the 
 * product.
 *
 */
public class SecurityConfig {
  
  /**
   * Prefix for secret database.
   */
  public final static String S_PREFIX = "$ISYS.secdb";
  
  /**
   * Number of Levels in reserved namespace
   */
  public final static int    S_PREFIX_NUM_LEVELS = 2;

  /**
   * The API functions that are used both on ther client an the server
   * side.
   */
  public final static String S_GET_POLICIES = "getPolicies";
  /**
   * These request names carry no prefix of their own; addPrefix turns one into a full name, for
   * example getQOP becomes $ISYS.secdb.getQOP.
   */
  public final static String S_GET_SECURE_SUBJECTS = "getSecureSubjects";
  public final static String S_GET_QOP = "getQOP";
  public final static String S_GET_ACL_ENTRIES = "getAclEntries";
  public final static String S_GET_USER_NAMES = "getUserNames";
  public final static String S_GET_GROUP_NAMES = "getGroupNames";
  public final static String S_GET_GROUP_MEMBERS = "getGroupMembers";

  /**
   * Both client and server read these values, so changing one changes the request name on both
   * sides at once, and each must stay distinct from every other name in this group.
   */
  public final static String S_SET_QOP = "setQOP";
  public final static String S_DEL_QOP = "delQOP";
  public final static String S_SET_ACL_ENTRY = "setAclEntry";
  /**
   * The admin variants use their own names, adminSetAclEntry and adminDelAclEntry, so they stay
   * separate requests from setAclEntry and delAclEntry.
   */
  public final static String S_ADMIN_SET_ACL_ENTRY = "adminSetAclEntry";
  public final static String S_DEL_ACL_ENTRY = "delAclEntry";
  public final static String S_ADMIN_DEL_ACL_ENTRY = "adminDelAclEntry";
  public final static String S_SET_USER = "setUser";
  public final static String S_DEL_USER = "delUser";
  public final static String S_NEW_GROUP = "newGroup";
  public final static String S_DEL_GROUP = "delGroup";
  public final static String S_ADD_GROUP_MEMBER = "addGroupMember";
  public final static String S_REMOVE_GROUP_MEMBER = "removeGroupMember";
  /**
   * These share their keyword text with GET_USER_GROUPS and DEL_USER_GROUPS further down. Those
   * later fields differ because they add the $ISYS.security. prefix and a trailing dot.
   */
  public final static String S_GET_USER_GROUPS = "getUserGroups";
  public final static String S_DEL_USER_GROUPS = "delUserGroups";
  public final static String S_GET_START_TIME = "getStartTime";
  public final static String S_GET_USER_PASSWORD = "getUserPassword";
  public final static String S_EVENT = "event"; 

  /**
   * A fixed length figure of 10000 tied to the reply that carries the getPolicies result.
   */
  public final static int GET_POLICIES_REPLY_MSG_LEN = 10000;
  /**
   * A timeout figure of 30 for security requests; the name gives its unit as seconds.
   */
  public final static int SECURITY_REQ_TIMEOUT_SEC = 30;

  /**
   * The protection attributes
   */
  public final static byte ANONYMOUS = 1;
  /**
   * Protection attribute codes run from 1 to 6 with no zero code, so a byte field left at its
   * default of 0 matches none of them.
   */
  public final static byte AUTHENTICATED = 2;
  public final static byte UNAUTHENTICATED = 3;
  public final static byte AUTHENTICATED_SANS_QOP = 4;
  /**
   * The EXPIRED codes mirror the two authenticated codes above them: 5 pairs with 2 and 6 pairs
   * with 4.
   */
  public final static byte AUTHENTICATED_EXPIRED = 5;
  public final static byte AUTHENTICATED_SANS_QOP_EXPIRED = 6;

  /**
   * Names of defaiult principals in the system
   */
  public final static String PUBLIC_PRINCIPAL = "PUBLIC";
  /**
   * AUTHENTICATED_PRINCIPAL and AUTHENTICATED_USER hold the same text, AUTHENTICATED, so a name
   * check against either one matches the same value.
   */
  public final static String AUTHENTICATED_PRINCIPAL = "AUTHENTICATED";
  public final static String ANONYMOUS_USER = "ANONYMOUS";
  /**
   * The user name Administrator and the group name Administrators differ only by the trailing s,
   * as do RepositoryManager and RepositoryManagers.
   */
  public final static String ADMINISTRATOR_USER = "Administrator";
  public final static String REPOSITORY_MANAGER_USER = "RepositoryManager";
  public final static String AUTHENTICATED_USER = "AUTHENTICATED";
  public final static String AUTHENTICATED_USER_PASSWORD = "";
  public final static String ADMINISTRATORS_GROUP = "Administrators";
  /**
   * TxnAdministrators is a group name with no matching default user name in this class.
   */
  public final static String TXN_ADMINISTRATORS_GROUP = "TxnAdministrators";
  public final static String REPOSITORY_MANAGERS_GROUP = "RepositoryManagers";

  /**
   * Protocol error numbers.
   */
  public final static byte ERRNO_AUTH_PROTO_SEQ = 100;
  /**
   * Protocol error numbers run from 100 to 107, which fits because 127 is the largest value a Java
   * byte holds. Codes past 127 would not fit this type.
   */
  public final static byte ERRNO_AUTH_INAUTHENTIC_CLIENT = 101;
  public final static byte ERRNO_AUTH_NO_ANONYMOUSCONNECTIONS = 102;
  public final static byte ERRNO_AUTH_NO_AUTHINFO = 103;
  public final static byte ERRNO_AUTH_INAUTHENTIC_BROKER = 104;
  public final static byte ERRNO_AUTH_SECURITY_DISABLED = 105;
  public final static byte ERRNO_AUTH_LOGIN_DISABLED = 106;
  /**
   * Password expiry appears three times in this class: here as byte 107, as
   * ERRNO_POLICY_PASSWORD_EXPIRED with value 12, and as ERRMSG_PASSWORD_EXPIRED.
   */
  public final static byte ERRNO_AUTH_PASSWORD_EXPIRED = 107;

  /**
   * Security Constants (keywords and prefixes)
   */
  public final static String SECURITY_SUBJECT = "$ISYS.security";
  /**
   * The internal root $ISYS.security and the public root $SYS.security differ only in the leading
   * I, and each _PREFIX form is its root with a trailing dot.
   */
  public final static String PUBLIC_SECURITY_SUBJECT = "$SYS.security";
  public final static String SECURITY_PREFIX = "$ISYS.security.";
  public final static String PUBLIC_SECURITY_PREFIX = "$SYS.security.";
  /**
   * IS_OPERATION_ALLOWED is a bare keyword and, unlike the fields after it, is not joined to
   * SECURITY_PREFIX.
   */
  public final static String IS_OPERATION_ALLOWED = "isOperationAllowed";
  /**
   * LIST_USERS resolves to $ISYS.security.listUsers. The three list names end without a dot, while
   * every name from GET_USER_GROUPS onward ends with one, so text concatenated to those forms one
   * more dot-separated level.
   */
  public final static String LIST_USERS = SECURITY_PREFIX + "listUsers";
  public final static String LIST_GROUPS = SECURITY_PREFIX + "listGroups";
  public final static String LIST_POLICIES = SECURITY_PREFIX + "listPolicies";
  public final static String GET_USER_GROUPS = 
                               SECURITY_PREFIX + "getUserGroups.";
  public final static String DEL_USER_GROUPS = 
                               SECURITY_PREFIX + "delUserGroups.";
  /**
   * User names resolve like ADD_USER to $ISYS.security.addUser. and must keep the trailing dot for
   * the concatenated level to stay separate.
   */
  public final static String ADD_USER = SECURITY_PREFIX + "addUser.";
  public final static String CHANGE_USER = SECURITY_PREFIX + "changeUser.";
  public final static String GET_USER = SECURITY_PREFIX + "getUser.";
  public final static String DELETE_USER = SECURITY_PREFIX + "deleteUser.";
  public final static String ADD_GROUP = SECURITY_PREFIX + "addGroup.";
  public final static String CHANGE_GROUP = SECURITY_PREFIX + "changeGroup.";
  public final static String GET_GROUP = SECURITY_PREFIX + "getGroup.";
  public final static String DELETE_GROUP = SECURITY_PREFIX + "deleteGroup.";
  /**
   * The policy names follow the same add, change, get and delete pattern as the user and group
   * names above.
   */
  public final static String ADD_POLICY = SECURITY_PREFIX + "addPolicy.";
  public final static String CHANGE_POLICY = SECURITY_PREFIX + "changePolicy.";
  public final static String GET_POLICY = SECURITY_PREFIX + "getPolicy.";
  public final static String DELETE_POLICY = SECURITY_PREFIX + "deletePolicy.";
  public final static String CHANGE_PASSWORD = 
                            SECURITY_PREFIX + "changePassword."; 
  /**
   * Written as a literal under the public root, this equals PUBLIC_SECURITY_PREFIX plus
   * IntegrityCompromised rather than anything under SECURITY_PREFIX.
   */
  public final static String SECURITY_INTEGRITY_COMPROMISED = 
                            "$SYS.security.IntegrityCompromised";

   /**
    * Response status codes    
    */
   public static final byte GOOD_STATUS = 1;
   /**
    * BAD_STATUS is 0, so a status field left at its default reads as bad rather than good.
    */
   public static final byte BAD_STATUS = 0;
   public static final byte PRINCIPAL_NOT_FOUND = 2;
   /**
    * This status value 3 is separate from ERRNO_AUTH_INAUTHENTIC_CLIENT (101) and
    * ERRNO_POLICY_INAUTHENTIC_CLIENT (1), although all three share a name.
    */
   public static final byte INAUTHENTIC_CLIENT = 3;
   public static final byte BAD_PASSWORD = 4;

  
  /**
   * Authentication publication subject
   */
  public final static String AUTHENTICATION_SUBJECT =
    SECURITY_PREFIX + "Authentication";

  /**
   * Information needed by the authentication protocol.
   */
  public final static short RAND_LEN = 16;
  /**
   * Both lengths are declared short: 16 for the random value and 48 for the master secret.
   */
  public final static short MASTER_SECRET_LEN = 48;

  /**
   * Types of IDS used while doing authentication.
   */
  public final static byte MSG_SEC_UNKNOWN_ID = 8;
  /**
   * Authentication message ids form the contiguous range 8 to 14, with 8 reserved for an unknown
   * id.
   */
  public final static byte MSG_SEC_HELLO_ID = 9;
  public final static byte MSG_SEC_CHALLENGE_ID = 10;
  public final static byte MSG_SEC_CLIENTFINISH_ID = 11;
  public final static byte MSG_SEC_BROKERFINISH_ID = 12;
  public final static byte MSG_SEC_BROKERERROR_ID = 13;
  /**
   * Two separate ids cover errors: 13 for errors from the broker and 14 for errors from the
   * client.
   */
  public final static byte MSG_SEC_CLIENTERROR_ID = 14;


  /**
   * Exception offsets to obtain status codes.
   */
  public final static int GENERAL_EXCEPTION_OFFSET = 2000;
  /**
   * GENERAL_EXCEPTION_OFFSET (2000) sits far above the other three offsets, which are spaced 100
   * apart. Policy numbers reach 16 and semantics numbers reach 12, so either set added to its own
   * offset stays inside its own hundred.
   */
  public final static int POLICY_VIOLATION_OFFSET = 100;
  public final static int SEMANTICS_VIOLATION_OFFSET = 200;
  public final static int REPOSITORY_EXCEPTION_OFFSET = 300;
  /**
   * Unlike the offsets around it, 45 is a single value, not a multiple of 100.
   */
  public final static int SECURITY_NOT_ENABLED = 45;


  /**
   * Exception error numbers that will cause security-
   * policy-violation-notification to be sent to clients.
   */
  public final static int ERRNO_POLICY_INAUTHENTIC_CLIENT = 1;
  /**
   * Policy numbers are ints running contiguously from 1 to 16. They are a separate numbering from
   * the byte ERRNO_AUTH_ codes, even where the names match.
   */
  public final static int ERRNO_POLICY_INAUTHENTIC_BROKER = 2;
  public final static int ERRNO_POLICY_NO_ANONYMOUSCONNECTIONS = 3;
  public final static int ERRNO_POLICY_PRIVACY_COMPROMISED = 4;
  public final static int ERRNO_POLICY_INTEGRITY_COMPROMISED = 5;
  public final static int ERRNO_POLICY_NONREPUDIATION_FAILED = 6;
  public final static int ERRNO_POLICY_UNAUTHORIZED_CLIENT = 7;
  public final static int ERRNO_POLICY_GUARANTEED_DELIVERY = 8;
  public final static int ERRNO_POLICY_ANONYMOUS_CONNECTION = 9;
  public final static int ERRNO_POLICY_VERSION_MISMATCH = 10;
  public final static int ERRNO_POLICY_LOGIN_DISABLED = 11;
  public final static int ERRNO_POLICY_PASSWORD_EXPIRED = 12;
  /**
   * NO_ADMINCONNECTIONS has no counterpart among the byte ERRNO_AUTH_ codes but does have a
   * message, ERRMSG_NO_ADMINCONNECTIONS.
   */
  public final static int ERRNO_POLICY_NO_ADMINCONNECTIONS = 13;
  public final static int ERRNO_POLICY_MGRAM_TOO_LARGE = 14;
  public final static int ERRNO_POLICY_ID_DOES_NOT_EXIST = 15;
  public final static int ERRNO_POLICY_BAD_PASSWORD = 16;




  /**
   * Exception error numbers that will cause security-
   * semantics-violation-notification to be sent to clients.
   */
  public final static int ERRNO_SEMANTICS_ALREADY_AUTHENTICATED = 1;
  /**
   * Semantics numbers run from 1 to 12 and reuse the same small values as the policy numbers. A
   * number alone therefore does not tell the two groups apart without its offset or context.
   */
  public final static int ERRNO_SEMANTICS_CREDENTIALS_INUSE = 2;
  public final static int ERRNO_SEMANTICS_DESERIALIZATION = 3;
  public final static int ERRNO_SEMANTICS_FUNCTION_NOTSUPPORTED = 4;
  public final static int ERRNO_SEMANTICS_INVALID_PWD = 5;
  public final static int ERRNO_SEMANTICS_POLICY_EXISTS = 6;
  public final static int ERRNO_SEMANTICS_PRINCIPAL_EXISTS = 7;
  public final static int ERRNO_SEMANTICS_PRINCIPAL_NOTFOUND = 8;
  public final static int ERRNO_SEMANTICS_POLICY_NOT_FOUND = 9;
  public final static int ERRNO_SEMANTICS_NOSUCH_IMPLEMENTATION = 10;
  public final static int ERRNO_SEMANTICS_NO_AUTHSERVICE = 11;
  public final static int ERRNO_SEMANTICS_INVALID_MODIFICATION = 12;

  /**
   * Known secret used by the authentication protocol.
   */
  public static byte [] KNOWN_SECRET = 
         new byte [] { 
                      (byte)0, (byte)1, (byte)2, (byte)3,
                      (byte)4, (byte)5, (byte)6, (byte)7,
                      (byte)8, (byte)9, (byte)10, (byte)11,
                      (byte)12, (byte)13, (byte)14, (byte)15};

  /**
   * Error messages for security related exceptions.
   */
  public static final String ERRMSG_INAUTHENTIC_BROKER = 
                             prAccessor.getString("STR084");
  /**
   * Message keys run from STR084 to STR122, one per field, in the order the fields are declared. A
   * new message inserted in the middle would shift nothing, since each field names its own key.
   */
  public static final String ERRMSG_INAUTHENTIC_CLIENT = 
                             prAccessor.getString("STR085");
  public static final String ERRMSG_NO_ANONYMOUSCONNECTIONS = 
                             prAccessor.getString("STR086");
  /**
   * Pairs by name with ERRNO_POLICY_NO_ADMINCONNECTIONS.
   */
  public static final String ERRMSG_NO_ADMINCONNECTIONS = 
                             prAccessor.getString("STR087");
  public static final String ERRMSG_PRIVACY_COMPROMISED = 
                             prAccessor.getString("STR088");
  public static final String ERRMSG_INTEGRITY_COMPROMISED = 
                             prAccessor.getString("STR089");
  public static final String ERRMSG_NONREPUDIATION_FAILED = 
                             prAccessor.getString("STR090");
  public static final String ERRMSG_UNAUTHORIZED_CLIENT =
                             prAccessor.getString("STR091");
  public static final String ERRMSG_GUARANTEED_DELIVERY = 
                             prAccessor.getString("STR092");
  public static final String ERRMSG_ALREADY_AUTHENTICATED =
                             prAccessor.getString("STR093"); 
  public static final String ERRMSG_CREDENTIALS_INUSE = 
                             prAccessor.getString("STR094");
  /**
   * NULL_CREDS and NULL_USER have messages but no numbered error constant in this class.
   */
  public static final String ERRMSG_NULL_CREDS = 
                             prAccessor.getString("STR095");
  public static final String ERRMSG_NULL_USER = 
                             prAccessor.getString("STR096");
  public static final String ERRMSG_AUTH_PROTOVIOLATION = 
                             prAccessor.getString("STR097");
  public static final String ERRMSG_GENERAL_ERROR =
                             prAccessor.getString("STR098");
  public static final String ERRMSG_KEY_IOERROR = 
                             prAccessor.getString("STR099"); 
  public static final String ERRMSG_INVALID_KEY = 
                             prAccessor.getString("STR100");
  public static final String ERRMSG_AUTH_DATAERROR = 
                             prAccessor.getString("STR101");
  public static final String ERMSG_BROKER_AUTHINIT = 
                             prAccessor.getString("STR102");
  /**
   * Pairs with ERRNO_SEMANTICS_DESERIALIZATION, although the message field name adds _ERR.
   */
  public static final String ERRMSG_DESERIALIZATION_ERR = 
                             prAccessor.getString("STR103");
  public static final String ERRMSG_FUNCTION_NOTSUPPORTED = 
                             prAccessor.getString("STR104");
  public static final String ERRMSG_INVALID_PWD = 
                             prAccessor.getString("STR105");
  public static final String ERRMSG_POLICY_EXISTS = 
                             prAccessor.getString("STR106"); 
  public static final String ERRMSG_PRINCIPAL_EXISTS = 
                             prAccessor.getString("STR107"); 
  public static final String ERRMSG_PRINCIPAL_NOTFOUND = 
                             prAccessor.getString("STR108"); 
  /**
   * The three permission messages below, for subscribe, guarantee and publish, sit alongside
   * UNKNOWN_PERMISSION. None of these four has a numbered error constant here.
   */
  public static final String ERRMSG_UNKNOWN_PERMISSION =
                             prAccessor.getString("STR109");
 public static final String ERRMSG_ANONYMOUS_CONNECTION =
                             prAccessor.getString("STR110");
  public static final String ERRMSG_SECURITY_DISABLED = 
                             prAccessor.getString("STR111");
  public static final String ERRMSG_POLICY_NOT_FOUND =
                             prAccessor.getString("STR112");
  public static final String ERRMSG_NOSUCH_IMPLEMENTATION = 
                             prAccessor.getString("STR113"); 
  public static final String ERRMSG_VERSION_MISMATCH = 
                             prAccessor.getString("STR114");
  public static final String ERRMSG_NO_SUBSCRIBE_PERM = 
                             prAccessor.getString("STR115"); 
  public static final String ERRMSG_NO_GUARANTEE_PERM =
                             prAccessor.getString("STR116"); 
  public static final String ERRMSG_NO_PUBLISH_PERM = 
                             prAccessor.getString("STR117");
  public static final String ERRMSG_INVALID_MODIFICATION = 
                             prAccessor.getString("STR118"); 
  public static final String ERRMSG_LOGIN_DISABLED = 
                             prAccessor.getString("STR119");
  public static final String ERRMSG_PASSWORD_EXPIRED = 
                             prAccessor.getString("STR120");
  public static final String ERRMSG_ID_DOES_NOT_EXIST =
                             prAccessor.getString("STR121");
  /**
   * Pairs with ERRNO_POLICY_BAD_PASSWORD (16) and the BAD_PASSWORD status (4).
   */
  public static final String ERRMSG_BAD_PASSWORD = 
                             prAccessor.getString("STR122");



  /**
   * Function to add the Security prefix to all the APIs
   */
  public static String addPrefix(String s)
  {
     // Joins with a dot, so addPrefix(S_GET_QOP) gives $ISYS.secdb.getQOP. A null argument yields
     // text ending in null, because string concatenation converts null to that word.
     return SecurityConfig.S_PREFIX + "." + s;  
  }

}
