/*
 * Converts between three ordered public protection levels, 0 to 2, and private flag bytes built
 * from the SA_ bits, and tests single bits of those bytes. The conversion depends on a routing
 * mode. AttribsFromPublic maps a level to session-key flags for INITIATOR and ROUTER_QUEUE and to
 * message-key flags for ROUTER_TOPIC. AttribsFromPrivate rewrites existing flags for ROUTER_TOPIC
 * or RESPONSE, and getPubAttr reduces flags back to a level. Unsupported modes, and unmatched
 * flags in AttribsFromPrivate, throw ESecurityInvalidLogistics, while unknown levels or flag bytes
 * elsewhere throw EAssertFailure; no state is kept.
 */
package progress.message.zclient;

import java.io.PrintStream;

import progress.message.resources.prMessageFormat;
import progress.message.util.EAssertFailure;

/**
 * SecurityLogic
 *
 * Set of useful, static security related functions.
 *
 */
public class SecurityLogic {
  /**
   * Mode values 1 to 4 select the branch in AttribsFromPublic and AttribsFromPrivate.
   */
  public final static byte INITIATOR = 1;
  public final static byte ROUTER_TOPIC = 2;
  public final static byte RESPONSE = 3;
  public final static byte ROUTER_QUEUE = 4;

  //
  // Ordered protection levels
  //
  public final static int  NONE = 0;
  public final static int  INTEGRITY = 1;
  public final static int  PRIVACY = 2;
  
  //
  // attribute flags
  //
  public final static byte SA_NONE = 0;
  /**
   * Each SA_ flag is a distinct power of two from 1 to 32, so flags combine with | and are tested
   * with & without overlap.
   */
  public final static byte SA_QUERY = 1;  

  /**
   * Session-key and message-key flags come in pairs: 2 and 4 for encryption, and 16 and 32 for the
   * message MAC.
   */
  public final static byte SA_ENCRYPT_MESSAGE_SESSION_KEY = 2;
  public final static byte SA_ENCRYPT_MESSAGE_MESSAGE_KEY = 4;

  public final static byte SA_MAC_HEADER_MESSAGE_KEY = 8; 
  public final static byte SA_MAC_MESSAGE_SESSION_KEY = 16;
  public final static byte SA_MAC_MESSAGE_MESSAGE_KEY = 32;


  /**
   * Normalize private security attributes given logistics & mode
   *
   * @param mode as INITIATOR, ROUTER_TOPIC, RESPONSE, or ROUTER_QUEUE
   * @param privAttrs private elemental security attributes.
   *
   * @return normalized private security attributes.
   *
   * @exception ESecurityInvalidLogistics
   */
  public static byte AttribsFromPrivate(byte mode, byte privAttrs) 
                                           throws ESecurityInvalidLogistics {
    // Only ROUTER_TOPIC and RESPONSE are handled; every other mode, including an unknown value,
    // throws.
    switch (mode) {
      case INITIATOR:
        throw new ESecurityInvalidLogistics();

      case ROUTER_TOPIC:
        // Session-key flags become their message-key equivalents and SA_NONE is raised to the
        // header MAC. For example, 16|2 = 18 returns 32|4 = 36.
        switch (privAttrs) {
          case SA_MAC_MESSAGE_SESSION_KEY: /* FALL THROUGH */
          case SA_MAC_MESSAGE_MESSAGE_KEY:
            return SA_MAC_MESSAGE_MESSAGE_KEY;

          case SA_MAC_HEADER_MESSAGE_KEY:
          case SA_NONE:
            return SA_MAC_HEADER_MESSAGE_KEY;

          case (SA_MAC_MESSAGE_SESSION_KEY| SA_ENCRYPT_MESSAGE_SESSION_KEY):
          case (SA_MAC_MESSAGE_MESSAGE_KEY| SA_ENCRYPT_MESSAGE_MESSAGE_KEY):
           return (SA_MAC_MESSAGE_MESSAGE_KEY |
                   SA_ENCRYPT_MESSAGE_MESSAGE_KEY);
          // Any byte outside the six accepted values, such as one carrying SA_QUERY, is rejected.
          default:
           throw new ESecurityInvalidLogistics();
        }
      case RESPONSE:
        // Reverses the topic case: message-key flags become session-key flags and the header MAC
        // drops to SA_NONE. For example, 36 returns 18 and 8 returns 0.
        switch (privAttrs) {
          case (SA_MAC_MESSAGE_SESSION_KEY):/* FALL THROUGH */
          case (SA_MAC_MESSAGE_MESSAGE_KEY):
            return (SA_MAC_MESSAGE_SESSION_KEY);

          case (SA_MAC_HEADER_MESSAGE_KEY):
          case (SA_NONE):
            return (SA_NONE);

          case (SA_MAC_MESSAGE_SESSION_KEY| SA_ENCRYPT_MESSAGE_SESSION_KEY): 
          case (SA_MAC_MESSAGE_MESSAGE_KEY| SA_ENCRYPT_MESSAGE_MESSAGE_KEY):
            return (SA_MAC_MESSAGE_SESSION_KEY | 
                    SA_ENCRYPT_MESSAGE_SESSION_KEY);
          default:
            throw new ESecurityInvalidLogistics();
        }
      case ROUTER_QUEUE:
        throw new ESecurityInvalidLogistics();

      default:
        throw new ESecurityInvalidLogistics();
    }
  }
    
  /**
   * Normalize public security attributes into private given 
   * logistics & mode
   *
   * @param mode as INITIATOR, ROUTER_TOPIC, RESPONSE, or ROUTER_QUEUE
   * @param pubAttrs public security attribute
   *
   * @return private security attributes, normalized
   *
   * @exception ESecurityInvalidLogistics if mode is invalid.
   */
  public static byte AttribsFromPublic(byte mode, byte pubAttrs) 
                                              throws ESecurityInvalidLogistics {
    // INITIATOR and ROUTER_QUEUE share the session-key mapping: PRIVACY gives 16|2 = 18, INTEGRITY
    // gives 16 and NONE gives 0.
    switch (mode) {
      case INITIATOR:
      case ROUTER_QUEUE:
        switch (pubAttrs) {
          case PRIVACY:
            return (SA_MAC_MESSAGE_SESSION_KEY |
                    SA_ENCRYPT_MESSAGE_SESSION_KEY);
          case INTEGRITY:
            return SA_MAC_MESSAGE_SESSION_KEY;
          case NONE:
            return SA_NONE;
          default:
            // this should never happen, flag it as an internal error.
            throw new EAssertFailure(prMessageFormat.format(
                                     prAccessor.getString("STR125"), 
                                     new Object [] {Byte.toString(pubAttrs)}));
        }
      // Topic routing uses message-key flags, and even NONE gets the header MAC (8) rather than 0.
      case ROUTER_TOPIC:
        switch (pubAttrs) {
          case PRIVACY:
            return (SA_MAC_MESSAGE_MESSAGE_KEY | 
                    SA_ENCRYPT_MESSAGE_MESSAGE_KEY);
          case INTEGRITY:
            return SA_MAC_MESSAGE_MESSAGE_KEY;
          case NONE:
            return SA_MAC_HEADER_MESSAGE_KEY;
          default:
            // this should never happen, flag it as an internal error.
            throw new EAssertFailure(prMessageFormat.format(
                                     prAccessor.getString("STR126"), 
                                     new Object [] {Byte.toString(pubAttrs)}));
        }
      // RESPONSE is rejected here, although AttribsFromPrivate accepts it.
      case RESPONSE:
        throw new ESecurityInvalidLogistics();

      default:
        throw new ESecurityInvalidLogistics();
    }
  }

  /**
   * Applies the same mapping as the ROUTER_TOPIC branch of AttribsFromPublic, with no mode:
   * PRIVACY gives 36, INTEGRITY 32 and NONE 8.
   */
  public static byte AttribsFromQuery(byte query) {
    switch (query) {
      case PRIVACY:
        return (SA_MAC_MESSAGE_MESSAGE_KEY | SA_ENCRYPT_MESSAGE_MESSAGE_KEY);
      case INTEGRITY:
        return SA_MAC_MESSAGE_MESSAGE_KEY;
      case NONE:
        return SA_MAC_HEADER_MESSAGE_KEY;
      default:
        // this should never happen, flag it as an internal error.
        throw new EAssertFailure(prAccessor.getString("STR127"));
    }
  }

  /**
   * Print a public security attributes
   *
   * @param out print stream to output to.
   * @param pubAttrs
   */
  public static void debugPrint(PrintStream out, byte pubAttrs) {
    out.print("flags[");

    // Values other than 0, 1 and 2 print only the opening text. No newline is written here;
    // debugPrintPublic adds it.
    if (pubAttrs == NONE) {
      out.print("NONE ]");
    } else if (pubAttrs ==INTEGRITY) {
      out.print("INTEGRITY ]");
    } else if (pubAttrs == PRIVACY) {
      out.print("PRIVACY ]");
    }
  }

  /**  
   * Print flags  in symbolic form
   *
   * @param privAttrs combination of SA_ values
   *
   */
  public static void debugPrintPrivate(byte privAttrs)  {
    System.out.print("flags[");

    // Zero is handled first because no bit test below would print anything for it.
    if (privAttrs == SA_NONE) {
      System.out.println("SA_NONE]");
      return;
    }

    if ((privAttrs & SA_QUERY) > 0) {
      System.out.print("SA_QUERY ");
    }

    // Bits are tested one by one in a fixed order. The query byte 19, for example, prints
    // SA_QUERY, then SA_ENCRYPT_MESSAGE_SESSION_KEY, then SA_MAC_MESSAGE_SESSION_KEY.
    if ((privAttrs & SA_MAC_HEADER_MESSAGE_KEY) > 0) {
      System.out.print("SA_MAC_HEADER_MESSAGE_KEY");
    }
    if ((privAttrs & SA_ENCRYPT_MESSAGE_SESSION_KEY) > 0) { 
      System.out.print("SA_ENCRYPT_MESSAGE_SESSION_KEY ");
    }
    if ((privAttrs & SA_ENCRYPT_MESSAGE_MESSAGE_KEY) > 0) {
      System.out.print("SA_ENCRYPT_MESSAGE_MESSAGE_KEY ");
    }
    if ((privAttrs & SA_MAC_MESSAGE_SESSION_KEY) > 0) {
      System.out.print("SA_MAC_MESSAGE_SESSION_KEY ");
    }
    if ((privAttrs & SA_MAC_MESSAGE_MESSAGE_KEY) > 0) {
      System.out.print("SA_MAC_MESSAGE_MESSAGE_KEY ");
    }

    System.out.println("]");
  }

  /**
   * Print a public security attributes.
   *
   * @param pubAttrs
   */
  public static void debugPrintPublic(byte pubAttrs) {    
    debugPrint(System.out, pubAttrs);
    System.out.println();
  }

  /**
   * Fetch the public attributes relative to the private flags
   *
   * @param privAttrs private security attribute flags
   *
   * @return NONE, INTEGRITY, or PRIVACY
   *
   */
  public static byte getPubAttr(byte privAttrs) {
    // Query bytes are rejected first; otherwise the whole-byte switch below would reject them
    // under the other message key.
    if ((privAttrs & SA_QUERY) > 0) {
      throw new EAssertFailure(prAccessor.getString("STR123"));
    }

    // Session-key and message-key variants map to the same level. For example, 18 and 36 both give
    // PRIVACY, and 0 and 8 both give NONE.
    switch (privAttrs) {
      case SA_NONE: /* FALL THROUGH */
      case SA_MAC_HEADER_MESSAGE_KEY:
        return (byte) NONE;  

      case SA_MAC_MESSAGE_SESSION_KEY: /* FALL THROUGH */
      case SA_MAC_MESSAGE_MESSAGE_KEY:
        return (byte) INTEGRITY;

      case (SA_MAC_MESSAGE_SESSION_KEY | SA_ENCRYPT_MESSAGE_SESSION_KEY):
                                                             /* FALL THROUGH */
      case (SA_MAC_MESSAGE_MESSAGE_KEY | SA_ENCRYPT_MESSAGE_MESSAGE_KEY): 
        return (byte) PRIVACY;

      default:
        throw new EAssertFailure(prAccessor.getString("STR124"));
    }
  }

  /**
   * Returns 1|2|16 = 19, the only value verifyQuery accepts.
   */
  public static byte  getQueryAttribs() {
    return (byte)(SA_QUERY | SA_ENCRYPT_MESSAGE_SESSION_KEY | 
                 SA_MAC_MESSAGE_SESSION_KEY);
  }


  public static boolean isBaseSecurity(byte pubAttrs) {
    return pubAttrs == NONE;
  }

  /**
   * The byte widens to int keeping its sign, but every flag is positive and at most 32. A set bit
   * therefore always gives a positive result, so > 0 works as a nonzero test.
   */
  private static boolean hasFlag(int privAttrs, int flag) {
       return (privAttrs & flag) > 0;
  }

  public static boolean isMKeyDigest(byte privAttrs) {
    return hasFlag(privAttrs, SA_MAC_MESSAGE_MESSAGE_KEY);
  }

  public static boolean isMKeyEncryption(byte privAttrs) {
    return hasFlag(privAttrs, SA_ENCRYPT_MESSAGE_MESSAGE_KEY);
  }

  public static boolean isMKeyMacHeader(byte privAttrs) {
    return hasFlag(privAttrs, SA_MAC_HEADER_MESSAGE_KEY);
  }
  
  /**
   * True only for 0, whereas 8 (header MAC only) also counts as NONE in getPubAttr but not here.
   */
  public static boolean isNoProtection(byte privAttrs) {
    return privAttrs == SA_NONE;
  }

  public static boolean isQuery(byte privAttrs) {
    return hasFlag(privAttrs, SA_QUERY);
  }

  public static boolean isSKeyDigest(byte privAttrs) {
    return hasFlag(privAttrs, SA_MAC_MESSAGE_SESSION_KEY);
  }
  
  public static boolean isSKeyEncryption(byte privAttrs) {
    return hasFlag(privAttrs, SA_ENCRYPT_MESSAGE_SESSION_KEY);
  }

  /**
   * The negation compared to false reduces to equality. The result is true only when privAttrs is
   * exactly 19, so a query byte with any flag added or missing fails.
   */
  public static boolean verifyQuery(byte privAttrs) {
    return ((privAttrs != (SA_QUERY | SA_ENCRYPT_MESSAGE_SESSION_KEY | 
                           SA_MAC_MESSAGE_SESSION_KEY)) == false);
  }
}
