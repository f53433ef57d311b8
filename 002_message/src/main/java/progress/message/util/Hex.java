package progress.message.util;

/**
 * Hexadecimal rendering of byte arrays for debug output.
 */
public class Hex
{
  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  /**
   * Two lower-case digits per byte, no separators. Example: {0x0a, (byte)0xff} gives "0aff".
   */
  public static String toString(byte[] data)
  {
    // The capacity is exact: two characters per byte. A null array throws NullPointerException.
    StringBuffer sb = new StringBuffer(data.length * 2);
    for (int i = 0; i < data.length; i++)
    {
      // >> sign-extends a negative byte, and the mask keeps only the high nibble; (byte)0xff gives
      // index 15 here.
      sb.append(DIGITS[(data[i] >> 4) & 0x0f]);
      sb.append(DIGITS[data[i] & 0x0f]);
    }
    return sb.toString();
  }
}
