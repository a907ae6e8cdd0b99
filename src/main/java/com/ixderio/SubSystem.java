/*
 * Forwards error, warning, info and debug calls to the static Log methods, passing null as the
 * first argument of each. The name given to the constructor is not stored and instances hold no
 * state, so every instance logs the same way and debugOn reports Log's own setting.
 */
package com.ixderio;

public class SubSystem {

    public SubSystem(String inName) {
        // empty
    }

    public boolean debugOn() {
        return Log.debugOn();
    }

    public void error(String inMsg) {
        Log.log(null, Log.ERROR, inMsg);
    }

    public void warning(String inMsg) {
        Log.log(null, Log.WARNING, inMsg);
    }

    public void info(String inMsg) {
        Log.log(null, Log.INFO, inMsg);
    }

    /**
     * Each debug overload passes its one to eight arguments unchanged and in order, after a null
     * first argument, to the Log.debug overload with the same count.
     */
    public void debug(Object inMsg) {
        Log.debug(null, inMsg);
    }

    public void debug(Object inKey1, Object inValue1) {
        Log.debug(null, inKey1, inValue1);
    }

    public void debug(Object inKey1, Object inValue1, Object inKey2) {
        Log.debug(null, inKey1, inValue1, inKey2);
    }

    public void debug(Object inKey1, Object inValue1, Object inKey2, Object inValue2) {
        Log.debug(null, inKey1, inValue1, inKey2, inValue2);
    }

    public void debug(Object inKey1, Object inValue1, Object inKey2, Object inValue2, Object inKey3) {
        Log.debug(null, inKey1, inValue1, inKey2, inValue2, inKey3);
    }

    public void debug(Object inKey1, Object inValue1, Object inKey2, Object inValue2, Object inKey3, Object inValue3) {
        Log.debug(null, inKey1, inValue1, inKey2, inValue2, inKey3, inValue3);
    }

    public void debug(Object inKey1, Object inValue1, Object inKey2, Object inValue2,
            Object inKey3, Object inValue3, Object inKey4) {
        Log.debug(null, inKey1, inValue1, inKey2, inValue2, inKey3, inValue3, inKey4);
    }

    public void debug(Object inKey1, Object inValue1, Object inKey2, Object inValue2,
            Object inKey3, Object inValue3, Object inKey4, Object inValue4) {
        Log.debug(null, inKey1, inValue1, inKey2, inValue2, inKey3, inValue3, inKey4, inValue4);
    }
}
