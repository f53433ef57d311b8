package progress.message.zclient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The envelope's own label handling: copy-on-write after a protected clone, and the defaults used
 * when syncing without a label.
 */
public class EnvelopeTest
{
  @Test
  public void aDeepCloneKeepsTheCopyOnWriteOfALabelSharedByAProtectedClone()
  {
    Envelope original = new Envelope(new Message("t"), new Label());
    Envelope sibling = (Envelope) original.protectedClone();
    original.deepClone();
    // After deepClone the original has a label of its own, so the sibling's label stays at 0.
    original.getLabel().setPriority((byte) 7);
    assertEquals(0, sibling.getLabel().getPriority());
  }

  @Test
  public void aRequestWithoutALabelSyncsWithTheDefaults()
  {
    Envelope request = new Envelope(new Message("t"));
    request.setRequest(1, new byte[10], "r");
    request.syncEnvelopeData();
    // Without a label, syncing uses reply priority 0 and route limit 7.
    assertEquals(0, request.getMgram().getReplyPriority());
    assertEquals(7, request.getMgram().getRouteLimit());
  }
}
