/*
 * Answers subject-match lookups against a SubjectTable and memoizes the SearchResults for each
 * match vector. Callers may pass a subject string, a precomputed int match vector or a
 * byte-encoded vector. Every path ends in getVar(int[], String, SearchResults, boolean), which
 * checks the cache, fills a fresh result from the table on a miss, stores it, and copies the entry
 * into the caller's results. put and removeSubjectObject change the table and drop the whole cache
 * when the table reports that a reset is needed.
 */
package progress.message.zclient;

import java.util.Date;
import java.util.Vector;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.util.DebugState;
import progress.message.util.IntVectorTable;
import progress.message.util.Memoization;

/**
 * This class manages and searches a subject hierarchy,
 * caching the match results of lookups.
 */
public class SubjectSpace extends DebugObject
{
   /**
    * Keyed by match vector plus subject string with a collision flag; resetCache replaces the
    * whole object rather than removing entries.
    */
   private Memoization cache;

   /**
    * Vector table backing the cache.
    */
   private IntVectorTable vectorTable = null;

   /**
    * Code of the "$ISYS" level; getVar compares it with a vector's first element to spot system
    * subjects that skip the cache.
    */
   static int systemCode = SubjectUtil.computeSCode(
      "$ISYS", 0, "$ISYS".length());

   protected SubjectTable subjectTable = new SubjectTable();


   public SubjectSpace(int vectors)
   {
      // A debug name is passed only when global debugging is on.
      super(DebugState.GLOBAL_DEBUG_ON ? "SubjectSpace" : null);
      vectorTable = new IntVectorTable();
      // vectors caps the number of cache entries; resetCache reads it back through getMaxEntries
      // so the limit survives a reset.
      cache = new Memoization(vectorTable, vectors);
   }

   
   //collisionOK assumed false
   public synchronized void get(String name, SearchResults results)
   {
      getVar(SubjectUtil.computeMatchVector(name), name, results, false);
   }
   
   
   public synchronized void get(String name, SearchResults results, boolean collisionOk)
   {
      getVar(SubjectUtil.computeMatchVector(name), name, results, collisionOk);
   }

   public synchronized void getCollisionOK(String name, SearchResults results)
   {
      getVar(SubjectUtil.computeMatchVector(name), name, results, true);
   }


   public synchronized Vector getExactGlobals(String name)
   {
      return getExactGlobals(SubjectUtil.computeMatchVector(name), name);
   }

   public synchronized Vector getExactGlobals(int[] matchVector, String compareSubject)
   {
      // getExact returns null when no level matches the whole vector and subject, and that null is
      // passed on to the caller.
      SubjectLevel match = subjectTable.getExact(matchVector, compareSubject);
      if (match != null)
      {
         return match.getGlobalValues();
      }
      else
      {
         return null;
      }
   }

   public synchronized Vector getExactLocals(String name)
   {
      return getExactLocals(SubjectUtil.computeMatchVector(name), name);
   }

   public synchronized Vector getExactLocals(int[] matchVector, String compareSubject)
   {
      SubjectLevel match = subjectTable.getExact(matchVector, compareSubject);
      if (match != null)
      {
         return match.getLocalValues();
      }
      else
      {
         return null;
      }
   }
   
   //collisionOK assumed false
   public synchronized void getVar(byte[] varFmt, int matchVectorLength, 
                                   String subjectName, SearchResults results)
   {
      getVar(varFmt, matchVectorLength, subjectName, results, false);
   }
   

   public synchronized void getVar(byte[] varFmt, int matchVectorLength, 
                                   String subjectName, SearchResults results, boolean collisionOk)
   {
      // Rebuilds the int match vector of the given length from its byte form before the shared
      // lookup.
      int[] matchVector = SubjectUtil.convertVarFmtToMatchVector(varFmt, matchVectorLength);

      getVar(matchVector, subjectName, results, collisionOk);
   }



   //makes copy of match values
   //compareSubject is the raw value of matchVector: used to judge collisional/prefix instances
   //collisionOK assumed false
   public synchronized void getVar(int[] matchVector,
                                   String compareSubject, SearchResults results)
   {
      getVar(matchVector, compareSubject, results, false);
   }
   




   public synchronized void getVar(int[] matchVector,
                                   String compareSubject, SearchResults results, boolean collisionOk)
   {
      SearchResults match = null;

      // At least three elements are needed to read index 2. Subjects with systemCode first and
      // REPLY_SCODE third are always looked up fresh and never cached.
      if (matchVector.length >= 3 &&
         matchVector[0] == systemCode &&
         matchVector[2] == SessionConfig.REPLY_SCODE)
      {
         //system subjects bypass the cache
         SearchResults tempResults = results.newResults();
         subjectTable.getVar(matchVector, compareSubject, tempResults);
         // tempResults is never stored, so each system-subject lookup goes to the table again.
         tempResults.copyInto(results);
         return;
      }
      
      //common case
      match = (SearchResults)cache.get(matchVector, compareSubject, collisionOk);
      
      // Cache miss: build the result from the table and try to store it.
      if (match == null)
      {
         match = results.newResults();
         
         subjectTable.getVar(matchVector, compareSubject, match);

         // A null from put is treated as a full cache; the cache is reset and the put is tried
         // once more, without checking that second result.
         if (cache.put(matchVector, match, compareSubject) == null)
         {
            if (debugOn) 
            {
               debug("Resetting cache " + new Date());
            }
            resetCache();
            cache.put(matchVector, match, compareSubject);
         }
      }

      // Fills the caller's object from the cached entry instead of handing out the entry itself.
      match.copyInto(results);
   }
   
   public void getVarCollisionOK(byte[] varFmt, int matchVectorLength,
      String subjectName, SearchResults results)
   {
      getVar(varFmt, matchVectorLength, subjectName, results, true);
   }
    

public void getVarCollisionOK(int[] matchVector,
                              String subjectName, SearchResults results)
{
   getVar(matchVector, subjectName, results, true);
}
    

   public synchronized void put(String subject, ISubjectMatchObject object)
      throws EInvalidSubjectSyntax
   {
      // true means results already cached for other subjects may no longer be right, so all of
      // them are dropped.
      boolean reset = subjectTable.put(subject, object);
      if (reset == true)
      {
         resetCache();
      }
   }

   public synchronized void removeSubjectObject(String subject,
                                      ISubjectMatchObject object)
   {
      //cleans up branches as necessary
      boolean reset = subjectTable.removeSubjectObject(subject, object);
      if (reset == true)
      {
         resetCache();
      }
   }

   public void resetCache()
   {
      //simple way to drop the cache
      cache.clearLRUStack(); //null out old cached objects
      // The new cache shares the same vectorTable and keeps the old capacity; clearLRUStack first
      // releases the objects held by the old one.
      cache = new Memoization(vectorTable ,cache.getMaxEntries());
   }
}
