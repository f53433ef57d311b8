package progress.message.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Strings in the DataOutput.writeUTF layout: a 2-byte big-endian length, then modified UTF-8.
 */
public class StringUtil
{
  /**
   * Decodes the string written by writeUTF at offset. A length running past the array end is
   * reported as bad UTF data too.
   */
  public static String UTFToString(byte[] buf, int offset) throws UTFDataFormatException
  {
    try
    {
      // readUTF reads the 2-byte length first. A length past the array end ends in EOFException,
      // which is wrapped below.
      return new DataInputStream(new ByteArrayInputStream(buf, offset, buf.length - offset)).readUTF();
    }
    catch (UTFDataFormatException e)
    {
      // Rethrown as it is, because UTFDataFormatException is an IOException and would otherwise be
      // wrapped by the next clause.
      throw e;
    }
    catch (IOException e)
    {
      throw new UTFDataFormatException(e.toString());
    }
  }

  /**
   * Number of bytes writeUTF takes for s, length prefix included. Example: "ab" gives 4.
   */
  public static int lengthUTF(String s)
  {
    int length = 2;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // Char 0 is written as 2 bytes in modified UTF-8, which is why the 1-byte range starts at 1.
      // Example: "é" takes 2 bytes and "€" takes 3; a surrogate pair counts 3 for each half.
      if (c >= 0x0001 && c <= 0x007f)
        length += 1;
      else if (c <= 0x07ff)
        length += 2;
      else
        length += 3;
    }
    return length;
  }
}
