package progress.message.zclient;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.util.ArrayUtil;
import progress.message.util.LongHashTable;

public class SubjectUtil {

    public static final boolean DEBUG_CRACK_ADDR = false;

    private static LongHashTable hashTable;

    // --------------------------------------------------------------------------
    // PRIVATE CONSTANTS
    // --------------------------------------------------------------------------

    private static final int MAX_SCODE_LENGTH = 512;

    /**
     * Filled in int arithmetic, so entries wrap modulo 2^32 from 37^6 on. computeSCode keeps only
     * the low 16 bits of its sums.
     */
    private static final int [] POWERS_37 = new int[MAX_SCODE_LENGTH];

    // --------------------------------------------------------------------------
    // CONSTRUCTOR
    // --------------------------------------------------------------------------

    static {
        int i, cur = 1;
        for(i = 0; i < MAX_SCODE_LENGTH; i++) {
           POWERS_37[i] = cur;
           cur *= 37;
        }
    }

    /**
     * Static methods only.
     */
    private SubjectUtil() {    
    }

    // --------------------------------------------------------------------------
    // PUBLIC STATIC METHODS
    // --------------------------------------------------------------------------
    public static boolean Equal(int [] v1, int [] v2) {
       int i;
       if(v1.length != v2.length) {
          return(false);
       } else {
          for(i = v1.length; i-- > 0; ) {
              if( v1[i] != v2[i] ) {
                 return(false);
              }
          }
          return(true); 
       }
    }

    /**
     * Layout is a 2-byte level count, then 4 bytes per level, so [5, 7] takes 10 bytes. The count
     * is cast to short, keeping only its low 16 bits.
     */
    public static byte[] IntToByte(int[] subject) {
     byte[] dest = new byte[subject.length*4 +
                            2];

	// store the length as an 2-byte value
	ArrayUtil.writeShort(dest, 0, (short) subject.length);

    for (int i=0;i<subject.length;i++){
      ArrayUtil.writeInt(dest,2+i*4,subject[i]);
	}

    return dest;
    }


    // Matches if key is tail of subset
    private static boolean matchesTail(int[] subset, int[] key) {

      // subset[0], the leading '#', is never compared; every later level must match the end of
      // key, with -2 matching any value but -1. Since subset may not be longer than key, the '#'
      // covers at least one level. So [-1, x] matches [p, x] and [p, q, x], but not [x].
      if(subset.length > key.length) {
       return(false);
      }    
    
      int subsetIdx = subset.length - 1;
      int keyIdx    = key.length - 1;

      while( subsetIdx > 0 && keyIdx >= 0) {

	// subset.element == * ==> don't match # as they
	// should only be able to match '*'
	if((subset[subsetIdx] != key[keyIdx]) && !((subset[subsetIdx] == -2) && (key[keyIdx] != -1))) {
	    break;
        }
	subsetIdx--;
        keyIdx--;
     }

     // if subset index didn't crawl off the head of the array,
     // then the tail of the subset did not match the tail of the key
     if(subsetIdx != 0) {
       return(false);  
     } else {
       return(true);
     }
    }

    // Recursive Implementation; -2 marks a '*' level and -1 a '#' level
    private static boolean matchRecursive(int [] subset,
					  int [] key,
					  int subsetIndex,
					  int keyIndex)
    throws EInvalidSubjectSyntax
    {

      // subset is the pattern and key the candidate. A -2 matches one level of any value but -1,
      // and a trailing -1 matches one or more remaining levels. A leading -1 goes to matchesTail,
      // and a -1 anywhere else throws. Other values must be equal.
      if( keyIndex == key.length )
         if( subsetIndex == subset.length )
            return(true);
         else
            return(false);

      if( subsetIndex == subset.length )
         return(false);

      if( subset[subsetIndex] == -2  && key[keyIndex] != -1) {
	return(matchRecursive(subset, key, subsetIndex+1, keyIndex+1));

      } else {
         // A '#' matches the tail or the head of the string.

         if( subset[subsetIndex] == -1 ) {

	   if( subsetIndex == subset.length - 1)  {
              if( keyIndex == key.length )
                return(false);
              else
                return(true);
           }
           else {
               if( subsetIndex != 0) {
	           throw(new EInvalidSubjectSyntax(prAccessor.getString("STR175")));
               } else {
                   return(matchesTail(subset, key));
               }
           }
	 } else {

	   if ( subset[subsetIndex++] == key[keyIndex++])
	     return(matchRecursive(subset, key, subsetIndex,keyIndex));
	   else
	     return(false);
	 }
      }
    }


    /**
     * Always non-expression mode: '*' and '#' are hashed like other tokens.
     */
    public static int[] computeMatchVector(String path) {
        return(computeMatchVector(path, false));
    }

    // expression indicates whether or not the string matching should
    // treat wildcards in any special way. When false, a level of * or #
    // is hashed like any other token; when true, a level holding only
    // * or # gets a special wildcard value.
    public static int[] computeMatchVector(String subject, boolean expression) {

	// One int per dot-separated level: "a.b" gives two entries, ".a" gives [0, code of "a"], and
	// an empty string gives an empty vector.
	int idx          = 0;
	int segsIdx      = 0;
	int segs         = 32; // initial capacity, doubled as needed
        int [] subsetVector;
        int [] dummyVector;
        int  trailingDot  = 0;
        int     segEnd = 0;

       subsetVector = new int[segs];

       while( idx < subject.length()) {

	   segEnd = subject.indexOf('.', idx);

	   if( segEnd < 0 ) {
              segEnd = subject.length();
	   } else if(segEnd == (subject.length()-1)) { 
             trailingDot = 1;
           }

           // Capacity doubles from 32 whenever full.
           if( segsIdx == segs ) {
	      segs *= 2;
	      dummyVector = new int[segs];
	      System.arraycopy(subsetVector, 0, dummyVector, 0, segsIdx);
              subsetVector = dummyVector;
	      dummyVector = null;
	   }

	   // wildcard levels get special values in expression mode
	   if( (expression == true) &&
              (subject.charAt(idx) == '*') && (segEnd - idx == 1)) {
	       subsetVector[segsIdx++] = -2;
	   } else if( (expression == true) &&
                     (subject.charAt(idx) == '#') && (segEnd - idx == 1)) {
               subsetVector[segsIdx++] = -1;
	   } else {
               subsetVector[segsIdx++] = computeSCode(subject, idx,
                                                      segEnd - idx);
	   }

           idx       = segEnd + 1;
       }

       // Special case: if subject is A. instead of A, there will be one more
       // empty string token
       if(trailingDot == 1) {
	   // The extra slot keeps its default 0, the same value computeSCode gives an empty token; it
	   // is not copied, as it may lie past the end of a full buffer.
	   segsIdx++;
       }

       dummyVector = new int[segsIdx];

       System.arraycopy(subsetVector, 0, dummyVector, 0, segsIdx - trailingDot);
       subsetVector = dummyVector;

       return(subsetVector);
    }

    // Compute a 32-bit hash of a token: low 16 bits from the front,
    // high 16 bits from the back
    public static int computeSCode(String text, int idx, int len) {

       int s_code_front = 0;
       int s_code_back  = 0;
        len = (len > MAX_SCODE_LENGTH-1) ? MAX_SCODE_LENGTH-1 : len;
	     int startidx = idx;
	     int endidx = idx+len-1;
        int remaining = len;

        while(remaining > 0)
        {
	  char front      = text.charAt(idx);
	  char back       = text.charAt(endidx);
          s_code_front = s_code_front + (front)*POWERS_37[idx-startidx];
          s_code_back  = s_code_back + (back)*POWERS_37[len-(endidx-startidx+1)];
          remaining--;
	  endidx--;

	  idx++;
       }

       return (s_code_front&0xffff) | ((s_code_back&0xffff)<<16);
    }

    public static int[] convertVarFmtToMatchVector(byte [] vbuffer, int offset) {

       int subjectIndex = 0;
       int currentOffset = offset;

       // The first byte is the high byte, so the count reads as 0 to 65535.
       int subjectSize = vbuffer[currentOffset++] << 8 & 0xff00;
       subjectSize    |= vbuffer[currentOffset++] & 0x00ff;

       int[] dest = new int[subjectSize];


       while( subjectIndex < subjectSize ) {
          dest[subjectIndex++] = ArrayUtil.readInt(vbuffer, currentOffset);
          currentOffset += 4;
       }

       return dest;
    }

    /**
     * Renders each level code in brackets joined by dots, so [5, 7] gives "[5].[7]". The count is
     * read as a signed short.
     */
    public static String crackDestAddr(byte [] vbuffer, int offset) {
	
	    StringBuffer              strDest           = new StringBuffer();

        int pos = offset;

        // get the length
        short length = ArrayUtil.readShort(vbuffer, pos);
        pos += 2;
        
        for(int i = 0; i < length; i++)
        {
            if(i > 0)
            {
                strDest.append('.');
            }

                int subject = ArrayUtil.readInt(vbuffer, pos);
	        strDest.append("[" + subject + "]");
	        pos += 4;
             
        }

        return strDest.toString();
   }

    /**
     * keyArray is used as the pattern and subsetArray as the candidate. If the plain match fails,
     * a pattern of one '#' plus only '*' levels is retried with the '#' moved to the other end.
     * For example, [-1, -2, -2] is retried as [-2, -2, -1]; both forms need at least as many
     * levels as the pattern has.
     */
    public static boolean isSubset(int[] subsetArray, int[] keyArray)
    throws EInvalidSubjectSyntax
    {
      // Standard case match this pattern against the subset
      if( matchRecursive(keyArray, subsetArray, 0, 0) == true )
         return(true);


      // With a single level, matching the above standard case is all we can do.
      if( keyArray.length <= 1) {
         return(false);
      }

      int scan = 0;
      int [] shifted;

      // A leading # followed only by * levels: move the # to the tail
      if( keyArray[0] == -1) {
         scan = 1;
         while( (scan < keyArray.length) && (keyArray[scan] == -2)) {
               scan++;
         }
         if( scan == keyArray.length) {
            shifted = new int [keyArray.length];
            System.arraycopy(keyArray, 1, shifted, 0, keyArray.length-1);
            shifted[shifted.length-1] = -1;
            keyArray = shifted;
            return(matchRecursive(keyArray, subsetArray, 0, 0));
         }
      }


      // A trailing # preceded only by * levels: move the # to the head
      if( keyArray[keyArray.length-1] == -1) {
         scan = keyArray.length - 2;
         while( (scan >= 0) && (keyArray[scan] == -2)) {
             scan--;
         }
         if( scan == -1 ) {
            shifted = new int [keyArray.length];
            System.arraycopy(keyArray, 0, shifted, 1, keyArray.length-1);
            shifted[0] = -1;
            keyArray = shifted;
            return(matchRecursive(keyArray, subsetArray, 0, 0));
         } else
            return(false);
      }

      return(false);

    }


}
