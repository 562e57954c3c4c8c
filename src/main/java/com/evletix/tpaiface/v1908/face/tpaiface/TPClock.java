package com.evletix.tpaiface.v1908.face.tpaiface;

/**
 * Monotonic millisecond tick; only differences between two readings are meaningful.
 */
public class TPClock {
    public static long getclock() {
        return System.nanoTime() / 1000000L;
    }
}
