/*
 * Times named sections with TPClock ticks in one map. begin stores the start tick under a key, and
 * end replaces it with the elapsed ticks, so end must follow exactly one begin for the same key;
 * without one, unboxing the null lookup throws. dump logs every entry in HashMap order, which is
 * unspecified.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ElapsedTicks {
    static String TAG = "TICKS";
    public Map<String, Long> ticks = new HashMap<>();

    public void dump() {
        StringBuilder log = new StringBuilder();
        log.append("Elapsed Ticks:");
        for (Map.Entry<String, Long> entry : ticks.entrySet()) {
            log.append(entry.getKey());
            log.append("=");
            log.append(entry.getValue());
            log.append(",");
        }
        Log.i(TAG, log.toString());
    }

    public void begin(String key) {
        Long beginTick = getclock();
        ticks.put(key, beginTick);
    }

    public void end(String key) {
        Long beginTick = ticks.get(key);
        Long endTick = getclock();
        Long elapsedTicks = endTick - beginTick;
        ticks.put(key, elapsedTicks);
    }

    public static long getclock() {
        return TPClock.getclock();
    }
}
