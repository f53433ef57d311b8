package progress.message.zclient;

import progress.message.util.ArrayUtil;

/**
 * Builds the 30 byte directed addressing header; offsets 0-1 short 7, 2-9 and 26-29 fixed subject
 * codes, 10 tag, 14 uid, 18 appid, 22 empty subject code.
 */
class DirectedAddressing
{
   static int isysSCode = 0;
   static int usersSCode = 0;
   static int brokerSCode = 0;
   static byte [] unusedBytes = null;
   static String emptyString = "";
   static int emptySCode =
      SubjectUtil.computeSCode(emptyString, 0, emptyString.length());

   public static String BROKER_UID = "Broker";

   /**
    * Level 5 of a directed subject; it is empty, matching the empty subject code at offset 22.
    */
   public static final String DIRECTED_ADDRESS_SVC_NAME = emptyString;

   public static int clientIdToAppid(long clientId)
   {
      return (int)(clientId >>> 32);
   }

   public static int clientIdToUid(long clientId)
   {
      return (int)clientId;
   }

   /**
    * This routine builds the Directed Addressing header.
    * The clientId is split into its lower 32 bits (the uid)
    * and its upper 32 bits (the appid).
    * If buf is null a new 30 byte header is allocated and its fixed parts are filled in.
    */
  public static byte [] directedAddr(long clientId,int tag, byte [] buf)
   {
      // The subject codes are recomputed on every call, so the static fields hold the values of
      // the latest call.
      isysSCode =
      SubjectUtil.computeSCode("$ISYS", 0, "$ISYS".length());
      usersSCode =
      SubjectUtil.computeSCode("USERS", 0, "USERS".length());
      brokerSCode =
      SubjectUtil.computeSCode(BROKER_UID, 0, BROKER_UID.length());

      // A caller-supplied buf keeps its fixed parts; only offsets 10 to 25 are rewritten, so it
      // must be at least 26 bytes long.
      if (buf == null)
      {
         buf = new byte[30];

         ArrayUtil.writeShort(buf, 0, (short)7);

         ArrayUtil.writeInt(buf, 2, isysSCode);
         ArrayUtil.writeInt(buf, 6, usersSCode);
         ArrayUtil.writeInt(buf, 26, brokerSCode);
      }

     int uid = (int)clientId;

     // For example clientId 0x0000000500000009 gives appid 5 and uid 9.
     int appid = (int)(clientId >>> 32);

     ArrayUtil.writeInt(buf, 10, tag);

     ArrayUtil.writeInt(buf, 14, uid);
     ArrayUtil.writeInt(buf, 18, appid);

     ArrayUtil.writeInt(buf, 22, emptySCode);

     return buf;
  }

}
