// Stand-in for the push SDK: its listener interfaces.
package com.sollario.pushsdk;

/**
 * Holder of the push SDK's listener interfaces.
 */
public class Interfaces {

    /** Told whether a (un)registration succeeded. */
    public interface SuccessListener {
        void finished(boolean success);
    }
}
