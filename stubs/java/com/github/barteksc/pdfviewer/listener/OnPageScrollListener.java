// Stand-in for the AndroidPdfViewer library (not served by any registry): the listener the app's PDF screens implement.
package com.github.barteksc.pdfviewer.listener;

/** Called on every scroll; positionOffset is 0 at the top and 1 at the bottom. */
public interface OnPageScrollListener {
    void onPageScrolled(int page, float positionOffset);
}
