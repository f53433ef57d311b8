package progress.message.zclient;

import progress.message.util.DebugState;

/**
 * dual role debug and identity base class.
 * <p>
 *
 * The debugFlags field is publicly readable.
 * The checkDebugFlags() method can be used to check if any
 * of the supplied mask values are enabled.
 * <p>
 * The tests operate by ANDing the mask and the field and testing for
 * a positive result. For example, in the following call:
 *
 * <pre>
 * boolean doDebug = checkDebugFlags(0xf);
 * </pre>
 *  If the field "debugFlags" is set to 0xff, doDebug will be set to true.
 *
 * If debugFlags is:
 *                   0x2901
 * the masks tested for TRUE individually would be:
 *                   0x0001
 *                 + 0x0100
 *                 + 0x0800
 *                 + 0x2000
 *
 * And would test for FALSE:
 *                   0x0002
 *                 + 0x0010
 *                 + 0x0080
 *                 + 0x0400
 *                 + 0x4000
 *
 * @exclude
 */
public class DebugObject {

    /**
     * Set from bit 0x80 of the expanded flags whenever initDebugFlags runs; debug(boolean) can
     * later overwrite it.
     */
    protected
    boolean debugOn = false;

    String name;

    public
    int debugFlags = 0;

    protected
    DebugObject() {}

    /**
     * Flags are loaded only when the global debug switch is on. Otherwise debugFlags stays 0 and
     * debug(String) prints nothing.
     */
    public
    DebugObject(String name) {
        this.name = name;
        if (DebugState.GLOBAL_DEBUG_ON) {
            initDebugFlags();
        }
    }

    /**
     * True when any bit of mask is set in debugFlags. For example, flags 0x2901 and mask 0x0900
     * give 0x0900, which is positive, so the result is true.
     */
    public
    boolean checkDebugFlags(int mask) {
        if ((debugFlags & mask) > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Reads the raw per-name flags on every call, without the DebugMasks expansion that instance
     * flags get.
     */
    public static
    void class_debug(String name, int mask, String s) {
        if (DebugState.GLOBAL_DEBUG_ON) {
            if ((DebugState.getDiagnosticFlags(name) & mask) > 0) {
                if (DebugState.getDebugThreadName()) {
                    SessionConfig.logln(Thread.currentThread().getName() + ": " +
                            name + ": " + s);
                } else {
                     SessionConfig.logln(name + ": " + s);
                }
            }
        }
    }

    /**
     * Same as the masked form, with the mask fixed at 0x80, the bit that initDebugFlags maps to
     * debugOn.
     */
    public static
    void class_debug(String name, String s) {
        if (DebugState.GLOBAL_DEBUG_ON) {
            if ((DebugState.getDiagnosticFlags(name) &
                                        0x80) > 0) {
                if (DebugState.getDebugThreadName()) {
                    SessionConfig.logln(Thread.currentThread().getName() + ": " +
                            name + ": " + s);
                } else {
                    SessionConfig.logln(name + ": " + s);
                }
            }
        }
    }

    /**
     * Any positive flag value enables output, whichever bits are set.
     */
    public
    void debug(String s) {
        if (debugFlags > 0) {
            if (DebugState.getDebugThreadName()) {
                SessionConfig.logln(Thread.currentThread().getName() + ": " +
                        name + ": " + s);
            } else {
                SessionConfig.logln(name + ": " + s);
            }
        }
    }

    /**
     * Changes only debugOn; debugFlags, and so debug(String) output, stay as they were.
     */
    public
    void debug(boolean isDebugOn) {
        this.debugOn = isDebugOn;
    }

    /**
     * Renaming reloads the flags for the new name, so the debug settings follow the name, not the
     * instance.
     */
    public
    void debugName(String name) {
        this.name = name;
        if(DebugState.GLOBAL_DEBUG_ON) {
            initDebugFlags();
        }
    }

    public
    boolean getDebug() {
        return debugOn;
    }

    private
    void initDebugFlags() {
        // Cleared first so a null name leaves debugOn false; debugFlags then keeps its previous
        // value.
        debugOn = false;
        if (name == null) {
            return;
        }

        debugFlags = DebugState.getDiagnosticFlags(name);
        // Expansion happens before the 0x80 test, so a bit added by expandLevelMask also turns
        // debugOn on.
        debugFlags = DebugMasks.expandLevelMask(debugFlags);

        if ((debugFlags & 0x80) > 0) {
            debugOn = true;
        }
    }

    public
    String toString() {
        // A null name prints as the empty string.
        if (name == null) return "";
        return name;
    }

} // class DebugObject
