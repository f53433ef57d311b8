/*
 * Defines one-bit diagnostic category flags that can be combined with bitwise OR, plus a helper
 * that widens a mask so that a higher debug level also turns on every lower level.
 */
package progress.message.zclient;

public class DebugMasks extends Object
{
  public static final int DIAG_MGRAM        = 0x1;
  public static final int DIAG_STATS        = 0x2;
  public static final int DIAG_IDLE_TIMEOUT = 0x4;
  public static final int DIAG_PTP_FLOW_CTRL_OPS = 0x8;
  public static final int DIAG_PTP_GLOBAL_ROUTING_OPS = 0x10;
  public static final int DIAG_LEVEL0       = 0x20;
  public static final int DIAG_LEVEL1       = 0x40;
  public static final int DIAG_LEVEL2       = 0x80;
  public static final int DIAG_ACK          = 0x100;
  public static final int DIAG_THREADS      = 0x200;


  // A higher debug level implies all lower levels
  protected static int expandLevelMask(int mask)
  {
    int result = mask;

    if ((result & DIAG_LEVEL2) > 0)
      result |= DIAG_LEVEL1;

    // This test must come after the DIAG_LEVEL2 test so that LEVEL2 carries all the way down to
    // LEVEL0. For example, 0x80 becomes 0xC0 and then 0xE0.
    if ((result & DIAG_LEVEL1) > 0)
      result |= DIAG_LEVEL0;

    return result;
  }

}
