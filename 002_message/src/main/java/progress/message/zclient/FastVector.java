package progress.message.zclient;

/**
 * A growable array whose count and elements are read and reset directly by its users; elements
 * past m_count are leftovers and mean nothing.
 */
public final class FastVector
{
  public Object[] m_data = new Object[10];
  public int m_count;

  public void addElement(Object o)
  {
    // Doubles when full, so the first 10 slots grow to 20, then 40.
    if (m_count == m_data.length)
    {
      Object[] data = new Object[m_count * 2];
      System.arraycopy(m_data, 0, data, 0, m_count);
      m_data = data;
    }
    m_data[m_count++] = o;
  }
}
