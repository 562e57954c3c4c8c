// Stand-in for the AndroidPdfViewer library (not served by any registry): a page indicator attached to a PDFView.
package com.github.barteksc.pdfviewer.scroll;

import com.github.barteksc.pdfviewer.PDFView;

public interface ScrollHandle {
    /** Adds the handle to the view. */
    void setupLayout(PDFView pdfView);

    /** Removes the handle from its view. */
    void destroyLayout();

    /** position: 0 at the top of the document, 1 at the bottom. */
    void setScroll(float position);

    /** page: 1-based page number shown. */
    void setPageNum(int page, int pageCount);

    void show();

    void hide();
}
