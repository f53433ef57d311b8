package progress.message.util;

import java.util.Vector;

/**
 * A Vector indexed by slot number that grows on demand. Reading a slot past the end gives null
 * instead of throwing, and writing one first extends the vector with null slots.
 */
public class AutoVec extends Vector
{
  public synchronized Object elementAt(int index)
  {
    // A negative index also gives null rather than throwing.
    if (index < 0 || index >= size())
      return null;
    return super.elementAt(index);
  }

  public synchronized void setElementAt(Object obj, int index)
  {
    // setSize pads with null slots. A negative index still throws, from Vector.
    if (index >= size())
      setSize(index + 1);
    super.setElementAt(obj, index);
  }

  /**
   * Number of slots holding an element, unlike size(), which also counts the null slots.
   */
  public synchronized int numElements()
  {
    int n = 0;
    for (int i = 0; i < size(); i++)
    {
      // super.elementAt is called directly because the index is known to be in range.
      if (super.elementAt(i) != null)
        n++;
    }
    return n;
  }
}
