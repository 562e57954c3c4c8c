// Stand-in for the AndroidPdfViewer library (not served by any registry): the listener the app's PDF screens implement.
package com.github.barteksc.pdfviewer.listener;

import android.graphics.Canvas;

import com.github.barteksc.pdfviewer.PdfFile;

/**
 * Draws the extra area appended below the last page (see Configurator.extraLength). The canvas
 * is translated so (0, 0) is the top left corner of that area.
 */
public interface OnShowExtraListener {
    void showExtraContent(Canvas canvas, PdfFile pdfFile);
}
