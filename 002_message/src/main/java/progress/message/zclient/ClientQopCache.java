/*
 * Caches a QOP protection value for each pair of int stack and subject tree, in a Memoization
 * holding at most 128 entries, and updates it from QOP update messages. handleMessage parses an
 * update, then either inserts a new QOP or changes the protection of the cached one in place. find
 * returns null when no entry matches, and handleMessage relies on that to choose between inserting
 * and updating.
 */
package progress.message.zclient;

import java.io.IOException;

import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IntVectorTable;
import progress.message.util.Memoization;

public class ClientQopCache extends DebugObject implements IMessageHandler
{
  private Memoization qopMemo;
  public static final int ITEM_NOT_FOUND = -1;
  private static final int MAX_CACHE_SIZE = 128;
  /**
   * Shared counter; an instance takes an id from it only when debugging is on, and otherwise
   * instanceId stays 0.
   */
  private static int instanceCounter = 0;
  private int instanceId = 0;

  public ClientQopCache()
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "ClientQopCache" : null);
    qopMemo = new Memoization(new IntVectorTable(), MAX_CACHE_SIZE);
    if (debugOn)
    {
      instanceId = nextInstanceId();
    }
  }

  private static int nextInstanceId()
  {
    return ++instanceCounter;
  }

  public IQop find(int[] aiStack, String tree)
  {
    return (IQop)qopMemo.get(aiStack, tree, false);
  }

  /**
   * The update body holds one signed protection byte, a short count, that many ints forming the
   * stack, and then the subject as UTF; all reads go through a clone of the envelope's message.
   */
  public void handleMessage(Session session, Envelope env)
  {
    Message updateMsg = (Message)env.getMessage().clone();
    String subject = null;
    int[] aiStack = null;
    short protection;

    try
    {
      protection = updateMsg.readByte();
      int stackSize = updateMsg.readShort();
      // A negative count, or any read failure, becomes an EAssertFailure that names the message
      // subject.
      if (stackSize < 0)
      {
        throw new IOException("stackSize=" + stackSize);
      }
      aiStack = new int[stackSize];

      for (int i = 0; i < stackSize; i++)
      {
        aiStack[i] = updateMsg.readInt();
      }

      subject = updateMsg.readUTF();
    }
    catch (IOException e)
    {
      throw new EAssertFailure(
            prMessageFormat.format(
              prAccessor.getString("STR003"), 
                new Object[] {updateMsg.getSubject()}));
    }

    IQop qop = find(aiStack, subject);
    if (qop == null)
    {
      if (debugOn)
      {
        debug(instanceId + ": adding subject: " + subject + " qop: ");
        SecurityLogic.debugPrintPublic((byte)protection);
      }

      insert(aiStack, protection, subject);
    }
    else
    {
      short sQopBits = qop.getProtection();

      // An equal protection leaves the entry alone; otherwise the cached QOP object is changed
      // rather than replaced, and a value it rejects raises EAssertFailure.
      if (sQopBits != protection)
      {
        if (debugOn)
        {
          debug(instanceId + ": replacing subject: " + subject + " qop: ");
          SecurityLogic.debugPrintPublic((byte)sQopBits);
        }

        try
        {
          qop.setProtection(protection);
        }
        catch (EUnknownQop e)
        {
          throw new EAssertFailure(prMessageFormat.format(
                       prAccessor.getString("STR004"),
                       new Object[] { Short.toString(protection)}),
                       e
                     );
        }
      }
    }
  }

  public void insert(int[] aiStack, int protection, String tree)
  {
    IQop qop = new QOP(protection);
    qopMemo.put(aiStack, qop, tree);
  }
}
