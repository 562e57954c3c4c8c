/*
 * Holds a single public static build timestamp string.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

public class BuildDate {
    public static String BUILD_DATE = "20191101143227";
}
