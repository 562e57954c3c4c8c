// Stand-in for the AndroidPdfViewer library (not served by any registry): the listener the app's PDF screens implement.
package com.github.barteksc.pdfviewer.listener;

/** Called when the document or a page cannot be opened or rendered. */
public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
