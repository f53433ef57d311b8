package progress.message.zclient;

import progress.message.util.EAssertFailure;

/**
 * Utility to keep track of queue sizes, both normal and high-priority.
 */
public final class PrioQueueLimiter
{
  /**
   * Priorities 0..9 share the normal total, and priority 10 is also tracked in m_hiSize.
   * m_minPriority runs 0..11, where 11 means even priority 10 is quenched.
   */
  public int m_normSize;            // current total size
  public final int[] m_normStopSize = new int[10]; // each total size by priority
  public final int[] m_normStartSize = new int[10]; // each total size by priority

  public int m_hiSize;              // current HI size
  public final int m_hiStopSize;    // HI size limit
  public final int m_hiStartSize;   // HI restart size

  // Non-priority messages currently quenched
  public int m_minPriority = 0;     // lowest prio we might submit
  public IQuencher m_quencher;

  public PrioQueueLimiter(int sizeLimit, int deltaFactor, int hiSizeLimit,
		   IQuencher quencher)
  {
    int i;

    // Init "total" arrays
    for (i = 0; i <= 9; i++) {
      // Lower priorities stop earlier. For example, sizeLimit 1000 and deltaFactor 50 give a stop
      // size of 550 for priority 0 and 1000 for priority 9.
      m_normStopSize[i] = sizeLimit - (9 - i) * deltaFactor;

      // assign starting size to be lower by some amount to avoid
      // thrashing
      m_normStartSize[i] = m_normStopSize[i] -
				SessionConfig.FLOW_CONTROL_RESTART_THRESHOLD;

      // warn about parameters that give negative sizes
      if ( m_normStopSize[i] < 0 || m_normStartSize[i] < 0 ) {
	System.out.println("WARNING: PrioQueueLimiter constructed with incorrectly chosen parameters.");
	(new Exception()).printStackTrace();
      }
    }
    m_hiStopSize = hiSizeLimit;

    // HI start size is lower than the stop size by the restart threshold
    m_hiStartSize = m_hiStopSize - SessionConfig.FLOW_CONTROL_RESTART_THRESHOLD;

    m_quencher = quencher;
  }

  private boolean negativeSizeLogged = false;

  /** Update size of all queues and remember size. */
  public void updateSize(int size, int priority)
  {
    // Update non-zero sizes
    m_normSize += size;
    // Priority 10 counts in both the hi size and the normal total.
    if (priority == 10) m_hiSize += size;

    if (m_normSize < 0 || m_hiSize < 0) {
      // Outside the broker a negative size is fatal. In the broker it is logged only once.
      if (!SessionConfig.IN_BROKER) {
        throw new EAssertFailure("negative queue size");
      }
      if (!negativeSizeLogged) {
        SessionConfig.logln("Negative queue size: " +
                            size + " " + m_normStopSize[9]);
        negativeSizeLogged = true;
      }
    }
  }

  /** Utility method for inspecting minimum enqueue priority */
  public void updateMinPriority( int size ) {

    // Uses stop sizes going up and the lower start sizes going down. This gap keeps the minimum
    // priority from flapping around one limit.
    int priority = m_minPriority;

    if ( size > 0 ) {
      // Going Up
      
      while( priority <= 9 && m_normStopSize[priority] <= m_normSize )
	{
          priority++;
        }
      // Reaching 11 needs both the normal total and the hi size at their limits.
      if ( priority == 10 && m_hiSize >= m_hiStopSize ) {
        priority++;
      }
    } else {
      // Going Down
      if ( priority == 11 &&
	   ( m_hiSize < m_hiStartSize
	     || m_normSize < m_normStartSize[9] )) {
        priority--;
      }
      if ( priority <= 10 ) { 
        while ( priority > 0
		&& m_normStartSize[priority-1] > m_normSize )
	  priority--;
      }
    }

    if ( priority != m_minPriority ) {
      m_minPriority = priority;
      m_quencher.setMinEnqueuePriority(m_minPriority);
    }
  }

  // Public

  /** Return true if injecting "size" into queue(s) keeps us < limits */
  public boolean hasRoom(int size, int priority)
  {
    // Check HI queue, which is only full when the total is full too
    if (priority == 10) {
      // Priority 10 is refused only when both the hi and the total limits would be exceeded.
      if (m_hiSize + size > m_hiStopSize && m_normSize != 0
          && m_normSize + size > m_normStopSize[9]) {
	return false;		// no room

      }
    }

    // Only check total...
    if (priority <= 9) {
      // An empty queue always has room, so a single message larger than the limit can still go in.
      if (m_normSize != 0 && m_normSize + size > m_normStopSize[priority]) {
	return false;
      }
    }

    return true;
  }

  /** Reset all queues to 0. */
  public void reset()
  {
    m_normSize = 0;
    m_hiSize = 0;

    // make sure they check again
    if ( m_minPriority != 0 ) {
      m_minPriority = 0;
      m_quencher.setMinEnqueuePriority(m_minPriority);
    }
  }

  /** Current total size */
  public int size() { return m_normSize; }

  /** Add size of envelope to any queue */
  public void add(int size, int priority)
  {
    // Size must be updated before the minimum priority is recomputed from it.
    updateSize(size,priority);
    updateMinPriority(size);
  }

}
