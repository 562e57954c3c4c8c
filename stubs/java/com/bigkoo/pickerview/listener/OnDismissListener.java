// Stand-in for the Android-PickerView library (not served by any registry): called when a picker closes.
package com.bigkoo.pickerview.listener;

public interface OnDismissListener {
    /** o: the picker that was dismissed. */
    void onDismiss(Object o);
}
