/*
 * Checks the level count of a match vector for a deep subject with a trailing dot, and that a key
 * of an equal subject and the same subscriber entry is found in a hash set.
 */
package progress.message.zclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Test;

/**
 * Subjects: their match vectors, and the keys that pair a subject with a subscriber entry.
 */
public class SubjectTest
{
  @Test
  public void thirtyTwoLevelsAndATrailingDotGiveThirtyThreeLevels()
  {
    StringBuffer subject = new StringBuffer();
    for (int i = 0; i < 32; i++)
    {
      // 32 "a." segments give 32 levels plus the empty level after the last dot: 33.
      subject.append("a.");
    }
    assertEquals(33, SubjectUtil.computeMatchVector(subject.toString()).length);
  }

  @Test
  public void anEqualKeyFindsTheStoredOne()
  {
    SubscriberEntry entry = new SubscriberEntry(new MessageHandler(), null);
    HashSet keys = new HashSet();
    keys.add(new SubjectHandlerKey("news", entry));
    // A new key equal in subject and entry has to match the stored one by equals and hashCode.
    assertTrue(keys.contains(new SubjectHandlerKey("news", entry)));
  }
}
