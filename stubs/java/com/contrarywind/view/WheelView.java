// Stand-in for the Android-PickerView library (not served by any registry): a vertical wheel of text rows; the
// middle row is the selected one. Drag to turn it; it snaps to a row on release.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws five flat text rows with the selection in the middle, moves by dragging or tapping, and
 * snaps to a row as soon as the finger lifts; the library's WheelView draws its rows on a curve
 * and keeps turning after a fling, and this stub does neither.
 */
public class WheelView extends View {
    private static final int VISIBLE_ROWS = 5;

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private final List<String> items = new ArrayList<>();
    private int currentItem = 0;
    private String label = "";
    private boolean centerLabelOnly = true;
    private float dragOffset = 0f;
    private float lastY;
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private OnItemSelectedListener listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setColor(Color.BLACK);
        outPaint.setColor(Color.GRAY);
        dividerPaint.setColor(Color.LTGRAY);
        dividerPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        setTextSize(18);
    }

    /**
     * Takes the rows as a list of strings, while the library's WheelView gets them from a
     * WheelAdapter passed to setAdapter.
     */
    public void setItems(List<String> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        currentItem = Math.max(0, Math.min(currentItem, items.size() - 1));
        dragOffset = 0f;
        invalidate();
    }

    public int getItemsCount() {
        return items.size();
    }

    public void setCurrentItem(int index) {
        currentItem = Math.max(0, Math.min(index, items.size() - 1));
        dragOffset = 0f;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Sets the label text and where it is drawn in one call; the library's WheelView splits this
     * into setLabel(String) and isCenterLabel(boolean).
     */
    public void setLabel(String label, boolean centerLabelOnly) {
        this.label = label == null ? "" : label;
        this.centerLabelOnly = centerLabelOnly;
        invalidate();
    }

    /** In sp. */
    public void setTextSize(float sp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
        centerPaint.setTextSize(px);
        outPaint.setTextSize(px * 0.9f);
        requestLayout();
        invalidate();
    }

    public void setTextColorCenter(int color) {
        centerPaint.setColor(color);
        invalidate();
    }

    public void setTextColorOut(int color) {
        outPaint.setColor(color);
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private float rowHeight() {
        return centerPaint.getTextSize() * 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (rowHeight() * VISIBLE_ROWS);
        int width = (int) (centerPaint.getTextSize() * 4);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float row = rowHeight();
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        canvas.drawLine(0, centerY - row / 2f, getWidth(), centerY - row / 2f, dividerPaint);
        canvas.drawLine(0, centerY + row / 2f, getWidth(), centerY + row / 2f, dividerPaint);
        int half = VISIBLE_ROWS / 2 + 1;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            if (i < 0 || i >= items.size()) continue;
            float rowCenter = centerY + (i - currentItem) * row + dragOffset;
            boolean center = Math.abs(rowCenter - centerY) < row / 2f;
            Paint paint = center ? centerPaint : outPaint;
            String text = items.get(i);
            if (!centerLabelOnly) text += label;
            float baseline = rowCenter - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, x, baseline, paint);
            if (center && centerLabelOnly && !label.isEmpty()) {
                float textWidth = paint.measureText(text);
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label, x + textWidth / 2f + 4f, baseline, paint);
                paint.setTextAlign(Paint.Align.CENTER);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                float row = rowHeight();
                // Whole rows dragged past move the selection.
                while (dragOffset > row / 2f && currentItem > 0) {
                    currentItem--;
                    dragOffset -= row;
                }
                while (dragOffset < -row / 2f && currentItem < items.size() - 1) {
                    currentItem++;
                    dragOffset += row;
                }
                dragOffset = Math.max(-row / 2f, Math.min(row / 2f, dragOffset));
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float row = rowHeight();
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dragOffset) < 1f
                        && event.getEventTime() - event.getDownTime() < 300) {
                    // A tap on a row above or below selects it.
                    int rows = Math.round((event.getY() - getHeight() / 2f) / row);
                    currentItem = Math.max(0, Math.min(items.size() - 1, currentItem + rows));
                }
                dragOffset = 0f;
                invalidate();
                if (listener != null) listener.onItemSelected(currentItem);
                return true;
            }
            default:
                return true;
        }
    }
}
