// Stand-in for the iFlytek MSC SDK (online speech service, not served by any registry): only the members this app calls.
package com.iflytek.cloud;

/** Receives the outcome of creating a synthesizer: 0 = ready, anything else = error code. */
public interface InitListener {
    void onInit(int code);
}
