// Stand-in for the AndroidPdfViewer library (not served by any registry): a vertically scrolling PDF view.
// Pages are fitted to the view width, laid out top to bottom with a gap, and followed by an optional
// "extra" area that the OnShowExtraListener draws. Dragging and flinging scroll the document; the
// listeners get load, page change, scroll and error callbacks.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnShowExtraListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens the PDF and lays out its pages on the calling thread, then renders whole page bitmaps
 * directly from onDraw and keeps only the three most recently used. The library's PDFView decodes
 * and renders in the background and supports zooming, and this stub does neither.
 */
public class PDFView extends RelativeLayout {
    private static final String TAG = "PDFView";
    private static final int MAX_CACHED_PAGES = 3;

    private PdfFile pdfFile;
    private Configurator config;
    private boolean loaded = false;
    private boolean loadReported = false;

    /** Pixels; 0 or negative: the document is moved up by that much. */
    private float currentYOffset = 0f;
    /**
     * Stays at 1 because this stub has no pinch or double-tap zoom, unlike the library, so getZoom
     * always returns 1.
     */
    private float zoom = 1f;
    private int currentPage = -1;
    private int spacingPx = 0;
    private int extraLength = 0;
    private float[] pageTops = new float[0];
    private float[] pageHeights = new float[0];
    private float docLength = 0f;

    private boolean dragEnabled = true;
    private boolean scrollHandleEnabled = true;
    private ScrollHandle scrollHandle;

    private final Map<Integer, Bitmap> pageCache = new LinkedHashMap<>(8, 0.75f, true);
    private final GestureDetector gestureDetector;
    private final OverScroller scroller;
    private final int touchSlop;
    private float interceptDownY;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return dragEnabled;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!dragEnabled) return false;
                moveTo(currentYOffset - distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!dragEnabled) return false;
                int max = (int) Math.max(0f, docLength - getHeight());
                scroller.fling(0, (int) -currentYOffset, 0, (int) -velocityY, 0, 0, 0, max);
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void load(Configurator configurator) {
        recycle();
        config = configurator;
        spacingPx = (int) (configurator.spacing * getResources().getDisplayMetrics().density);
        extraLength = Math.max(0, configurator.extraLength);
        // PdfFile.open runs synchronously on the caller's thread, whereas the library opens the
        // document in a background task.
        try {
            pdfFile = PdfFile.open(configurator.file);
        } catch (Throwable t) {
            Log.e(TAG, "cannot open " + configurator.file, t);
            // A file that cannot be opened is reported to the page-error listener as page 0; the
            // library's Configurator has an onError method that takes an OnErrorListener for load
            // failures, and this stub has no such method.
            post(() -> {
                if (configurator != config) return;
                if (configurator.onPageErrorListener != null) {
                    configurator.onPageErrorListener.onPageError(0, t);
                }
            });
            return;
        }
        loaded = true;
        if (configurator.scrollHandle != null) {
            scrollHandle = configurator.scrollHandle;
            scrollHandle.setupLayout(this);
            if (scrollHandleEnabled) scrollHandle.show(); else scrollHandle.hide();
        }
        if (getWidth() > 0) {
            onLoaded();
        } else {
            requestLayout();
        }
        invalidate();
    }

    /** Runs once the document is open and the view has a width. */
    private void onLoaded() {
        computeLayout();
        if (loadReported) return;
        loadReported = true;
        Configurator c = config;
        int page = Math.max(0, Math.min(c.defaultPage, pdfFile.getPagesCount() - 1));
        post(() -> {
            if (c != config || pdfFile == null) return;
            if (c.onLoadCompleteListener != null) {
                c.onLoadCompleteListener.loadComplete(pdfFile.getPagesCount());
            }
            jumpTo(page);
            updatePage();
        });
    }

    private void computeLayout() {
        if (pdfFile == null) return;
        int count = pdfFile.getPagesCount();
        pageTops = new float[count];
        pageHeights = new float[count];
        float y = 0f;
        for (int i = 0; i < count; i++) {
            pageTops[i] = y;
            pageHeights[i] = getWidth() * zoom * pdfFile.getPageHeight(i) / pdfFile.getPageWidth(i);
            y += pageHeights[i] + (i < count - 1 ? spacingPx : 0);
        }
        docLength = y + extraLength;
        pageCache.clear();
        moveTo(currentYOffset, false);
    }

    public void jumpTo(int page) {
        if (pdfFile == null || page < 0 || page >= pageTops.length) return;
        moveTo(-pageTops[page]);
    }

    private void moveTo(float offset) {
        moveTo(offset, true);
    }

    private void moveTo(float offset, boolean notify) {
        float min = Math.min(0f, getHeight() - docLength);
        float clamped = Math.max(min, Math.min(0f, offset));
        boolean changed = clamped != currentYOffset;
        currentYOffset = clamped;
        if (!changed || !notify) {
            invalidate();
            return;
        }
        invalidate();
        float position = getPositionOffset();
        if (scrollHandle != null) scrollHandle.setScroll(position);
        updatePage();
        if (config != null && config.onPageScrollListener != null) {
            config.onPageScrollListener.onPageScrolled(Math.max(currentPage, 0), position);
        }
    }

    private void updatePage() {
        if (pdfFile == null || pageTops.length == 0) return;
        float center = -currentYOffset + getHeight() / 2f;
        int page = 0;
        for (int i = 0; i < pageTops.length; i++) {
            if (pageTops[i] <= center) page = i;
        }
        if (page != currentPage) {
            currentPage = page;
            if (scrollHandle != null) scrollHandle.setPageNum(page + 1, pageTops.length);
            if (config != null && config.onPageChangeListener != null) {
                config.onPageChangeListener.onPageChanged(page, pageTops.length);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (loaded && pdfFile != null && w > 0) {
            if (!loadReported) onLoaded(); else computeLayout();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.LTGRAY);
        if (pdfFile == null || getWidth() <= 0) return;
        int viewTop = (int) -currentYOffset;
        int viewBottom = viewTop + getHeight();
        for (int i = 0; i < pageTops.length; i++) {
            float top = pageTops[i];
            float bottom = top + pageHeights[i];
            if (bottom < viewTop || top > viewBottom) continue;
            Bitmap bitmap = pageBitmap(i);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0f, top + currentYOffset, null);
            }
        }
        if (extraLength > 0 && config != null && config.onShowExtraListener != null) {
            float extraTop = docLength - extraLength;
            if (extraTop < viewBottom && docLength > viewTop) {
                int save = canvas.save();
                canvas.translate(0f, extraTop + currentYOffset);
                canvas.clipRect(0, 0, getWidth(), extraLength);
                config.onShowExtraListener.showExtraContent(canvas, pdfFile);
                canvas.restoreToCount(save);
            }
        }
    }

    private Bitmap pageBitmap(int index) {
        Bitmap bitmap = pageCache.get(index);
        if (bitmap != null) return bitmap;
        try {
            // Each visible page is rendered whole during onDraw on the UI thread, at exactly the
            // view width; the library renders page parts in the background.
            bitmap = pdfFile.renderPage(index, getWidth(), Math.round(pageHeights[index]));
        } catch (Throwable t) {
            Log.e(TAG, "cannot render page " + index, t);
            if (config != null && config.onPageErrorListener != null) {
                config.onPageErrorListener.onPageError(index, t);
            }
            return null;
        }
        pageCache.put(index, bitmap);
        while (pageCache.size() > MAX_CACHED_PAGES) {
            Integer eldest = pageCache.keySet().iterator().next();
            pageCache.remove(eldest);
        }
        return bitmap;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            moveTo(-scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!dragEnabled) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                interceptDownY = ev.getY();
                gestureDetector.onTouchEvent(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // A drag that starts on a child (e.g. a tap area) still scrolls the document.
                return Math.abs(ev.getY() - interceptDownY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragEnabled) return super.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        scroller.forceFinished(true);
        pageCache.clear();
        super.onDetachedFromWindow();
    }

    /** Closes the document and forgets the listeners. */
    public void recycle() {
        loaded = false;
        loadReported = false;
        pageCache.clear();
        if (scrollHandle != null) {
            scrollHandle.destroyLayout();
            scrollHandle = null;
        }
        if (pdfFile != null) {
            pdfFile.close();
            pdfFile = null;
        }
        config = null;
        currentYOffset = 0f;
        currentPage = -1;
        pageTops = new float[0];
        pageHeights = new float[0];
        docLength = 0f;
        invalidate();
    }

    /** 0 at the top of the document, 1 at the bottom. */
    public float getPositionOffset() {
        float max = docLength - getHeight();
        if (max <= 0f) return 0f;
        return Math.max(0f, Math.min(1f, -currentYOffset / max));
    }

    public void setPositionOffset(float progress) {
        float max = Math.max(0f, docLength - getHeight());
        moveTo(-Math.max(0f, Math.min(1f, progress)) * max);
    }

    public float getZoom() {
        return zoom;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    /** Height of all pages, gaps and the extra area, in pixels at the current zoom. */
    public float getDocLength() {
        return docLength;
    }

    public int getExtraLength() {
        return extraLength;
    }

    public int getCurrentPage() {
        return Math.max(currentPage, 0);
    }

    public int getPageCount() {
        return pdfFile == null ? 0 : pdfFile.getPagesCount();
    }

    public boolean canDrag() {
        return dragEnabled;
    }

    public void enableDrag() {
        dragEnabled = true;
    }

    public void disableDrag() {
        dragEnabled = false;
        scroller.forceFinished(true);
    }

    public void enableScrollHandle() {
        scrollHandleEnabled = true;
        if (scrollHandle != null) scrollHandle.show();
    }

    public void disableScrollHandle() {
        scrollHandleEnabled = false;
        if (scrollHandle != null) scrollHandle.hide();
    }

    /** Collects the options of one document; load() opens it in the view. */
    public class Configurator {
        private final File file;
        private int defaultPage = 0;
        private int spacing = 0;
        private int extraLength = 0;
        private boolean annotationRendering = false;
        private ScrollHandle scrollHandle;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;
        private OnPageScrollListener onPageScrollListener;
        private OnPageErrorListener onPageErrorListener;
        private OnShowExtraListener onShowExtraListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /** Gap between pages, in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        /** Height in pixels of the area appended below the last page. */
        public Configurator extraLength(int extraLength) {
            this.extraLength = extraLength;
            return this;
        }

        /**
         * Kept for the callers; PdfRenderer's display mode already draws the annotations' appearance.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChangeListener = listener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener listener) {
            this.onPageScrollListener = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            this.onPageErrorListener = listener;
            return this;
        }

        public Configurator onShowExtraContent(OnShowExtraListener listener) {
            this.onShowExtraListener = listener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
