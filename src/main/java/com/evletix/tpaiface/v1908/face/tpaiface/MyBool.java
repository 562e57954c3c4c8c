package com.evletix.tpaiface.v1908.face.tpaiface;

/**
 * A boolean held in an object, so a config field can be shared and changed in place.
 */
public class MyBool {
    public boolean v;

    public MyBool(boolean v) {
        this.v = v;
    }
}
