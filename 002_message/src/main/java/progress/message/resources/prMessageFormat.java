package progress.message.resources;

/**
 * Fills {0}, {1}, ... in a pattern with the string form of the matching argument. Everything else,
 * quotes included, is copied as it is, and a placeholder with no matching argument is left as
 * written.
 */
public class prMessageFormat {
  public static String format(String pattern, Object[] args) {
    StringBuffer sb = new StringBuffer(pattern.length() + 16);
    int i = 0;
    while (i < pattern.length()) {
      char c = pattern.charAt(i);
      // There must be at least one character between the braces: "{}" gives close == i + 1 and is
      // copied as it is.
      int close = (c == '{') ? pattern.indexOf('}', i + 1) : -1;
      if (close > i + 1) {
        int n = argIndex(pattern.substring(i + 1, close));
        // With args null or the index out of range, the braces are copied one character at a time.
        // With two args, "{2}" stays "{2}".
        if (args != null && n >= 0 && n < args.length) {
          // A null argument appears as "null".
          sb.append(String.valueOf(args[n]));
          i = close + 1;
          continue;
        }
      }
      sb.append(c);
      i++;
    }
    return sb.toString();
  }

  /** The number written between the braces, or -1 when it is not a plain number. */
  private static int argIndex(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (!Character.isDigit(s.charAt(i)))
        return -1;
    }
    // Only digits reach here. A run beyond int range makes parseInt throw NumberFormatException,
    // and format passes it on.
    return Integer.parseInt(s);
  }
}
