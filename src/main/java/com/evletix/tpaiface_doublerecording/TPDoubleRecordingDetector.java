/*
 * Declares an empty public type with no fields or methods.
 */
package com.evletix.tpaiface_doublerecording;

public class TPDoubleRecordingDetector {
}
