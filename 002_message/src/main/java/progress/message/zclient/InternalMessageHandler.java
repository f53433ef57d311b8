/*
 * Receives internal messages and routes each one by a four-byte code read at byte 10 of its
 * destination match vector. Reply codes go to a ReplyDispatcher and cache codes to the
 * connection's qop cache. Swizzle codes have their route prefix stripped from both vector and
 * subject, and the result is redispatched through the connection's MessageSorter. The destination
 * is either a ready byte vector (format 3) or a UTF string (format 1) that is converted to one.
 * Any other format, or a string that cannot be decoded, drops the message. The constructor marks
 * the handler guaranteed and creates its reply dispatcher, and accepts takes every envelope.
 */
package progress.message.zclient;

import java.io.UTFDataFormatException;

import progress.message.client.EGeneralException;
import progress.message.util.StringUtil;

class InternalMessageHandler extends MessageHandler
  implements IMessageHandler
{
  ReplyDispatcher delegate;

  InternalMessageHandler () throws EGeneralException
  {
    this(false);
  }

  InternalMessageHandler (boolean filter) throws EGeneralException
  {
    super(null, false, filter);
    replaceHandler(this);
    setGuaranteed(true);
    filterInternal(false);
    delegate = new ReplyDispatcher();
  }

  boolean accepts (Envelope message)
  {
    return true;
  }

  public void handleMessage (Session session, Envelope envelope)
  {
    byte[] pcode;

    // Released at once, on every path below; a reply stays readable for the job it goes to.
    envelope.handlerDone(isGuaranteed(), false);

    switch (envelope.getDestAddrFmt())
    {
    case 3 :
      pcode = envelope.getDestAddr();
      break;

    case 1:
      try
      {
        String destAddr = StringUtil.UTFToString(envelope.getDestAddr(), 0);
        pcode = SubjectUtil.IntToByte(SubjectUtil.
                                    computeMatchVector(destAddr));
        break;
      }
      catch (UTFDataFormatException ex)
      {
        if (SessionConfig.DEBUG)
        {
          ex.printStackTrace();
        }
        return;
      }

    default:
      return;
    }

    try
    {
      // Bytes 10 to 13 of pcode form a big-endian int; for example 0x00 0x00 0x01 0x02 gives 258.
      // A shorter array throws IndexOutOfBoundsException, which is caught below, so the message is
      // dropped.
      int index = 10;
      int vcode = ((pcode[index++] & 255) << 24) |
        ((pcode[index++] & 255) << 16) |
        ((pcode[index++] & 255) << 8) |
        (pcode[index++] & 255);
      // A code that matches none of the three cases is ignored.
      switch (vcode)
      {
      case SessionConfig.REPLY_SCODE:
        delegate.handleMessage(session, envelope);
        break;

      case SessionConfig.QOPCACHE_SCODE:
        // Each link on the way to the qop cache may be null, and a missing one drops the message
        // silently.
        if (session != null)
        {
          Connection connection = session.getConnection();

          if (connection != null)
          {
            ClientQopCache qopCache = connection.getQopCache();

            if (qopCache != null)
            {
              qopCache.handleMessage(session, envelope);
            }
          }
        }
        break;

      case SessionConfig.SWIZZLE_SCODE:
        int slength = SubjectUtil.
          convertVarFmtToMatchVector(envelope.getDestAddr(), 0).length;
        int dataLen = pcode.length - 24 - 4; // 24 is the header length,
                                             //  and when the node type is OBJ,
                                             //  we remove the length field
                                             //  from the beginning of the match
                                             //  vector array
        byte[] strippedCode = new byte[dataLen];
        // Copies from byte 30 into position 2, leaving two bytes for the entry count; with a pcode
        // of length 40, dataLen is 12, ten bytes are copied and obj_slen is 10 >>> 2 = 2.
        System.arraycopy(pcode, 30, strippedCode, 2, dataLen - 2);
        // number of match vector entries that remain after the copy
        int obj_slen = ((dataLen - 2) >>> 2);
        // The count is stored big-endian in the first two bytes, so only its low 16 bits are kept.
        strippedCode[0] = (byte) (obj_slen >>> 8);
        strippedCode[1] = (byte) obj_slen;
        String oldSubject = envelope.getMessage().getSubject();
        // now we need to strip off the local $ISYS.$ROUTE.$OBJ/n/n... part
        // and set just the OBJ subject as the new message subject
        String newSubject = oldSubject;
        int dotIndex = -1;
        int lastIndex = 0;
        // Walks slength - obj_slen + 1 dot-separated tokens, leaving lastIndex at the start of the
        // first kept token; for "A.B.C.D" with slength 4 and obj_slen 2, lastIndex goes 0, 2, 4
        // and the new subject is "C.D".
        for (int i = 0; i <= slength - obj_slen; i++)
        {
          lastIndex = dotIndex + 1;
          dotIndex = oldSubject.indexOf('.', lastIndex);
          if (dotIndex == -1)
          {
            dotIndex = oldSubject.length();
            break;
          }
        }
        newSubject = oldSubject.substring(lastIndex,
                                          oldSubject.length());
        // The subject is changed on the original envelope's message before the envelope is cloned
        // in redispatch.
        envelope.getMessage().setSubject(newSubject);
        // MessageSorter.redispatch clones the envelope, sets the stripped vector as the clone's
        // destination and dispatches the clone to local handlers.
        session.getConnection().getMessageSorter().redispatch(envelope, strippedCode,
                                                  3);
        break;
      }

    }
    catch (IndexOutOfBoundsException ex)
    {
      // A match vector that is too short ends here; the message is dropped and the trace is
      // printed only when debugging.
      if (SessionConfig.DEBUG)
      {
        ex.printStackTrace();
      }
    }

  }

  boolean isFiltering ()
  {
    return false;
  }

}
