/*
 * Callback contract: one method takes a request, the other a result.
 */
package com.evletix.tpaiface_doublerecording;

public interface tpdr_ai_callback {
    public int onBegin(TPDoubleRecordingRequest request);
    public int onEnd(TPDoubleRecordingResult result);
}
