package progress.message.zclient;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IntVectorTable;

/**
 * Index of subscription expressions kept in three parallel forms. The first is a tree of
 * SubjectLevel nodes with one level per dot-separated token. The second is m_expressions, keyed by
 * match vector plus subject string. The third is patterns, a list of every expression string put.
 */
public class SubjectTable
extends DebugObject
implements Serializable
{

 protected SubjectLevel      root;
 public  IntVectorTable      m_expressions;
 private Vector              patterns;
 private boolean             treeChanged = false;

 public SubjectTable()
 {
   super(DebugState.GLOBAL_DEBUG_ON ? "SubjectTable" : null);
   int[] vector;
   // The root subject is entered in all three structures, so numExpressions starts at 1.
   root = new SubjectLevel(0x0, "$SonicMQ-Root-Subject", null, false);
   m_expressions = new IntVectorTable();
   patterns = new Vector();
   patterns.addElement("$SonicMQ-Root-Subject");
   vector = SubjectUtil.computeMatchVector("$SonicMQ-Root-Subject", false);
   m_expressions.put(vector, root, "$SonicMQ-Root-Subject");
 }

 private void appendAll(Vector to, Vector from)
 {
   int n;

      for (n = 0; n < from.size(); n++)
      {
	 to.addElement(from.elementAt(n));
      }
 }

 public synchronized Enumeration elements()
 throws NoSuchElementException
 {
   throw new EAssertFailure(prAccessor.getString("STR174"));
 }

 /**
  * Returns the first index of match in [startIdx, endIdx), or -1. The character at endIdx is never
  * examined.
  */
 private int indexOfChar(String s, int match, int startIdx, int endIdx)
 {
   char[] val = s.toCharArray();

   while (startIdx<endIdx) {
       if (val[startIdx]==match) {
	   return startIdx;
       }
       startIdx++;
   }
   return -1;
 }


 /**
  * Uses a non-expression vector, so '*' and '#' in subject are hashed like ordinary tokens.
  */
 public synchronized void get(String subject, SearchResults results)
 {
   int [] vector;

   vector = SubjectUtil.computeMatchVector(subject);

   root.matchChildren(vector, subject, 0, results);
 }

 /**
  * Returns the live list, not a copy. It gets one entry per put, so a subject put twice appears
  * twice.
  */
 public synchronized Vector getAllSubjects()
 {
   return patterns;
 }

 // returns a reference to the table's value, not a clone
 public synchronized SubjectLevel getExact(int[] matchVector, String subject)
 {
   return((SubjectLevel) m_expressions.get(matchVector, subject));
 }

 public Enumeration getLocalObjects()
 throws NoSuchElementException
 {
   return(new SubjectTableEnumeration(this));
 }

 /**
  * addr at offset holds a 2-byte level count followed by one 4-byte code per level.
  */
 public synchronized void getVar(byte [] addr,
				 String fullPattern, // includes *,#, etc
				 int offset,
				 SearchResults results)
 {
   int [] vector;

   vector = SubjectUtil.convertVarFmtToMatchVector(addr, offset);

   if(debugOn) {
      debug("getting matches for vector:");
      for(int i = 0; i < vector.length; i++) {
	 debug(String.valueOf(vector[i]));
      }
   }

   root.matchChildren(vector, fullPattern, 0, results);
 }

 public synchronized void getVar(int[] vector,
				 String fullPattern, // includes *,#, etc
				 SearchResults results)
 {
   if(debugOn) {
      debug("getting matches for vector:");
      for(int i = 0; i < vector.length; i++) {
	 debug(String.valueOf(vector[i]));
      }
   }

   root.matchChildren(vector, fullPattern, 0, results);
 }

 /**
  * Reuses existing levels up to the first missing token and adds value to the last level. From the
  * first missing token on, a detached chain is built. It is hung under parent only after every
  * syntax check has passed, so a thrown EInvalidSubjectSyntax leaves the tree unchanged. An empty
  * subject adds value to root itself.
  */
 private SubjectLevel buildLevelPath(String subject, ISubjectMatchObject value)
 throws EInvalidSubjectSyntax
 {
   String       token;
   SubjectLevel level      = root;
   int          start      = 0;
   int          end;
   int          asterisk;
   int          hashmark;
   int          levelCount = 0;
   int          hashLevel  = -1;

   SubjectLevel child;
   SubjectLevel parent  = null;
   SubjectLevel top     = null;
   boolean      foundHash = false;
   boolean      lastLevel = false;
   int          tokenLen;
   short        code;

   while(start < subject.length()) {

      end = subject.indexOf('.', start);

      // Reached only after a trailing dot. This extra pass yields an empty token, so "A." gets the
      // levels "A" and "". That matches the extra entry computeMatchVector makes for a trailing
      // dot.
      if(lastLevel) {
	 // if we're sitting on the last level, make sure we end the
	 // loop after this iteration

	 start = end = subject.length();
      } else if(end == -1) {
	 // if we have no more '.' characters in the string, then
         // set end to be the length of the string, since this is
         // the end of the token

	 end = subject.length();
      }

      // End is either the end of the token or the end of the string,
      // so as long as we stop before end, it doesn't matter
      asterisk = indexOfChar(subject, '*', start, end);
      if(asterisk > end) {
         asterisk = -1;
      }

      // if we found a hashmark here together with other characters
      // on the level, that is an illegal syntax
      hashmark = indexOfChar(subject, '#', start , end);
      if(hashmark > end) {
         hashmark = -1;
      }

      tokenLen = end - start;

      // indexOfChar returns -1 when the character is absent, so these tests hold only when it lies
      // inside the token. A '*' must stand alone on its level, so "a*" is rejected.
      if((asterisk >= start) && (tokenLen > 1)) {
	 throw(new EInvalidSubjectSyntax(prAccessor.getString("STR170")));
      } else if(asterisk == start) {
         // tokenLen is one here
         token = "*";
      } else if(hashmark >= start) {
         if(tokenLen > 1) {
	    // a hashmark must be the only thing on a level
	    throw(new EInvalidSubjectSyntax(prAccessor.getString("STR171")));
         } else if(foundHash) {
            // only one hashmark is allowed in a given expression
            throw(new EInvalidSubjectSyntax(prAccessor.getString("STR172")));
         } else {
            foundHash = true;
            // Remembered for the position check after the loop.
            hashLevel = levelCount; 
            token     = "#";
         }
      } else {
  	 token = subject.substring(start, start + (end - start));
      }

      // wildcard levels are stored with a code of 1 (*) or -1 (#)
      if(token.equals("*")) {
	 code = SubjectLevel.LIMITWILD;
      } else if(token.equals("#")) {
         code = SubjectLevel.WILD;
      } else {
	 code  = SubjectLevel.NORMAL;
      }

      child = null;

      // only attempt to find a duplicate subtree from the top
      // of the newly added subtree
      if(top == null) {

	 if(code == SubjectLevel.NORMAL) {
	    child = level.findExactChild(SubjectUtil.computeSCode(token,
								  0,
								  token.length()),
					 token,
					 code);
	 } else {
	    // Wildcard levels are stored and looked up with an scode of 0 and told apart by code.
	    child = level.findExactChild(0, token, code);
	 }
      }

      if(child == null) {

	 // we'll need to change the cached tree version
	 treeChanged = true;

	 // create a new level with this token in it
	 if(code == SubjectLevel.NORMAL) {
	    child = new SubjectLevel(SubjectUtil.computeSCode(token, 0,
							      token.length()),
				     token);
	 } else {
	    child = new SubjectLevel(0, token, code);
	 }

	 // On the first new node encountered, store its parent
	 // so we can insert the new subtree once it is complete
	 if(top == null) {
	    // The first new level is held back from the tree; deeper ones are linked under it as they
	    // are made.
	    top = child;
	    parent = level;
	 } else {
	    level.addSubLevel(child);
	 }
      }

      level = child;
      start = end+1;
      levelCount++;

      // if the last character in the string just got tokenized, set the lastLevel
      // and decrement start so that when we increment start again, it's the
      // length of the subject
      if(!lastLevel && (start == subject.length())) {
	 lastLevel = true;
	 start = start - 1;
      }
   }

   // check to make sure that any hashes were positioned as heads or
   // tails of the expression
   if(foundHash && 
      (hashLevel != levelCount-1) && 
      (hashLevel != 0)) {
      throw(new EInvalidSubjectSyntax(prAccessor.getString("STR173")));
   }

   // add the expression object here at the level
   level.addValue(value);

   // if we tokenized at least one new level add it to the correct position
   if(top != null) {
      // Linking last makes the whole new subtree reachable in one step.
      parent.addSubLevel(top);
   }

   return(level);
}

 public synchronized int numExpressions()
 {
   return(patterns.size());
 }


 /**
  * Returns true when new levels were added to the tree. The root name only gets the value added to
  * root and returns false, without touching patterns or m_expressions. If buildLevelPath throws,
  * neither index is changed.
  */
 public synchronized boolean put(String subject, ISubjectMatchObject value)
 throws EInvalidSubjectSyntax
 {
   int[]        tmpVector;
   SubjectLevel newValue;
   SubjectLevel duplicate;

   // For root subject add right away.
   if (subject.equals("$SonicMQ-Root-Subject")) {
       root.addValue(value);
       return false;
   }

   tmpVector = SubjectUtil.computeMatchVector(subject, false);

   // Reset so the result reflects only this call.
   treeChanged = false;

   newValue  = buildLevelPath(subject, value);
   duplicate = (SubjectLevel) m_expressions.put(tmpVector, newValue, subject);

   // Putting the same subject again walks the same path and returns the same level, so nothing is
   // copied. Values are moved only when a different level was stored under the key.
   if((duplicate != null) && (duplicate != newValue)) {

      // there was a duplicate subject-key insert, so we have to
      // move the values over
      appendAll(newValue.getLocalValues(), duplicate.getLocalValues());
      appendAll(newValue.getGlobalValues(), duplicate.getGlobalValues());

      duplicate = null;
   } 

   // Appended even when the subject is already listed.
   patterns.addElement(subject);

   // indicate to the caller whether or not the tree changed
   // (i.e. whether or not any new levels were added as a result
   // of the put call)
   return(treeChanged);
 }

 // This method presumes that the callers determined whether more
 // denotations of equivalent expressions exist. It simply removes the
 // expression it finds on the given path.
 public synchronized void removePattern(String subject)
 {
   int[]          vector;
   SubjectLevel   level;
   SubjectLevel   child;
   int            levelCount;
   int            tokenLen;
   int            hashLevel;
   int            asterisk;
   int            hashmark;
   int            start;
   int            end;
   String         token;
   boolean        foundHash;

   level      = root;
   levelCount = 0;
   hashLevel  = -1;
   foundHash  = false;
   start      = 0;
   token      = null;

   // The indexes are updated before the walk. An early return below still leaves the subject gone
   // from m_expressions and one copy gone from patterns.
   vector     = SubjectUtil.computeMatchVector(subject, false);
   m_expressions.remove(vector, subject);

   patterns.removeElement(subject);

   // walk down the levels which represent the subject expression; after a trailing dot one more
   // pass finds the empty level that buildLevelPath made for it
   while(start < subject.length() || (start > 0 && start == subject.length()))
   {
      end = subject.indexOf('.', start);

      if (end == -1) {
          end = subject.length();
      }
      
      // End is either the end of the token or the end of the string,
      // so as long as we stop before end, it doesn't matter
      asterisk = indexOfChar(subject, '*', start, end);
      if(asterisk > end) {
         asterisk = -1;
      }
      
      // if we found a hashmark here together with other characters
      // on the level, that is an illegal syntax
      hashmark = indexOfChar(subject, '#', start , end);
      if(hashmark > end) {
         hashmark = -1;
      }
      
      tokenLen = end - start;

      // A subject that buildLevelPath would reject was never stored, so the walk stops without
      // touching the tree.
      if(asterisk >= start) {

         // if tokenLen > 1, then this is not a stored expression,
         // so we can just bail
         if(tokenLen > 1) {
            return;
	 } else {
	     token = "*";
	 }
      } else if(hashmark >= start) {

	 // if tokenLen > 1 then this is not a stored expression. If we
	 // already found a hashmark, the expression is not valid either.
	 if(tokenLen > 1 || foundHash) {
            return;
	 }

	 foundHash = true;
	 hashLevel = levelCount; // mark what level we found # on
	 token = "#";

      } else {
	  token = subject.substring(start, start + tokenLen);
      }
      
      child = null;
      
      if (token.equals("*")) {
          child = level.findExactChild(0, "*", SubjectLevel.LIMITWILD);
      } else if(token.equals("#")) {
          child = level.findExactChild(0, "#", SubjectLevel.WILD);
      } else {
          token = subject.substring(start, start + tokenLen);
          child = level.findExactChild(SubjectUtil.computeSCode(token, 0,
                                                            token.length()),
                                        token,
                                        SubjectLevel.NORMAL);
      }
      
      if(child == null) {
         // couldn't find the child level, then the nodes along the
         // path have been or will be pruned.
         return;
      }

      level = child;
      levelCount++;
      // Steps past the token and its dot.
      start += tokenLen + 1;
   }

   // we're at our subject level, so remove the expression
   if(!level.hasChildren()) {
     level.remove(token);
   }
}

 // assumes (subject, object) pair exists
 public synchronized boolean removeSubjectObject(String subject, 
						 ISubjectMatchObject object) 
 {
   SubjectLevel level;
   int[] tmpVector;
   boolean nullValues;
   Vector localValueVector  = null;
   Vector globalValueVector = null;

   tmpVector  = SubjectUtil.computeMatchVector(subject, false);

   level      = (SubjectLevel) m_expressions.get(tmpVector, subject);
   
   // if we bail early because of a null check, that means there were
   // never values at this subject
   nullValues = true;
   
   if(level != null) {

      localValueVector  = level.getLocalValues();
      globalValueVector = level.getGlobalValues();
      
      if(localValueVector != null || globalValueVector != null) {
	 
	 if(object.localEffect()) {
	    
	    if(localValueVector != null) {
	       localValueVector.removeElement(object);
	    }
	 }
	 else {
	    
	    if(globalValueVector != null) {
	       globalValueVector.removeElement(object);
	    }
	 }
	 
	 // recheck the vectors: if they're both empty then this
	 // expression is completely gone.
	 nullValues = localValueVector.isEmpty() && globalValueVector.isEmpty();
      }
   }
   
   if(nullValues) {
      removePattern(subject);
   }
   
   return(nullValues);
}

}
