package com.evletix.tpaiface.v1908.face.tpaiface;

/**
 * A String held in an object; the held value may be null.
 */
public class MyString {
    public String v;

    public MyString(String v) {
        this.v = v;
    }
}
