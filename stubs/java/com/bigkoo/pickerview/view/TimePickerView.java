// Stand-in for the Android-PickerView library (not served by any registry): a date/time picker shown in a dialog
// at the bottom of the screen, built by TimePickerBuilder from a custom layout with WheelViews.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimePickerView {
    private static final String[] WHEEL_IDS = {"year", "month", "day", "hour", "min", "second"};
    /** Calendar fields of the six wheels. */
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final TimePickerBuilder options;
    private final Dialog dialog;
    private final View contentView;
    private final WheelView[] wheels = new WheelView[6];
    /** First value of each wheel's current items, e.g. the first year listed. */
    private final int[] firstValue = new int[6];
    private final Calendar start;
    private final Calendar end;
    private OnDismissListener onDismissListener;

    public TimePickerView(TimePickerBuilder builder) {
        this.options = builder;
        Context context = builder.context;
        // With no start or end set, the range here runs 100 years either side of now, unlike the
        // library, whose wheels default to the years 1900 to 2100.
        start = builder.startDate != null ? (Calendar) builder.startDate.clone() : yearsFromNow(-100);
        end = builder.endDate != null ? (Calendar) builder.endDate.clone() : yearsFromNow(100);
        if (end.before(start)) end.setTimeInMillis(start.getTimeInMillis());

        if (builder.layoutRes != 0) {
            contentView = LayoutInflater.from(context).inflate(builder.layoutRes, null, false);
        } else {
            contentView = defaultLayout(context);
        }
        for (int i = 0; i < 6; i++) {
            int id = context.getResources().getIdentifier(WHEEL_IDS[i], "id", context.getPackageName());
            View v = id != 0 ? contentView.findViewById(id) : null;
            wheels[i] = v instanceof WheelView ? (WheelView) v : null;
            if (wheels[i] == null) continue;
            boolean shown = builder.type != null && i < builder.type.length && builder.type[i];
            wheels[i].setVisibility(shown ? View.VISIBLE : View.GONE);
            wheels[i].setTextSize(builder.textSizeContent);
            wheels[i].setTextColorCenter(builder.textColorCenter);
            wheels[i].setTextColorOut(builder.textColorOut);
            wheels[i].setDividerColor(builder.dividerColor);
            String label = builder.labels != null && i < builder.labels.length ? builder.labels[i] : "";
            wheels[i].setLabel(label, builder.isCenterLabel);
            final int index = i;
            wheels[i].setOnItemSelectedListener(position -> refreshFrom(index + 1));
        }
        if (builder.customListener != null) {
            builder.customListener.customLayout(contentView);
        }

        Calendar selected = builder.date != null ? (Calendar) builder.date.clone() : Calendar.getInstance();
        if (selected.before(start)) selected = (Calendar) start.clone();
        if (selected.after(end)) selected = (Calendar) end.clone();
        setTime(selected);

        // The picker is always shown in a Dialog here. The library, unless set up as a dialog,
        // adds its view to the activity's decor view instead.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setOnDismissListener(d -> {
            if (onDismissListener != null) onDismissListener.onDismiss(TimePickerView.this);
        });
    }

    private static Calendar yearsFromNow(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, years);
        return c;
    }

    private View defaultLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        for (String name : WHEEL_IDS) {
            WheelView wheel = new WheelView(context);
            int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
            wheel.setId(id != 0 ? id : View.generateViewId());
            layout.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        return layout;
    }

    /** Selects the given time on the wheels. */
    private void setTime(Calendar time) {
        int[] values = new int[6];
        for (int i = 0; i < 6; i++) values[i] = time.get(FIELDS[i]);
        for (int i = 0; i < 6; i++) {
            fillWheel(i, values);
            if (wheels[i] != null) wheels[i].setCurrentItem(values[i] - firstValue[i]);
            values[i] = valueOf(i, values[i]);
        }
    }

    /** The value a wheel shows, or fallback when the wheel is missing. */
    private int valueOf(int index, int fallback) {
        if (wheels[index] == null || wheels[index].getItemsCount() == 0) return fallback;
        return firstValue[index] + wheels[index].getCurrentItem();
    }

    /**
     * Fills wheel index with the values allowed given the values of the wheels before it, within
     * start..end.
     */
    private void fillWheel(int index, int[] values) {
        boolean atStart = true;
        boolean atEnd = true;
        for (int i = 0; i < index; i++) {
            atStart &= values[i] == start.get(FIELDS[i]);
            atEnd &= values[i] == end.get(FIELDS[i]);
        }
        int min;
        int max;
        switch (index) {
            case 0:
                min = start.get(Calendar.YEAR);
                max = end.get(Calendar.YEAR);
                break;
            case 1:
                min = 0;
                max = 11;
                break;
            case 2: {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(values[0], values[1], 1);
                min = 1;
                max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                break;
            }
            case 3:
                min = 0;
                max = 23;
                break;
            default:
                min = 0;
                max = 59;
                break;
        }
        if (index > 0 && atStart) min = Math.max(min, start.get(FIELDS[index]));
        if (index > 0 && atEnd) max = Math.min(max, end.get(FIELDS[index]));
        if (max < min) max = min;
        firstValue[index] = min;
        if (wheels[index] == null) return;
        List<String> items = new ArrayList<>();
        for (int v = min; v <= max; v++) {
            int shown = index == 1 ? v + 1 : v;
            items.add(index >= 1 && shown < 10 ? "0" + shown : String.valueOf(shown));
        }
        int keep = values[index];
        wheels[index].setItems(items);
        wheels[index].setCurrentItem(Math.max(min, Math.min(max, keep)) - min);
    }

    /** After wheel from-1 changed, the wheels after it are refilled for the new range. */
    private void refreshFrom(int from) {
        int[] values = currentValues();
        for (int i = from; i < 6; i++) {
            fillWheel(i, values);
            values[i] = valueOf(i, values[i]);
        }
    }

    private int[] currentValues() {
        int[] values = new int[6];
        Calendar now = Calendar.getInstance();
        for (int i = 0; i < 6; i++) {
            int fallback = i < 3 ? start.get(FIELDS[i]) : now.get(FIELDS[i]);
            boolean shown = options.type != null && i < options.type.length && options.type[i];
            values[i] = shown || wheels[i] != null ? valueOf(i, fallback) : fallback;
        }
        return values;
    }

    /** The time on the wheels; hidden wheels count as 0 (time of day) or keep their value. */
    public Date getSelectedDate() {
        int[] values = currentValues();
        Calendar c = Calendar.getInstance();
        c.clear();
        for (int i = 0; i < 6; i++) {
            boolean shown = options.type != null && i < options.type.length && options.type[i];
            c.set(FIELDS[i], i >= 3 && !shown ? 0 : values[i]);
        }
        return c.getTime();
    }

    /** Hands the selected time to the OnTimeSelectListener. */
    public void returnData() {
        if (options.timeSelectListener != null) {
            options.timeSelectListener.onTimeSelect(getSelectedDate(), contentView);
        }
    }

    public TimePickerView setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
        return this;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) dialog.dismiss();
    }
}
