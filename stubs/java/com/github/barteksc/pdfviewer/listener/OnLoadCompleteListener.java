// Stand-in for the AndroidPdfViewer library (not served by any registry): the listener the app's PDF screens implement.
package com.github.barteksc.pdfviewer.listener;

/** Called once the document is open and laid out. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
