package progress.message.util;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Process-wide debug settings: the diagnostic flags per debug name, the diagnostic level that
 * applies to every name, and whether debug lines carry the thread name. Objects read their flags
 * only while GLOBAL_DEBUG_ON is set, which parse does once a name is given.
 */
public class DebugState
{
  /**
   * Once set by parse, it is never cleared in this class.
   */
  public static boolean GLOBAL_DEBUG_ON = false;

  /** Flags given to a name listed without a value: bit 0x80, which turns debug output on. */
  static final int DEFAULT_NAME_FLAGS = 0x80;

  /** debug name -> Integer flags */
  private static Hashtable nameFlags = new Hashtable();
  private static int diagnosticLevel = 0;
  private static boolean debugThreadName = false;

  /**
   * Reads a list of debug names separated by commas or white space. Each entry is "name" or
   * "name=flags" with the flags in decimal or 0x hex, e.g. "ClientListener=0x81,Session". A null
   * or empty list changes nothing; flags that are not a number throw NumberFormatException.
   */
  public static synchronized void parse(String names)
  {
    if (names == null)
      return;
    // Commas, spaces and tabs all separate entries, so "a, b" gives two entries. An empty list
    // gives no tokens and leaves GLOBAL_DEBUG_ON as it is.
    StringTokenizer st = new StringTokenizer(names, ", \t");
    while (st.hasMoreTokens())
    {
      String entry = st.nextToken();
      int eq = entry.indexOf('=');
      int flags = DEFAULT_NAME_FLAGS;
      if (eq >= 0)
      {
        // Integer.decode also accepts "#" hex and a leading 0 for octal. "0x81" gives 129, and
        // "Name=" throws NumberFormatException.
        flags = Integer.decode(entry.substring(eq + 1)).intValue();
        entry = entry.substring(0, eq);
      }
      // A name listed again replaces its earlier flags.
      nameFlags.put(entry, new Integer(flags));
      // Set only when at least one entry was read.
      GLOBAL_DEBUG_ON = true;
    }
  }

  /**
   * The flags of the name, or 0 for a name never listed, combined with the diagnostic level.
   */
  public static synchronized int getDiagnosticFlags(String name)
  {
    Integer flags = (name == null) ? null : (Integer) nameFlags.get(name);
    // The level applies to every name. Example: level 0x01 and flags 0x80 give 0x81, and an
    // unlisted name gives the level alone.
    return diagnosticLevel | (flags == null ? 0 : flags.intValue());
  }

  public static synchronized void setDiagnosticLevel(int level)
  {
    diagnosticLevel = level;
  }

  public static boolean getDebugThreadName()
  {
    return debugThreadName;
  }

  public static void setDebugThreadName(boolean on)
  {
    debugThreadName = on;
  }
}
