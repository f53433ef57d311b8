package progress.message.zclient;

import java.io.Serializable;
import java.util.Vector;

/**
 * SubjectLevel is a component of the SubjectTable which
 * represents one level of a "." delimited pub/sub subject.
 * They are linked together to form branches of the
 * subject hierachy.
 */
public class SubjectLevel implements Serializable
{
   /**
    * Children are kept sorted by ascending token so they can be binary searched. A level whose
    * token equals an existing child's but whose name differs is kept in that child's collisions
    * list, not here.
    */
   private Vector children;
   /**
    * A value of -1 means there is no pending search position. findExactChild leaves the insertion
    * point here and insertChild uses it and resets it, so the find and the insert must run on the
    * same level with no other search in between.
    */
   private int childIndex = -1;
   private int token;
   private String name; //raw substring value of this level in subject
   private Vector localValues;
   private Vector globalValues;

   /**
    * Wildcard children are kept apart from the sorted children, at most one of each kind. Adding
    * another replaces the old one.
    */
   private SubjectLevel limitWildChild;
   private SubjectLevel wildChild;

   private short type;

   private SubjectLevel parent;
   public static final short NORMAL = 0;
   public static final short LIMITWILD = 1;
   public static final short WILD = -1;

   /**
    * primary points from a collision back to the level whose collisions list holds it.
    */
   private boolean collided;
   private Vector collisions = null;
   private SubjectLevel primary = null;

   public SubjectLevel(int token, String name)
   {
      this(token, name, false);
   }

   public SubjectLevel(int token, String name, ISubjectMatchObject value, short type)
   {
      this(token, name, value, false);
      // The type is set after delegating, because the delegated constructor sets it to NORMAL.
      this.type = type;
   }

   public SubjectLevel(int token, String name, ISubjectMatchObject value, boolean collided)
   {
      this(token, name, collided);
      if (value != null)
      {
         // Local values are reported only on a completed match. Global values are also called back
         // for every prefix passed on the way.
         if (value.localEffect())
         {
            localValues.addElement(value);
         }
         else
         {
            globalValues.addElement(value);
         }
      }
   }

   public SubjectLevel(int token, String name, short type)
   {
      this(token, name, false);
      this.type = type;
   }

   //create an "empty" subject level
   public SubjectLevel(int token, String name, boolean collided)
   {
      children = new Vector();
      this.token = token;
      this.name = name;
      localValues = new Vector();
      globalValues = new Vector();

      limitWildChild = null;
      wildChild = null;
      type = NORMAL;

      parent = null;
      this.collided = collided;
   }

   public void addSubLevel(SubjectLevel newChild)
   {
      // The type decides where the child goes; only NORMAL children take part in the sorted
      // insert.
      newChild.parent = this;
      switch (newChild.type)
      {
         case WILD:
            wildChild = newChild;
            break;
         case LIMITWILD:
            limitWildChild = newChild;
            break;
         default:
            insertChild(newChild);
      }
      
   }
   
   private void addCollision(SubjectLevel newChild)
   {
      newChild.primary = this;
      SubjectLevel temp = this;
      // primary is set before this name check, so a child with the same name also points here but
      // is not added as a collision.
      if (!name.equals(newChild.getName()))
      {
         if (collisions == null)
         {
            collisions = new Vector();
         }
         //don't count repeated collision names
         for (int i = 0; i < collisions.size(); i++)
         {
            temp = (SubjectLevel)collisions.elementAt(i);
            // Only one collision is kept per name; a later one replaces it in place.
            if (temp.getName().equals(newChild.getName()))
            {
               //replace it with the new object
               newChild.setCollided(true);
               collisions.setElementAt(newChild, i);
               return;
            }
         }

         //add it
         collided = true;
         newChild.setCollided(true);
         collisions.addElement(newChild);
      }
   }

   public void addValue(ISubjectMatchObject value)
   {
      if (value.localEffect())
      {
         if (localValues.contains(value) == false)
         {
            localValues.addElement(value);
         }
      }
      else
      {
         if (globalValues.contains(value) == false)
         {
            globalValues.addElement(value);
         }
      }
   }

   //"identifies" the first exact instance of value
   //if no match found, childIndex is left at the position
   //before which value should be inserted
   public SubjectLevel findExactChild(int token, String levelName, int type)
   {
      SubjectLevel match = null;

      switch (type)
      {
         case WILD:
            match = wildChild;
            break;
         case LIMITWILD:
            match = limitWildChild;
            break;
         default:
         {
            // binary search
            int low = 0;
            int hi = children.size();
            SubjectLevel mid;

            childIndex = 0;

            while(low < hi)
            {
               // The midpoint is low plus half the span, so low + hi cannot overflow; for example
               // low 4 and hi 9 give 6.
               childIndex = ((hi - low) / 2) + low;
               mid = (SubjectLevel)children.elementAt(childIndex);
               if (mid.token > token)
               {
                  hi = childIndex;
                  // When nothing matches, childIndex ends equal to low, the first slot whose token
                  // is larger. For example, tokens [3,7,9] searched for 8 leave childIndex at 2,
                  // and an empty list leaves it at 0.
                  childIndex = hi;
                  continue;
               }
               if (mid.token < token)
               {
                  low = childIndex + 1;
                  childIndex = low;

                  continue;
               }
               if (mid.token == token)
               {
                  // Once the token is equal, the name decides between this child and its
                  // collisions. The result is null if no name fits, and childIndex is left at that
                  // slot.
                  match = mid.findChildByName(levelName);
                  break;
               }
            }
         }
      }

      //on a failed search the caller should examine childIndex
      return match;
   }

   /*
    * Returns this level or the collision with the given name,
    * or null if neither matches.
    */
   private SubjectLevel findChildByName(String levelName)
   {
      SubjectLevel result = this;
      if (name.equals(levelName))
      {
         return this;
      }

      if (collisions != null)
      {
         int stop = collisions.size();
         for (int i = 0; i < stop; i++)
         {
            result = (SubjectLevel)collisions.elementAt(i);
            if (result.getName().equals(levelName))
            {
               return result;
            }
         }
      }
      else
      {
         return null;
      }

      return null;
   }

   /**
    * Finds the level named by the dot-delimited part of
    * subjectName at position bound (or the last part if
    * the name has fewer parts).
    */
   private SubjectLevel findChildByPath(String subjectName, int bound)
   {
      int i;
      int token_start = 0;
      int token_end = -1;

      // bound picks a 0-based part of the dotted name: "a.b.c" with bound 1 gives "b", and with
      // bound 5 gives the last part, "c".
      for (i = 0; i <= bound; i++)
      {
         token_start = (token_end + 1);
         token_end = subjectName.indexOf('.', token_start);
         if (token_end == -1)
         {
            token_end = subjectName.length();
            break;
         }
      }
      return findChildByName(subjectName.substring(token_start, token_end));
   }

   public Vector getGlobalValues()
   {
      // These are the level's own vectors, so a change made by a caller changes the level.
      return globalValues;
   }

   private String getName()
   {
      return name;
   }

   public Vector getLocalValues()
   {
      return localValues;
   }
   
   public boolean hasChildren()
   {
      if ((children.isEmpty() == false) ||
            (limitWildChild != null) ||
            (wildChild != null))
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   
   private boolean isCollided()
   {
      return collided;
   }
   
   private void insertChild(SubjectLevel newChild)
   {
      //if wasn't called by a find method this time around, recall
      if (childIndex == -1)
      {
         // No search came before this insert, so one is run now to set the insertion point.
         findExactChild(newChild.token, newChild.getName(), NORMAL);
      }

      // childIndex equal to size means every token is smaller, so the child is appended.
      if (childIndex < children.size())
      {
	      SubjectLevel match =
	         (SubjectLevel)children.elementAt(childIndex);

         if (newChild.token == match.token)
         {
            if (newChild.getName().equals(match.getName()))
            {
                //an exact match with an entry, so replace it, since
                //it has presumably updated information: we already
                //know that it belongs where it found it
               children.removeElementAt(childIndex);
               children.insertElementAt(newChild, childIndex);
            }
            else
            {
               //deals with a token match (raw hash of token == match)
               //but different character string
               match.addCollision(newChild);
            }
         }
         else
         {
            children.insertElementAt(newChild, childIndex);
         }
      }
      else
      {
         // tack it on at end of vector
         children.addElement(newChild);
      }
      
      // Reset so that an insert with no search before it searches again.
      childIndex = -1;
   }
   
   private void matchWildChild(int[] matchVector, String name, int index, 
                               SearchResults results, SubjectLevel child)
   {
      // Tries every later part. A limit-wildcard child fits any part, while a normal child fits
      // only where its token is equal. Each fit continues matching after that part, so a full
      // wildcard can take one or more parts.
      int scan = index + 1;
      for (; scan < matchVector.length; scan++)
      {
         if (child.type == LIMITWILD || child.token == matchVector[scan])
         {
            // A limit wildcard has no part text of its own to look up by.
            SubjectLevel matchChild =
               (child.type == LIMITWILD) ? child : child.findChildByPath(name, scan);
            if (matchChild != null)
            {
               matchChild.matchChildren(matchVector, name, scan + 1, results);
            }
         }
      }
   }
   
   public void matchChildren(int[] matchVector, String name, int index, 
                             SearchResults results)
   {
      // Stays true only if no deeper branch takes over; in that case this level completes as a
      // prefix match.
      boolean doneMatchValues = true;
      
      //index is position of our match in matchVector, 
      //not us in next layer of branch
      
      int i;
      SubjectLevel match;

      // Global values get their prefix callback at every level passed, even if the match fails
      // deeper down.
      prefixMatchValues(results);

      // All parts are used up, so this level is an exact match and local values are included.
      if (index == matchVector.length)
      {
         //exact entry
         doneMatchValues(results, true);
         return;
      }

      //must consider wildcarded matches at this level
      //below wildcard name value
      if (wildChild != null)
      {
         // A wildcard with no children matches whatever parts remain.
         if (!wildChild.hasChildren())
         {
            //for leaf node it is a match and wildcard values for all can apply
            wildChild.prefixMatchValues(results);
            wildChild.doneMatchValues(results, true);
         }
         else
         {
            doneMatchValues = false;
            wildChild.matchWildcards(matchVector, name, index, results);
         }
      }

      if (limitWildChild != null)
      {
         doneMatchValues = false;
         // A limit wildcard takes exactly one part.
         limitWildChild.matchChildren(matchVector, name, index + 1, results);
      }

         // binary search

      match = null;

      int low = 0;
      int hi = children.size();
      i = 0;
      while (low < hi)
      {
         i = ((hi - low) / 2) + low;
         SubjectLevel mid = (SubjectLevel)children.elementAt(i);
         if (mid.token > matchVector[index])
         {
            hi = i;
            continue;
         }
         if (mid.token < matchVector[index])
         {
            low = i + 1;
            continue;
         }
         if (mid.token == matchVector[index])
         {
            // An equal token can still be a different name. The part's own text picks the level or
            // one of its collisions.
            match = mid.findChildByPath(name, index);
            break;
         }
      }

      if (match != null)
      {
         doneMatchValues = false;
         match.matchChildren(matchVector, name, index + 1, results);
      }
      

      // No child carried the match further, so it ends here as a prefix match without local
      // values.
      if (doneMatchValues)
      {
         doneMatchValues(results, false);
      }
   }

   private void matchWildcards(int[] matchVector, String name, int index, 
                               SearchResults results)
   {
      if (index == matchVector.length)
      {
         //done, reached exact entry of full wildcard
         doneMatchValues(results, true);
         return;
      }

      //else ...still going but could have wildcard at THIS level

      int i;

      // A full wildcard with parts still left matches the rest by itself and can also carry the
      // match further.
      doneMatchValues(results, true);
      if (limitWildChild != null)
      {
         matchWildChild(matchVector, name, index, results, limitWildChild);
      }
      for (i = 0; i < children.size(); i++)
      {
         // for each value
         SubjectLevel child = (SubjectLevel)children.elementAt(i);

         matchWildChild(matchVector, name, index, results, child);
      }
   }

   /**
    * Entry to method which updates the match results to include
    * the global values associated with the value prefixes.
    *
    * @param results the match results to update.
    */
   private void prefixMatchValues(SearchResults results)
   {
      for (int i = 0; i < globalValues.size(); i++)
      {
         ((ISubjectMatchObject)globalValues.elementAt(i)).prefixMatch(results);
      }
   }

   /**
    * Entry to method which updates the match results to include
    * the values associated with a completed match.  Local values
    * are only added when lookForCollisions is set.
    *
    * @param results the match results to update.
    */
   private void doneMatchValues(SearchResults results, boolean lookForCollisions)
   {
      if (lookForCollisions == true)
      {
         results.addLocalObjects(localValues);
      }

      for (int i = 0; i < globalValues.size(); i++)
      {
         ((ISubjectMatchObject)globalValues.elementAt(i)).doneMatch(
            results, lookForCollisions);
      }
   }

   //removes this level from its parent, and cleans up
   //empty parent levels upward.
   public void remove(String levelName)
   {
      // If the name belongs to one of this level's collisions, or this level can promote a
      // collision, only the collision entry changes and the level stays in place.
      if (collided == true)
      {
         if (removeCollision(levelName) == true)
         {
            return;
         }
      }

      if (parent == null)
      {
         return;
      }

      if (parent.limitWildChild == this)
      {
         parent.limitWildChild = null;
      }
      else if (parent.wildChild == this)
      {
         parent.wildChild = null;
      }
      else
      {
         // A collision is removed from its primary's list, not from parent.children.
         if (collided == true && primary != this)
         {
            primary.removeCollision(levelName);
         }
         else
         {
            parent.children.removeElement(this);
         }
      }

      //clean upward if parent has no content
      //node chain upward may no longer have purpose
      if (parent.hasChildren() == false &&
         parent.localValues.isEmpty() && parent.globalValues.isEmpty())
      {
         parent.remove(parent.getName());
      }
   }

   private boolean removeCollision(String levelName)
   {
      SubjectLevel temp = null;
      if (levelName.equals(name) == false)
      {

         //it's a collision
         int stop = collisions.size();
         for (int i = 0; i < stop; i++)
         {
            temp = (SubjectLevel)collisions.elementAt(i);
            if (temp.getName().equals(levelName))
            {
               collisions.removeElementAt(i);
               if (collisions.size() == 0)
               {
                  collisions = null;
                  collided = false;
               }
               return true;
            }
         }
         //but not found, don't do anything
         return false;
      }
      else if (collisions != null && collisions.size() > 0)
      {
         //promote the first collision into this level
         temp = (SubjectLevel)collisions.elementAt(0);
         collisions.removeElementAt(0);
         name = temp.name;
         globalValues = temp.globalValues;
         localValues = temp.localValues;
         wildChild = temp.wildChild;
         limitWildChild = temp.limitWildChild;
         type = temp.type;
         children = temp.children;

         if (collisions.size() == 0)
         {
            collisions = null;
            collided = false;
         }

         return true;
      }

      return false;
   }
   
   public void removeValue(ISubjectMatchObject value)
   {
      if (value.localEffect())
      {
         localValues.removeElement(value);
      }
      else
      {
         globalValues.removeElement(value);
      }
   }

   private void setCollided(boolean collided)
   {
      this.collided = collided;
   }
}
