package com.evletix.tpaiface.v1908.face.tpaiface;

/**
 * Three scores of one model run, as the native detector reports them (e.g. one blur entry).
 */
public class MyCaffeResult {
    public int photo0;
    public int photo1;
    public int photo2;

    public void copy_from(MyCaffeResult other) {
        photo0 = other.photo0;
        photo1 = other.photo1;
        photo2 = other.photo2;
    }
}
