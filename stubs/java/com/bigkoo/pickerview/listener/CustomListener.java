// Stand-in for the Android-PickerView library (not served by any registry): hook to wire a custom picker layout.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    /** v: the inflated custom layout, before the picker is shown. */
    void customLayout(View v);
}
