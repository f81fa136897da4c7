// Stand-in for com.shockwave.pdfium.PdfiumCore (pdfium's native Android libraries cannot load
// here). Page count and sizes are read, and pages rendered, with Apache PDFBox.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    /** Reads the whole file behind fd. The caller's descriptor stays open. */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        byte[] bytes = new FileInputStream(fd.getFileDescriptor()).readAllBytes();
        return new PdfDocument(PDDocument.load(bytes));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    /** Checks the index; the stand-in's page handle is the index itself. */
    public long openPage(PdfDocument doc, int pageIndex) {
        doc.document.getPage(pageIndex);
        return pageIndex;
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        return Math.round(pageSize(doc, index)[0]);
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return Math.round(pageSize(doc, index)[1]);
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY with its top left corner at (startX, startY)
     * of the bitmap; only the part inside the bitmap is rendered. On a white background.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        int left = Math.max(0, startX);
        int top = Math.max(0, startY);
        int right = Math.min(bitmap.getWidth(), startX + drawSizeX);
        int bottom = Math.min(bitmap.getHeight(), startY + drawSizeY);
        if (right <= left || bottom <= top) {
            return;
        }
        int width = right - left;
        int height = bottom - top;

        int[] pixels;
        try {
            float[] size = pageSize(doc, pageIndex);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.translate(startX - left, startY - top);
            // PDFBox draws annotations with their appearances, whatever renderAnnot says.
            new PDFRenderer(doc.document).renderPageToGraphics(pageIndex, graphics,
                    drawSizeX / size[0], drawSizeY / size[1]);
            graphics.dispose();
            pixels = image.getRGB(0, 0, width, height, null, 0, width);
        } catch (Exception e) {
            pixels = new int[width * height];
            Arrays.fill(pixels, 0xFFFFFFFF);
        }
        bitmap.setPixels(pixels, 0, width, left, top, width, height);
    }

    public void closeDocument(PdfDocument doc) {
        if (doc == null) {
            return;
        }
        try {
            doc.document.close();
        } catch (IOException e) {
            // Nothing left to release.
        }
    }

    /** Width and height in points as shown: the CropBox (else MediaBox), turned by /Rotate. */
    private static float[] pageSize(PdfDocument doc, int index) {
        PDPage page = doc.document.getPage(index);
        // PDFBox's getCropBox falls back to the MediaBox when the page has no CropBox.
        PDRectangle box = page.getCropBox();
        int rotation = ((page.getRotation() % 360) + 360) % 360;
        if (rotation == 90 || rotation == 270) {
            return new float[] {box.getHeight(), box.getWidth()};
        }
        return new float[] {box.getWidth(), box.getHeight()};
    }
}
