// Stand-in for the AndroidPdfViewer library (not served by any registry): an open PDF document.
// Pages are rendered with android.graphics.pdf.PdfRenderer. Where the platform cannot render (no native
// PDF support, e.g. on a plain JVM), the file is still checked to be a PDF, its pages are counted and
// sized from the page tree, and each page is drawn as a white sheet with its page number.
package com.github.barteksc.pdfviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfFile {
    /** A4 in PDF points, used when a page gives no MediaBox. */
    private static final float DEFAULT_WIDTH = 595f;
    private static final float DEFAULT_HEIGHT = 842f;

    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private final List<float[]> pageSizes = new ArrayList<>();

    private PdfFile() {
    }

    /**
     * Opens the file. Throws IOException when it is missing, unreadable or not a PDF.
     */
    static PdfFile open(File file) throws IOException {
        if (file == null || !file.isFile()) {
            throw new IOException("PDF file not found: " + file);
        }
        PdfFile pdfFile = new PdfFile();
        try {
            pdfFile.descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfFile.renderer = new PdfRenderer(pdfFile.descriptor);
            for (int i = 0; i < pdfFile.renderer.getPageCount(); i++) {
                PdfRenderer.Page page = pdfFile.renderer.openPage(i);
                pdfFile.pageSizes.add(new float[]{page.getWidth(), page.getHeight()});
                page.close();
            }
            return pdfFile;
        } catch (IOException | SecurityException e) {
            pdfFile.close();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } catch (Throwable platformMissing) {
            // No native PDF renderer on this platform: read the page tree ourselves.
            pdfFile.close();
            pdfFile.readPageTree(file);
            return pdfFile;
        }
    }

    private void readPageTree(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("not a PDF file");
        }
        float[] defaultBox = mediaBox(text, 0, text.length());
        Matcher page = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(text);
        while (page.find()) {
            int objStart = text.lastIndexOf(" obj", page.start());
            int objEnd = text.indexOf("endobj", page.end());
            float[] box = mediaBox(text, objStart < 0 ? 0 : objStart, objEnd < 0 ? text.length() : objEnd);
            pageSizes.add(box != null ? box : defaultBox != null ? defaultBox : new float[]{DEFAULT_WIDTH, DEFAULT_HEIGHT});
        }
        if (pageSizes.isEmpty()) {
            // Page objects packed in compressed object streams: take the page tree's /Count.
            Matcher count = Pattern.compile("/Count\\s+(\\d+)").matcher(text);
            int pages = 0;
            while (count.find()) {
                try {
                    pages = Math.max(pages, Integer.parseInt(count.group(1)));
                } catch (NumberFormatException ignored) {
                }
            }
            for (int i = 0; i < pages; i++) {
                pageSizes.add(defaultBox != null ? defaultBox : new float[]{DEFAULT_WIDTH, DEFAULT_HEIGHT});
            }
        }
        if (pageSizes.isEmpty()) {
            throw new IOException("PDF file has no pages");
        }
    }

    private static float[] mediaBox(String text, int from, int to) {
        Matcher m = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]")
                .matcher(text).region(from, to);
        if (!m.find()) return null;
        try {
            float w = Math.abs(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1)));
            float h = Math.abs(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)));
            return w > 0 && h > 0 ? new float[]{w, h} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getPagesCount() {
        return pageSizes.size();
    }

    /** Page width in PDF points. */
    public float getPageWidth(int index) {
        return pageSizes.get(index)[0];
    }

    /** Page height in PDF points. */
    public float getPageHeight(int index) {
        return pageSizes.get(index)[1];
    }

    /**
     * Renders a page into a bitmap of the given pixel size, white background.
     */
    Bitmap renderPage(int index, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (renderer != null) {
            synchronized (this) {
                PdfRenderer.Page page = renderer.openPage(index);
                try {
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } finally {
                    page.close();
                }
            }
        } else {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.GRAY);
            paint.setTextSize(Math.max(12f, width / 20f));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("第 " + (index + 1) + " 页", width / 2f, height / 2f, paint);
        }
        return bitmap;
    }

    void close() {
        try {
            if (renderer != null) renderer.close();
        } catch (Throwable ignored) {
        }
        renderer = null;
        try {
            if (descriptor != null) descriptor.close();
        } catch (Throwable ignored) {
        }
        descriptor = null;
    }
}
