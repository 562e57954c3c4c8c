/*
 * Holds one person's identity fields and face rectangle; toString formats every field for logging.
 */
package com.evletix.tpaiface_doublerecording;

import android.graphics.Rect;

public class Person {
    public int idType;
    public String idNo;
    public String name;
    public String gender;
    public String birthday;
    /**
     * Starts false, and face starts as an empty Rect rather than null.
     */
    public boolean is_recognize_ok=false;
    public Rect face=new Rect();
    @Override
    public String toString() {
        return "Person{" +
                "idType=" + idType +
                ", idNo='" + idNo + '\'' +
                ", name='" + name + '\'' +
                ", gender='" + gender + '\'' +
                ", birthday='" + birthday + '\'' +
                ", is_recognize_ok=" + is_recognize_ok +
                ", face=" + face +
                '}';
    }
}
