// A stand-in for the phone's PDF engine (pdfium behind android.graphics.pdf.PdfProcessor), NOT the
// real one: Robolectric's android-all for SDK 35 carries no PDF natives, so this Robolectric shadow
// reads and draws the pages with Apache PDFBox. The framework's own PdfRenderer and PdfRenderer.Page
// run unchanged on top of it. Registered for the tests and the start command in robolectric.properties.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
public class ShadowPdfProcessor {
    private PDDocument doc;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // The descriptor stays the caller's: the stream over it is read from the start and not closed.
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        try {
            doc = Loader.loadPDF(in.readAllBytes());
        } catch (IOException e) {
            throw new IOException("file not in PDF format or corrupted", e);
        }
    }

    @Implementation
    protected int getNumPages() {
        return doc.getNumberOfPages();
    }

    /** Size in points of the shown (cropped, rotated) page, as pdfium gives it. */
    @Implementation
    protected int getPageWidth(int index) {
        PDPage p = doc.getPage(index);
        return Math.round(p.getRotation() % 180 == 0 ? p.getCropBox().getWidth() : p.getCropBox().getHeight());
    }

    @Implementation
    protected int getPageHeight(int index) {
        PDPage p = doc.getPage(index);
        return Math.round(p.getRotation() % 180 == 0 ? p.getCropBox().getHeight() : p.getCropBox().getWidth());
    }

    /** Draws the page over the bitmap's pixels, scaled to fill it (no clip or matrix, as PdfRenderer's null ones). */
    @Implementation
    protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix matrix, RenderParams params, boolean forms) throws IOException {
        if (clip != null || (matrix != null && !matrix.isIdentity()))
            throw new UnsupportedOperationException("the PDF stand-in draws whole pages only");
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, px, 0, w);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale((double) w / getPageWidth(index), (double) h / getPageHeight(index));
        new PDFRenderer(doc).renderPageToGraphics(index, g);
        g.dispose();
        img.getRGB(0, 0, w, h, px, 0, w);
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void retainPage(int index) {}

    @Implementation
    protected void releasePage(int index) {}

    @Implementation
    protected void ensurePdfDestroyed() throws IOException {
        if (doc != null) doc.close();
        doc = null;
    }
}
