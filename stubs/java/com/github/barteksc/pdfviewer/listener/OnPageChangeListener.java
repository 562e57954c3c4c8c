// Stand-in for the AndroidPdfViewer library (not served by any registry): the listener the app's PDF screens implement.
package com.github.barteksc.pdfviewer.listener;

/** Called when the page shown at the top of the view changes. */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
