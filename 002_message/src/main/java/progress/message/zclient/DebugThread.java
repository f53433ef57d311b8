package progress.message.zclient;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;

/*
 * This class is very similar to DebugObject ... with all the
 * same access and functions.  The two versions could be combined
 * into on base class (maybe), eliminating the redundancy.
 * Unfortunately, these are all public interfaces ... so changing
 * them would have to be carefully considered.
 */
public abstract
class DebugThread extends Thread {

  protected final static int STATE_0 = 0;
  protected final static int STATE_1 = 1;
  protected final static int STATE_2 = 2;
  protected final static int STATE_3 = 3;

  protected int state;

  public    boolean  DEBUG      = false;
  protected String   name;

  private boolean customName = false;
  public
  int debugFlags = 0;

  // Count of threads which have been constructed but not yet started.

  private static Object lock = new Object();
  /**
   * Incremented on construction and decremented in start(), both only while global debug is on. It
   * is changed only under lock, in adjustNotStarted.
   */
  private static int notStartedCount;
  private static Hashtable threadNames = new Hashtable();

/**
 * CTOR.
 * Set debug mode from the given thread name.
 */
  public
  DebugThread(String name) {

    // The Thread name and the debug name start out equal; debugName changes only the debug name.
    super(name);
    this.name = name;

    if (DebugState.GLOBAL_DEBUG_ON) {
        initDebugFlags();
    }

    if (DebugState.GLOBAL_DEBUG_ON) {
        adjustNotStarted(1, this);
    }

    // Bit 0x200 traces the thread lifecycle: construction, renaming and start.
    if ((debugFlags & 0x200) > 0) {
        debug("Thread constructed: hash=" + hashCode() +
                                " activeCt= " + activeCount() +
                                " notStarted " + notStartedCount);
    }

  } // ctor


  public boolean checkDebugFlags(int mask) {
    if ((debugFlags & mask) > 0) {
        return true;
    } else {
    
        return false;
    }
  }


/**
 * Class debug routine.
 *
 * Masks the input debug value(s) with the flags of the named class, and
 * logs the message accordingly.
 */
  public static
  void class_debug(String name, int mask, String s) {
    if (DebugState.GLOBAL_DEBUG_ON) {
        if ((DebugState.getDiagnosticFlags(name) & mask) > 0) {
            SessionConfig.logln(name + ": " + s);
        }
    }
  } // class_debug

  public static
  void class_debug(String name, String s) {
    if (DebugState.GLOBAL_DEBUG_ON) {
        if ((DebugState.getDiagnosticFlags(name) &
                0x80) > 0) {
            SessionConfig.logln(name + ": " + s);
        }
    }
  } // class_debug


  /** Debugging output routine.  The output will be prefaced by the
   * name of this object.  This function uses the debugFlags field
   * to determine if the message is to be displayed.
   */
  public
  void debug(String s) {
    if (debugFlags > 0) {
        SessionConfig.logln(name + ": " + s);
    }
  } // debug

  /**
   * Set DEBUG mode on or off.
   */
  public
  void debug(boolean b) {
    DEBUG = b;
  }

  /**
   * NOT SYNCHRONIZED!
   */
  public
  void debugName(String newName) {
    name = newName;
    // Makes run() report this name instead of Thread.getName() in its failure messages.
    customName = true;
    if (DebugState.GLOBAL_DEBUG_ON) {
        initDebugFlags();
    }


    if ((debugFlags & 0x200) > 0) {
        debug("Thread nameChange : hash=" + hashCode() +
                                " activeCt= " + activeCount() +
                                " notStarted " + notStartedCount);
    }

  } // debugName

  private static void printThreads() {
    int activeCount  = activeCount();
    Enumeration e = threadNames.keys();
    int ct = 0;
    Long l;
    String threadName;
    while(e.hasMoreElements()) {
        l = (Long)e.nextElement();
        threadName = (String)threadNames.get(l);
        ct++;
        System.out.println("ActiveCount= " + activeCount + " " + ct + " " +
                        l + " " + threadName);
    }

    if (ct == 0) {
        System.out.println("ct= " + activeCount +
                " All constructed threads have been started");
    }


  }

  /**
   * Override this method in subclasses!
   */
  public abstract
  void threadMain() throws Exception;

  /**
   * Generic wrapper.
   */
  public final
  void run() {

    // run is final, so subclasses put their work in threadMain. Exceptions and assertion failures
    // are logged and end the thread quietly; only OutOfMemoryError propagates.
    try {
      threadMain();
    }
    catch (Exception e) {
      SessionConfig.logln(prMessageFormat.format(
                  prAccessor.getString("STR029"),
                  new Object[] {customName?name:getName(),
                                          e.toString()}));
      e.printStackTrace();

    }
    catch (EAssertFailure e) {
      SessionConfig.logln(prMessageFormat.format(
                  prAccessor.getString("STR030"),
                  new Object[] {customName?name:getName(),
                                          e.toString()}));
      e.printStackTrace();
    }
    catch (OutOfMemoryError e) {
      // Inside the broker an out-of-memory error stops the whole process with status -1, so the
      // rethrow below is only reached in clients.
      if (SessionConfig.IN_BROKER) {
        if (DEBUG) {
          debug("OutOfMemoryError in thread " + name + ": " + e);
          e.printStackTrace();
        }
        SessionConfig.logln(prAccessor.getString("STR180"));
        System.exit(-1);
      } else {
        SessionConfig.logln(prMessageFormat.format(
              prAccessor.getString("STR182"),
                new Object[] {customName?name:getName()}));
        SessionConfig.logln(prAccessor.getString("STR181"));
      }
      throw e;
    }

  } // run


  private
  void initDebugFlags() {

    debugFlags = DebugState.getDiagnosticFlags(name);
    debugFlags = DebugMasks.expandLevelMask(debugFlags);

    // DEBUG mirrors bit 0x80, the same way debugOn does in DebugObject.
    DEBUG = ((debugFlags & 0x80) > 0);

  }


  /**
   * Call the superclass, "activate" the thread, and reduce the
   * not-started thread count.
   */
  public
  void start() {
    // super.start() runs first, so if it throws (for example, on a second start) the not-started
    // count is not decremented.
    super.start();
    if (DebugState.GLOBAL_DEBUG_ON) {
        adjustNotStarted(-1, this);
    }

    if ((debugFlags & 0x200) > 0) {
        debug("Thread starting   : hash=" + hashCode() +
                                " activeCt= " + activeCount() +
                                " notStarted " + notStartedCount);
    }

  }

  /**
   * toString.
   */
  public
  String toString() {
    return name;
  }

  /**
   * adjust notStartedCount.
   * Called when a thread is constructed and when it is started.
   * Synchronized around lock.
   */
  private static
  void adjustNotStarted(int newStartedCount, Thread t) {

      // All instances share the counter, so updates go through one static lock.
      synchronized (lock) {
        notStartedCount += newStartedCount;
      }

  }   // adjustNotStarted
}   // class DebugThread
