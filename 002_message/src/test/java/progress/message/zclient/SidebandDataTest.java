/*
 * The tests expect a second parse into the same object to drop values from the first, and writing
 * an unchanged record to give the same bytes again. A cut record has to fail with IOException, and
 * a type too long for UTF encoding has to fail with EAssertFailure.
 */
package progress.message.zclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;

/**
 * The sideband record: parsing it, parsing another into the same object, and writing it.
 */
public class SidebandDataTest
{
  @Test
  public void aSecondRecordReplacesTheFirst()
  {
    SidebandData full = new SidebandData();
    full.setRouting("r");
    full.setTimestamp(5);
    byte[] first = full.toByteArray();
    byte[] second = new SidebandData().toByteArray();

    SidebandData s = new SidebandData();
    s.fromByteArray(first, 0, false);
    // Routing and timestamp must reset to the empty record's values rather than keep "r" and 5.
    s.fromByteArray(second, 0);
    assertNull(s.getRouting());
    assertEquals(0, s.getTimestamp());
    assertArrayEquals(second, s.toByteArray());
    // Writing full again gives the same bytes as its first write.
    assertArrayEquals(full.toByteArray(), first);
  }

  @Test
  public void aBadRecordIsRefused() throws Exception
  {
    SidebandData s = new SidebandData();
    s.setType("text");
    byte[] cut = new byte[10];
    System.arraycopy(s.toByteArray(), 0, cut, 0, 10);
    // The record is cut to 10 bytes and its first int set to 10; reading it must throw IOException
    // instead of returning part of a record.
    ArrayUtil.writeInt(cut, 0, 10);
    try
    {
      new SidebandData().readFromStream(new ByteArrayInputStream(cut));
      fail("read a cut record");
    }
    catch (IOException expected)
    {
    }

    // 70000 chars exceed the 65535-byte limit of modified UTF-8.
    s.setType(new String(new char[70000]).replace('\0', 'x'));
    try
    {
      s.toByteArray();
      fail("wrote a type past the UTF limit");
    }
    catch (EAssertFailure expected)
    {
    }
  }
}
