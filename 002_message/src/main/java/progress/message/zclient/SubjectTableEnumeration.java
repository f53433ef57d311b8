/*
 * Flattens the local values of every SubjectLevel in a SubjectTable's expressions into one
 * enumeration. advance moves index forward, and when it reaches the end of the current vector it
 * loads the next level's vector, skipping empty ones. The constructor calls advance once so that
 * the first element is ready. Enumeration ends when index reaches currentSize and no levels are
 * left.
 */
package progress.message.zclient;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

class SubjectTableEnumeration implements Enumeration
{
  private Enumeration subjectEnumeration;
  private Vector currentValues;
  private int currentSize;
  private int index;

  SubjectTableEnumeration (SubjectTable table)
  {
    subjectEnumeration = table.m_expressions.elements();
    index = -1;
    advance();
  }

  private void advance ()
  {
    ++index;
    while (index == currentSize &&
           subjectEnumeration.hasMoreElements())
    {
      currentValues = ((SubjectLevel)
                       subjectEnumeration.
                       nextElement()).
                         getLocalValues();
      currentSize = currentValues.size();
      index = 0;
    }
  }

  public boolean hasMoreElements ()
  {
    if (index >= currentSize)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public Object nextElement ()
  {
    if (index == currentSize)
    {
      throw new NoSuchElementException();
    }
    else
    {
      Object value = currentValues.elementAt(index);
      advance();
      return value;
    }
  }
}
