/*
 * Displays a PDF as a vertical column of page image views inside a zoomable container, rendering
 * pages with Pdfium on one scheduled background thread and reading page rotation and page boxes
 * with iText. onViewCreated opens the document and builds a PageState per page. setupPageViews
 * then sizes the views and picks a focused DPI and a lower "poor" DPI from the free heap, and
 * renderInitialPages fills the views. Each zoom or scroll reaches onMatrixChanged, which cancels
 * pending work and schedules an OffscreenRenderTask for each visible page and an
 * UnfocusedRenderTask for pages off screen. Worker tasks post their drawables to the UI thread and
 * block until that step has swapped and recycled bitmaps; taps are matched against the node's
 * hyperlink rectangles to push a linked fragment or open a URL.
 */
package com.draritia.pppbase;

import kotlin.Unit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.draritia.pppbase.models.ContentFile;
import com.draritia.pppbase.models.Node;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Listens to the container's matrix changes and single taps; its view state exists only between
 * onViewCreated and onDestroyView, and the rendering paths test executor.isShutdown to stop once
 * it has been torn down.
 */
public class PdfViewFragment extends Fragment implements PdfViewCallbacks, ZoomableLinearLayout.MatrixChangedListener, ZoomableLinearLayout.SingleTapListener {

    /**
     * Delay before a scheduled render task starts; onMatrixChanged cancels tasks that have not
     * started, so a burst of matrix changes within 100 ms leaves only the last batch to run.
     */
    private final int renderDelayMs = 100;

    private ZoomableLinearLayout pageContainer;

    private PdfiumCore pdfiumCore;
    private PdfDocument pdfDocument;

    /**
     * Descriptor backing pdfDocument; closeDocument closes both together.
     */
    private ParcelFileDescriptor fileDescriptor;

    /**
     * A whole-page bitmap given back by a page that lost focus; renderPageBitmap reuses or
     * reconfigures it instead of allocating, and only one is kept, so a newer one recycles the
     * older.
     */
    private Bitmap spareBitmap = null;

    /**
     * One entry per PDF page, indexed like the container's children, filled in onViewCreated
     * before any view or task uses it.
     */
    private PageState[] pages;

    /**
     * focusDpi is the whole-page resolution for pages on screen and poorDpi the one for pages off
     * screen; both are only ever halved, poorDpi never exceeds focusDpi, and poorDpi 0 means
     * rendering was abandoned and pages are blanked.
     */
    private int focusDpi;
    private int poorDpi;

    /**
     * Single-thread executor, so render tasks run one after another rather than concurrently.
     */
    ScheduledExecutorService executor;

    /**
     * Futures of the tasks scheduled by onMatrixChanged, kept so the next matrix change or
     * onDestroyView can cancel those not yet started; tasks submitted by renderPoorPages and
     * onViewCreated are not tracked here.
     */
    ArrayList<ScheduledFuture> pendingTasks;

    public SetManager setManager;

    /**
     * Protocol node whose content file is shown; it also supplies the hyperlinks and the JSON for
     * the card button.
     */
    public Node node;

    private String fragmentTag;

    /**
     * Per-page render state shared between worker tasks and the runnables they post to the UI
     * thread.
     */
    private static class PageState {
        /**
         * Angle from the page's /Rotate entry modulo 360, used only to map hyperlink rectangles.
         */
        int rotation = 0;
        /**
         * 0 before any render and after blanking, -1 after a focused render or a failed render,
         * otherwise the DPI of the whole-page bitmap the view shows.
         */
        int renderedDpi = 0;
        int pageIndex = -1;

        /**
         * Handshake flag: a worker sets it before posting to the UI thread and waits until the
         * posted runnable clears it.
         */
        boolean rendering;

        // For one of the *Bitmap fields given, we may draw either only that one bitmap, or the poor and focused bitmaps together.
        // Recall that only one drawable may be set to an ImageView.

        Bitmap poorBitmap = null;
        /**
         * Whole page at focusDpi, used only when focusDpi differs from poorDpi; when they are
         * equal the poorBitmap serves both roles.
         */
        Bitmap fullBitmap = null;
        /**
         * Bitmap of the visible strip at screen density, drawn as the top layer over the
         * whole-page bitmap.
         */
        Bitmap focusedBitmap = null;

        /**
         * cropBox falls back to mediaBox when the page has none, and is the frame hyperlinkRect
         * maps link rectangles into.
         */
        com.itextpdf.text.Rectangle mediaBox;
        com.itextpdf.text.Rectangle cropBox;
    }

    public PdfViewFragment() {
        // Required empty public constructor
    }

    /**
     * Shows a page that is off screen at one whole-page DPI, or blanks it when the DPI is 0, and
     * gives back the page's focused and full bitmaps.
     */
    private class UnfocusedRenderTask implements Runnable {

        int dpi;
        int pageIndex;

        UnfocusedRenderTask(int pageIndex, int dpi) {
            this.dpi = dpi;
            this.pageIndex = pageIndex;
        }

        public void run() {
            PageImageView child = (PageImageView) pageContainer.getChildAt(pageIndex);
            PageState page = pages[pageIndex];
            Util.logMessage("Running unfocused page " + pageIndex + ", renderedDpi = " + page.renderedDpi);
            // Repeated matrix changes therefore do not re-render pages already at the requested
            // DPI; a page never rendered also holds 0, so a blanking request for it is skipped.
            if (page.renderedDpi == dpi) {
                return;
            }

            Drawable drawable;

            // DPI 0 comes only from renderPoorPages; a transparent drawable empties the page
            // without calling Pdfium.
            if (dpi == 0) {
                drawable = new ColorDrawable(Color.TRANSPARENT);
            } else {
                Bitmap bitmap;

                // Reuses the cached poor bitmap, so a page drops back to low quality without
                // rendering again.
                if (dpi == poorDpi && page.poorBitmap != null) {
                    Util.logMessage("Page " + pageIndex + ": Using renderBitmapPoor");
                    bitmap = page.poorBitmap;
                } else {
                    bitmap = renderPage(pageIndex, dpi);
                    if (bitmap == null) {
                        Util.logError("Received null bitmap from rendering unfocused. Please report this.");
                        return;
                    }
                    // Only poor-DPI results are cached; any other DPI is shown and logged but not
                    // kept.
                    if (dpi == poorDpi) {
                        page.poorBitmap = bitmap;
                    } else {
                        Util.logMessage("Unexpected request for " + dpi + " DPI when _poorDpi is " + poorDpi);
                    }
                }

                drawable = new BitmapDrawable(getResources(), bitmap);
            }

            // Stops once onDestroyView has shut the executor down, before anything is posted to
            // the UI thread.
            if(executor.isShutdown()) {
                Util.logMessage("ExecutorService has been shut down.");
                return;
            }

            // Effectively final copy so the anonymous runnable can capture it.
            Drawable finalDrawable = drawable;
            // Runs on the UI thread; the page's bitmaps are recycled only after the new view with
            // its new drawable has been put in place.
            Runnable applyDrawable = new Runnable() {
                public void run() {
                   Util.logMessage("Setting poorDpi " + poorDpi + " drawable for page " + pageIndex);
                   PageImageView imageView = new PageImageView(child);
                   imageView.setImageDrawable(finalDrawable);
                   pageContainer.replacePageView(imageView, pageIndex);
                   if (page.focusedBitmap != null) {
                        Util.logMessage("calling recycle on renderedBitmapFocused of size " + String.format(Locale.getDefault(), "%.2f", page.focusedBitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");
                        page.focusedBitmap.recycle();
                        page.focusedBitmap = null;
                   }
                   // The full bitmap becomes the spare for the next render rather than being
                   // recycled; an older spare is recycled first, so at most one spare exists.
                   if (page.fullBitmap != null) {
                        if (spareBitmap != null) {
                            spareBitmap.recycle();
                        }
                        Util.logMessage("Recycling page " + pageIndex + " full bitmap to spare");
                        spareBitmap = page.fullBitmap;
                        page.fullBitmap = null;
                   }
                   // Blanking only happens after running out of memory, so the poor bitmap is
                   // freed too and a garbage collection is requested.
                   if (finalDrawable instanceof ColorDrawable) {
                        if (page.poorBitmap != null) {
                            page.poorBitmap.recycle();
                            page.poorBitmap = null;
                        }

                        Runtime.getRuntime().gc();
                   }
                   // Here this is applyDrawable itself, the monitor the worker waits on below, so
                   // clearing the flag and notifying wakes it.
                   synchronized (this) {
                        page.rendering = false;
                        notify();
                   }
                }
            };

            // The worker holds the monitor while setting the flag and posting, and wait releases
            // it, so the UI runnable cannot clear the flag and notify before the worker waits; the
            // loop also guards against spurious wakeups.
            try {
                synchronized (applyDrawable) {
                    page.rendering = true;
                    DataManager.requireTabActivity().runOnUiThread(applyDrawable);
                    while (page.rendering) {
                        applyDrawable.wait();
                    }
                }
            } catch (InterruptedException e) {
                // Do nothing.
            }

            // Also reached when the wait is interrupted, for example by shutdownNow in
            // onDestroyView, in which case the DPI is recorded even if the UI step has not run.
            page.renderedDpi = dpi;
        }
    }

    /**
     * Renders one visible page as two layers: the whole page at focusDpi as background, and on top
     * a screen-density bitmap of just the part visible under the task's matrix.
     */
    private class OffscreenRenderTask implements Runnable {

        float[] bounds;
        float[] visibleRect;
        int pageIndex;
        float[] layerInset;
        Matrix matrix;

        /**
         * bounds is the page's zoomed size placed at the origin and layerInset the insets that put
         * the top layer over the visible part, both computed by onMatrixChanged.
         */
        OffscreenRenderTask(int pageIndex, Matrix matrix, float[] visibleRect, float[] bounds, float[] layerInset) {
            this.matrix = matrix;
            this.pageIndex = pageIndex;
            this.visibleRect = visibleRect;
            this.bounds = bounds;
            this.layerInset = layerInset;
        }

        public void run() {
            Util.logMessage("Page " + pageIndex + " running...");

            PageState page = pages[pageIndex];
            final PageImageView view = (PageImageView) pageContainer.getChildAt(pageIndex);

            // The focused layer is always drawn at the device density, whatever focusDpi has been
            // lowered to.
            int dpi = Util.getDensityDpi();

            Bitmap bitmap;
            BitmapDrawable drawable;

            // With equal DPIs the poor bitmap doubles as the whole page; otherwise the cached full
            // bitmap is used, and only when neither exists is the page rendered and cached.
            if (focusDpi == poorDpi && page.poorBitmap != null) {
                bitmap = page.poorBitmap;
            } else if (page.fullBitmap != null) {
                bitmap = page.fullBitmap;
            } else {
                try {
                    bitmap = renderPage(pageIndex, focusDpi);
                } catch (OutOfMemoryError e) {
                    // Running out of memory sets poorDpi to 0 and blanks every page through
                    // renderPoorPages, and this task ends without a drawable.
                    Util.logMessage("Ran out of memory during rendering. Ceasing off-screen rendering.");
                    if (poorDpi != 0) {
                        poorDpi = 0;
                        renderPoorPages(true);
                    }
                    bitmap = null;
                }

                if (bitmap == null) {
                    return;
                }

                // Cached under the field that the lookup above checks first for this DPI, so the
                // next task finds it.
                if (focusDpi == poorDpi) {
                    page.poorBitmap = bitmap;
                } else {
                    page.fullBitmap = bitmap;
                }
            }

            drawable = new BitmapDrawable(getResources(), bitmap);

            try {
                // Renders only the visible strip through the matrix; a null result means the page
                // had left the screen before the task ran.
                bitmap = renderPageSafely(pageIndex, dpi, matrix);
            } catch (OutOfMemoryError e) {
                Util.logMessage("Ran out of memory during rendering. Ceasing off-screen rendering.");
                if (poorDpi != 0) {
                    poorDpi = 0;
                    renderPoorPages(true);
                }
                // bitmap still holds the whole-page bitmap, which must not become the focused layer.
                bitmap = null;
            }

            // Return immediately if renderPageSafely aborted due to the page being offscreen or
            // running out of memory.
            if (bitmap == null) {
                return;
            }

            // Layer 0 is the whole-page background, layer 1 the sharper visible strip drawn over
            // it.
            final BitmapDrawable[] layers = {drawable, new BitmapDrawable(getResources(), bitmap)};

            if(executor.isShutdown()) {
                Util.logMessage("ExecutorService has been shut down.");
                return;
            }

            LayerDrawable layerDrawable = new LayerDrawable(layers);

            Runnable applyLayers = new Runnable() {
                public void run() {
                    // Layer 0 is stretched to the page's zoomed size and layer 1 shrunk by the
                    // insets onto the visible part, both set on the UI thread.
                    layers[0].setBounds((int) bounds[0], (int) bounds[1], (int) bounds[2], (int) bounds[3]);
                    layerDrawable.setLayerInset(1, (int) layerInset[0], (int) layerInset[1], (int) layerInset[2], (int) layerInset[3]);

                    float[] values = new float[9];
                    matrix.getValues(values);

                    // Don't apply layers if outdated
                    if (Arrays.equals(values, pageContainer.getMatrixValues())) {
                        Util.logMessage("Setting drawable for page " + pageIndex + ".");
                        view.setImageDrawable(layerDrawable);
                        pageContainer.invalidate();
                        // The previous strip is recycled only after the new drawable is set, then
                        // the new strip takes its place.
                        if (page.focusedBitmap != null) {
                            Util.logMessage("calling recycle on renderedBitmapFocused of size " + String.format(Locale.getDefault(), "%.2f", page.focusedBitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");
                            page.focusedBitmap.recycle();
                            page.focusedBitmap = null;
                        }
                        page.focusedBitmap = layers[1].getBitmap();
                    } else {
                        Util.logMessage("Not setting drawable for page " + pageIndex + " due to matrix mismatch.");
                        layers[1].getBitmap().recycle();
                    }
                    // Same handshake as in UnfocusedRenderTask: this is applyLayers, the object
                    // the worker waits on.
                    synchronized (this) {
                        page.rendering = false;
                        notify();
                    }
                }
            };

            try {
                synchronized (applyLayers) {
                    page.rendering = true;
                    DataManager.requireTabActivity().runOnUiThread(applyLayers);
                    while (page.rendering) {
                        applyLayers.wait();
                    }
                }
            } catch (InterruptedException e) {
                // Do nothing.
            }

            // -1 matches no DPI, so the next UnfocusedRenderTask for this page is not skipped and
            // will drop the focused layer.
            page.renderedDpi = -1;
        }
    }

    /**
     * Debug-only overlay that tints each hyperlink on the page translucent yellow, mapping its PDF
     * rectangle to bitmap pixels with the same matrix used to render the page.
     */
    private void drawHyperlinks(Bitmap bitmap, int pageIndex, Matrix matrix) {
        ContentFile file = node.getContentFile();

        // Page height in points, used to flip the y axis from PDF's lower-left origin to the
        // bitmap's upper-left origin.
        float height = pdfiumCore.getPageHeightPoint(pdfDocument, pageIndex);

        List<ContentFile.Hyperlink> hyperlinks = file.getHyperlinks();
        Iterator<ContentFile.Hyperlink> iterator = hyperlinks.iterator();
        while (iterator.hasNext()) {
            ContentFile.Hyperlink hyperlink = iterator.next();

            if (hyperlink.getPage() != pageIndex) {
                continue;
            }

            // Get the hyperlink rectangle in PDF space.
            RectF pdfLink = hyperlinkRect(hyperlink.getRect(), pages[pageIndex]);

            // Translate hyperlink rectangle to screen space.
            float left = pdfLink.left;
            float top = pdfLink.top;
            float width = pdfLink.width();
            float _height = pdfLink.height();

            // Maps two opposite corners; for a page height of 792 and a link at left 100, top 200,
            // width 50, height 30 the points before the matrix are (100, 592) and (149, 563).
            float[] dst = new float[4];
            matrix.mapPoints(dst, new float[] {
                    left, height - top,
                    left + width - 1, height - (top + _height - 1)});

            RectF screenUpper = new RectF(dst[0], dst[1], dst[2], dst[3]);

            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // Alpha 64 of 255, about a quarter opaque.
            paint.setColor(Color.argb(64, 255, 255, 0));

            // Fill hyperlink rectangle with translucent yellow.
            canvas.drawRect(screenUpper, paint);
        }

    }

    // The given hyperlink rectangle is in MediaBox user space relative to the upper left corner.
    // Transform the rectangle to CropBox space relative to the lower left corner.
    private RectF hyperlinkRect(String rectString, PageState page) {

        // The string holds left, top, width and height separated by braces and commas; fewer than
        // four tokens throws NoSuchElementException and a non-number throws NumberFormatException.
        StringTokenizer pdfLinkRectTokens = new StringTokenizer(rectString, "{},");
        com.itextpdf.text.Rectangle rect = page.cropBox;
        float left = Float.parseFloat(pdfLinkRectTokens.nextToken());
        float top = Float.parseFloat(pdfLinkRectTokens.nextToken());
        float width = Float.parseFloat(pdfLinkRectTokens.nextToken());
        float _height = Float.parseFloat(pdfLinkRectTokens.nextToken());

        // Undo the page's rotation.
        if (page.rotation == 0) {
            // Example: crop box left 10 and bottom 20 with the rectangle 110, 220, 50, 30 give
            // left 100 and top 200, returning RectF(100, 200, 149, 229).
            left -= rect.getLeft();
            top -= rect.getBottom();
        } else if (page.rotation == 90) {
            // Rotation 90 swaps axes: with crop box bottom 0 and right 612, the rectangle 100,
            // 200, 50, 30 gives left 200, top 512, width 30 and height -50, normalized below to
            // RectF(200, 462, 229, 511).
            float oldLeft = left;
            left = top - rect.getBottom();
            top = rect.getRight() - oldLeft;
            float tmp = width;
            width = _height;
            _height = -tmp;
        } else if (page.rotation == 180) {
            // Rotation 180 mirrors both axes against the crop box's right and top edges; with
            // right 612 and top 792, the rectangle 100, 100, 50, 30 gives left 512 and top 692
            // with negative sizes, normalized to RectF(462, 662, 511, 691).
            left = rect.getRight() - left;
            top = rect.getTop() - top;
            width = -width;
            _height = -_height;
        } else if (page.rotation == 270) {
            // Mirror of the 90 case: x comes from the crop box top minus the old top, and y from
            // the old left minus the crop box left.
            float oldLeft = left;
            left = rect.getTop() - top;
            top = oldLeft - rect.getLeft();
            float tmp = _height;
            _height = width;
            width = -tmp;
        } else {
            // Any other angle, including a negative /Rotate such as -90 which stays negative under
            // %, is logged and handled like 0.
            Util.logError("Invalid rotation for page " + page.pageIndex + ": " + page.rotation);
            left -= rect.getLeft();
            top -= rect.getBottom();
        }

        // Normalize such that (left, top) is the upper-left corner and the width/height are non-negative
        if (width < 0) {
            // Negative sizes come from the mirrored cases; moving the origin by the size and
            // flipping its sign covers the same span.
            left += width;
            width = -width;
        }

        if (_height < 0) {
            top += _height;
            _height = -_height;
        }

        // Right and bottom are inclusive edges, one less than left + width and top + height.
        return new RectF(left, top, left + width - 1, top + _height - 1);
    }

    /**
     * Releases the Pdfium document and then its file descriptor; openDocumentFile reopens both. If
     * closing the descriptor throws, it is logged and the field keeps the old descriptor.
     */
    private void closeDocument() {

        pdfiumCore.closeDocument(pdfDocument);
        pdfDocument = null;

        try {
            fileDescriptor.close();
            fileDescriptor = null;
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    /**
     * Reply handler for messages whose answer is ignored; returns null where Kotlin expects Unit.
     */
    private static Unit discardResult(Object o) {
        // Handler needs a return value -- don't do anything with it
        return null;
    }

    /**
     * Reply handler for "showCard": a Boolean true reply ends it there, and any other reply sends
     * a "dismiss" message back to the engine.
     */
    private static Unit onDismissed(Object o) {
        if (o instanceof Boolean && (Boolean) o) {
            return null;
        }
        DataManager.getFlutterMessageHandler().sendMessage("dismiss", null, PdfViewFragment::discardResult);
        return null;
    }

    private void openFlutterCard(String pediatricJson, String adultJson, View view) {
        // Launches the transparent Flutter activity on the cached engine, then sends "showCard"
        // with both JSON strings, the node's category, the "All" sub-category, and the patient
        // weight and adult flag only when they are known.
        Intent intent = new io.flutter.embedding.android.FlutterActivity.CachedEngineIntentBuilder(FlutterActivityNoCancel.class, "PediSTAT flutter engine")
                .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent).build(DataManager.requireTabActivity());
        startActivity(intent);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("pediatricJson", pediatricJson);
        map.put("adultJson", adultJson);
        map.put("category", node.getCategory());
        // Default all PDFs to show the "All" tab.
        map.put("subCategory", "All");
        Double weight = DataManager.shared().getPatientWeight();
        if (weight != null) {
            map.put("weight", weight);
        }
        Boolean adult = DataManager.shared().getPatientIsAdult();
        if (adult != null) {
            map.put("adult", adult);
        }
        DataManager.getFlutterMessageHandler().sendMessage("showCard", map, PdfViewFragment::onDismissed);
    }

    /**
     * Adds one blank view per page sized to the screen's smaller dimension, then picks focusDpi
     * and poorDpi so the estimated bitmap memory fits the free heap; it must run before any render
     * task, since rendering reads both DPIs and the views.
     */
    private void setupPageViews() {
        int pageCount = pdfiumCore.getPageCount(pdfDocument);

        Util.logMessage("MemoryClass is " + Util.getActivityManager().getMemoryClass());
        Util.logMessage("LargeMemoryClass is " + Util.getActivityManager().getLargeMemoryClass());

        // Collecting first makes the free-memory figure below reflect only live objects.
        Runtime.getRuntime().gc();

        // Heap headroom: the maximum heap, minus what is allocated, plus what is free inside the
        // allocation.
        long availableMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
        Util.logMessage("Available memory is " + availableMemory);

        // Both DPIs start at the device density.
        focusDpi = poorDpi = Util.getDensityDpi();
        int screenWidth = Util.getSmallerScreenDimension();

        int maxRenderedPageSize = 0;
        int totalRenderedSize = 0;

        // Blank canvas -- visual feedback
        for (int i = 0; i < pageCount; i++) {
            pdfiumCore.openPage(pdfDocument, i);

            // Layout height at screen width: a 612 × 792 point page on a 1080-pixel-wide screen
            // gives (int)(1080 × 792 / 612) = 1397 pixels.
            int pageHeight = (int) (screenWidth * ((float) pdfiumCore.getPageHeightPoint(pdfDocument, i) / (float) pdfiumCore.getPageWidthPoint(pdfDocument, i)));

            // Four bytes per ARGB_8888 pixel, here 1080 × 1397 × 4 = 6,035,040 bytes.
            int renderedPageSize = screenWidth * pageHeight * 4;
            maxRenderedPageSize = Math.max(maxRenderedPageSize, renderedPageSize);
            totalRenderedSize += renderedPageSize;

            PageImageView view = new PageImageView(Util.getAppContext());
            view.setMinimumWidth(screenWidth);
            view.setMinimumHeight(pageHeight);
            view.pageWidth = screenWidth;
            view.pageHeight = pageHeight;
            view.pdfHeight = pdfiumCore.getPageHeightPoint(pdfDocument, i);
            view.pdfWidth = pdfiumCore.getPageWidthPoint(pdfDocument, i);
            view.pageIndex = i;
            pageContainer.addView(view);
        }

        // The number of bytes used to store the off-screen rendering of a screen of pixels. Assumes 4 bytes per pixel.
        int screenSize = Util.getSmallerScreenDimension() * Util.getLargerScreenDimension() * 4;

        // Check how much space the off-screen rendering requires
        availableMemory -= screenSize;

        // Allow room for three full-size (screenSize) bitmaps, at all times: Two off-screen renderings, and one blank
        long memoryNeeded = screenSize * 3 + maxRenderedPageSize * 2;
        // Without room for three screen-sized bitmaps, poorDpi 0 tells onViewCreated to show
        // nothing, and the executor is shut down, so every later isShutdown check stops rendering.
        if (screenSize * 3L > availableMemory) {
            Util.logError(Util.formatString(R.string.alert_cant_show_pdf, setManager.getDocumentSet().getName(), setManager.getDocumentSet().getIdentifier(), availableMemory / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()));
            poorDpi = 0;
            executor.shutdown();
            return;
        }

        // Do we need to use lower DPI to reduce memory usage?
        while (memoryNeeded > availableMemory) {
            // Divide renderWidth by 2, meaning that maxRenderedPageSize is also divided by 4
            focusDpi /=2;
            // Halving the DPI quarters the pixel count, so the page term drops by 4 each pass; a
            // 1080 × 2400 screen (10,368,000 bytes) with the page above needs 31,104,000 +
            // 12,070,080 = 43,174,080 bytes, and one pass cuts the page term to 3,017,520. The
            // loop ends because the check above leaves room for the three screens and the page
            // term falls toward 0.
            poorDpi /= 2;
            maxRenderedPageSize /= 4;
            memoryNeeded = screenSize * 3 + maxRenderedPageSize * 2;
        }

        // Only the whole-page DPI is compared; a lowered DPI queues a notice naming the document
        // set and the memory figures.
        if (focusDpi != Util.getDensityDpi()) {
            Util.queueMessageDialog(R.string.alert_lowered_pdf_dpi,
                    Util.formatString(R.string.alert_lowered_pdf_quality, setManager.getDocumentSet().getName(), setManager.getDocumentSet().getIdentifier(),
                    availableMemory / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()),
                    setManager.getDocumentSet().getIdentifier(), true, false, true, false);
        }

        // What remains after this working set must hold the poor bitmaps of all pages.
        availableMemory -= memoryNeeded;

        while (totalRenderedSize > availableMemory) {
            // Halving only poorDpi quarters the total of whole-page bitmaps; the loop ends because
            // the remainder is not negative, and integer halving can drive poorDpi to 0, which
            // onViewCreated treats as unable to render.
            poorDpi /= 2;
            totalRenderedSize /= 4;
        }
    }

    // Blank out all pages not rendered at the poor DPI.
    private void renderPoorPages(boolean requestRender) {
        // Every caller sets poorDpi to 0 first, so each task submitted here blanks a page that is
        // not already blank.
        if(executor.isShutdown()) {
            Util.logMessage("ExecutorService has been shut down.");
            return;
        }

        // A null matrix only cancels the tracked tasks that have not started, so no earlier
        // focused render runs after the blanking.
        onMatrixChanged(null, 0, 0);
        for (int i = 0; i < pageContainer.getChildCount(); i++) {
            if (pages[i].renderedDpi != poorDpi) {
                UnfocusedRenderTask task = new UnfocusedRenderTask(i, 0);
                // Submitted untracked, so a later matrix change does not cancel them.
                executor.submit(task);
            }
        }

        if (requestRender) {
            pageContainer.requestRender();
        }
    }

    /**
     * Whole-page render: a null matrix makes renderPageBitmap draw the full page at the given DPI.
     */
    private Bitmap renderPage(int pageIndex, int dpi) {
        return renderPageSafely(pageIndex, dpi, null);
    }

    /**
     * Opens the page before every render, which matters because renderPageBitmap reopens the
     * document after each one; errors are logged and rethrown for the caller to handle.
     */
    private Bitmap renderPageSafely(int pageIndex, int dpi, Matrix matrix) {
        pdfiumCore.openPage(pdfDocument, pageIndex);
        Bitmap bitmap;
        try {
            bitmap = renderPageBitmap(pageIndex, dpi, matrix);
        } catch (OutOfMemoryError e) {
            Util.logMessage("Ran out of memory rendering page " + pageIndex);
            throw e;
        } catch (Exception e) {
            Util.logMessage(e.toString());
            Util.logMessage(e.getMessage());
            Util.logMessage("Failed to render page " + pageIndex + " due to unexpected exception.");
            throw e;
        }

        return bitmap;
    }

    /**
     * Renders pages in order on the executor thread, posting each bitmap to its view, and stops
     * early at shutdown or on the first out-of-memory error.
     */
    private void renderInitialPages() {

        Util.logMessage("Rendering initial pages.");

        long availableMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();

        int pageCount = pdfiumCore.getPageCount(pdfDocument);
        for (int i = 0; i < pageCount; i++) {
            if (executor.isShutdown()) {
                return;
            }

            PageState page = pages[i];
            // Indices 0 to 2 get focusDpi and every later page gets poorDpi.
            int dpi = i > 2 ? poorDpi : focusDpi;

            Bitmap bitmap;

            PageImageView child = (PageImageView) pageContainer.getChildAt(i);
            try {
                bitmap = renderPage(i, dpi);
                Util.logMessage("bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f", bitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");
                // The UI step is skipped once the fragment is detached, but the bitmap is still
                // cached below.
                DataManager.requireTabActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            child.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                        }
                    }
                });

                page.renderedDpi = dpi;
                // When the two DPIs are equal this branch wins, so the bitmap is cached as poor,
                // matching the lookup order in OffscreenRenderTask.
                if (dpi == poorDpi) {
                    page.poorBitmap = bitmap;
                } else if (dpi == focusDpi) {
                    page.fullBitmap = bitmap;
                } else {
                    Util.logError("Unexpected DPI in renderInitialPages: " + dpi);
                }
            } catch (OutOfMemoryError e) {
                // The failed page is blanked, poorDpi 0 abandons rendering for all pages, and the
                // user is told; availableMemory, measured at the start of this method, is used
                // only for that message.
                DataManager.requireTabActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            child.setImageResource(android.R.color.transparent);
                        }
                    }
                });
                // -1 differs from 0, so renderPoorPages below also queues a blanking task for this
                // page.
                page.renderedDpi = -1;
                if (page.poorBitmap != null) {
                    page.poorBitmap.recycle();
                    page.poorBitmap = null;
                }
                // Bitmap rendering will be unreliable from here on out. Ceasing rendering entirely.
                poorDpi = 0;
                renderPoorPages(false);
                Util.queueMessageDialog(R.string.alert_lowered_pdf_dpi,
                        Util.formatString(R.string.alert_lowered_pdf_quality, setManager.getDocumentSet().getName(), setManager.getDocumentSet().getIdentifier(),
                                availableMemory / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()),
                        setManager.getDocumentSet().getIdentifier(), true, false, true, false);
                return;
            }
        }

        Util.logMessage("Done rendering initial pages.");
    }

    /**
     * Renders either the whole page at a DPI when matrix is null, or, with a matrix, only the
     * strip of the page visible in the container, at the container's width and the strip's height.
     */
    private Bitmap renderPageBitmap(int pageIndex, int dpi, Matrix matrix) {

        PageImageView child = (PageImageView) pageContainer.getChildAt(pageIndex);

        int smallerScreenDimension = Util.getSmallerScreenDimension();

        int pageWidth = pdfiumCore.getPageWidthPoint(pdfDocument, pageIndex);
        int pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, pageIndex);
        // Layout height of the page's view at the screen's smaller dimension.
        int scaled_height = (int) ((float) smallerScreenDimension * ((float) pageHeight / (float) pageWidth));

        // Converts a DPI to a bitmap width proportional to the screen's: width = dpi ×
        // smallerScreen / density.
        float dpiRatio = ((float) smallerScreenDimension / (float) Util.getDensityDpi());

        Bitmap bitmap = null;
        Matrix renderMatrix = new Matrix();
        renderMatrix.postScale((float) smallerScreenDimension / (float) pageWidth, (float) scaled_height / (float) pageHeight);

        // The render matrix maps page points to container pixels: scale to the layout size, move
        // down to the view's top in the unzoomed column, then apply the zoom and scroll.
        if (matrix != null) {
            // In order to get the visible part of the page for rendering, we construct a bitmap that
            // is the same size and aspect ratio as pageContainer.
            renderMatrix.postTranslate(0, child.getTop());
            renderMatrix.postConcat(matrix);

            float[] visibleRect = new float[4];

            // Only the y values are used below; x stays 0.
            visibleRect[0] = 0;
            visibleRect[1] = child.getTop();
            visibleRect[2] = 0;
            visibleRect[3] = child.getBottom();

            // Note that effectiveTop can be negative when the view is pushed up off-screen,
            // and effectiveBottom can be larger than the page width if it is pushed down off-screen.
            matrix.mapPoints(visibleRect);

            // Example: a view spanning 0 to 1397 under scale 2 and a y translation of -50 maps to
            // -50 to 2744, which a 2000-pixel-high container clips to 0 to 2000.
            int effectiveTop = Math.max(0, (int)visibleRect[1]);
            int effectiveBottom = Math.min(pageContainer.getHeight(), (int)visibleRect[3]);

            // Nothing left on screen; callers treat null as the page having moved away.
            if (effectiveTop >= effectiveBottom) {
                Util.logMessage("Page " + pageIndex + " is already off-screen. Cancelling rendering: " + effectiveTop + ", " + effectiveBottom);
                return null;
            }

            // Create an empty bitmap with the dimensions for the entire view.
            bitmap = Bitmap.createBitmap(pageContainer.getWidth(), effectiveBottom - effectiveTop, Bitmap.Config.ARGB_8888);

            Util.logMessage("Page " + pageIndex + " created a focused bitmap of size " + bitmap.getWidth() + ", " + bitmap.getHeight() + " ( " + String.format(Locale.getDefault(), "%.2f", bitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB)");

            // Shifts the page so the strip's top lands on the bitmap's first row.
            renderMatrix.postTranslate(0, -effectiveTop);

            // Fill the bitmap with a white background.
            bitmap.eraseColor(Color.WHITE);
        }

        int bitmapWidth;
        int bitmapHeight;

        // Scale the bitmap size to the requested DPI.
        if (dpi != getResources().getDisplayMetrics().densityDpi) {
            bitmapWidth = (int) (dpi * dpiRatio);
            bitmapHeight = (int) (bitmapWidth * ((float) pageHeight / (float) pageWidth));
        } else {
            bitmapWidth = smallerScreenDimension;
            bitmapHeight = scaled_height;
        }

        // Only reached for whole-page renders. The spare is erased white first; an exact size
        // match is reused as is, otherwise reconfigure reshapes it in place, and if its allocation
        // is too small it stays spare and a new bitmap is allocated.
        if (bitmap == null && spareBitmap != null) {
            spareBitmap.eraseColor(Color.WHITE);
            if (spareBitmap.getWidth() == bitmapWidth && spareBitmap.getHeight() == bitmapHeight) {
                bitmap = spareBitmap;
                spareBitmap = null;
                Util.logMessage("Page " + pageIndex + ": Using DPI " + dpi + ", utilizing spare bitmap.");
            } else {
                try {
                    spareBitmap.reconfigure(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    bitmap = spareBitmap;
                    spareBitmap = null;
                    Util.logMessage("Page " + pageIndex + ": Using DPI " + dpi + ", utilizing reconfigured spare bitmap.");
                } catch (IllegalArgumentException e) {
                    Util.logMessage("Unable to reconfigure spare.");
                }
            }
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Util.logMessage("Page " + pageIndex + ": Using DPI " + dpi + ", bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f", bitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");
        }


        // Without a matrix the page fills the whole bitmap; with one, the page's corners are
        // mapped through renderMatrix so Pdfium draws the page at its zoomed position, which can
        // start above or left of the bitmap.
        float[] bitmapBounds = new float[4];
        float[] pdfBounds = new float[4];

        bitmapBounds[0] = 0;
        bitmapBounds[1] = 0;
        bitmapBounds[2] = bitmapWidth;
        bitmapBounds[3] = bitmapHeight;

        pdfBounds[0] = 0;
        pdfBounds[1] = 0;
        pdfBounds[2] = pageWidth;
        pdfBounds[3] = pageHeight;

        if (matrix != null) {
            renderMatrix.mapPoints(bitmapBounds, pdfBounds);
        }

        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageIndex, (int)bitmapBounds[0], (int)bitmapBounds[1], (int) (bitmapBounds[2] - bitmapBounds[0]), (int) (bitmapBounds[3] - bitmapBounds[1]), true);

        // Closes and reopens the document after every render, replacing pdfDocument;
        // renderPageSafely opens the page again before the next render.
        openDocumentFile();

        if (Util.isDebugBuild()) {
            // Uses the render matrix so the tints line up with the drawn page.
            drawHyperlinks(bitmap, pageIndex, renderMatrix);
        }

        return bitmap;
    }

    /**
     * If reopening fails, the exception is logged and pdfDocument stays null from closeDocument.
     */
    private void openDocumentFile() {
        closeDocument();
        try {
            fileDescriptor = ParcelFileDescriptor.open(new File(setManager.getDirectory(), node.getContentFile().getFileName()), ParcelFileDescriptor.MODE_READ_ONLY);
            pdfDocument = pdfiumCore.newDocument(fileDescriptor);
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf_view, container, false);
    }

    @Override
    public void onDestroyView() {
        // Stores the zoom matrix and scale in the arguments bundle, so a view recreated for this
        // fragment restores them through the "matrix" argument in onViewCreated.
        Bundle bundle = requireArguments();
        bundle.putFloatArray("matrix", pageContainer.getMatrixValues());
        bundle.putFloat("scaleFactor", pageContainer.getScaleFactor());

        // shutdownNow interrupts a running task, whose wait for the UI thread then ends in its
        // catch block; tracked futures are cancelled as well.
        executor.shutdownNow();
        for (ScheduledFuture task : pendingTasks) {
            task.cancel(false);
        }
        pendingTasks.clear();

        try {
            // Waits up to five seconds for a running task before the document is closed below; a
            // timeout is only logged.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                Util.logMessage("Failed to shut down executor service.");
            }
        } catch (InterruptedException y) {
            // Restores the interrupt flag so the caller can still see the interruption.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // pdfiumCore is null when onViewCreated returned before opening the document.
        if (pdfiumCore != null) {
            closeDocument();
        }

        Util.logMessage("Removing all views.");
        pageContainer.removeAllViews();

        // Only the references are dropped here; page bitmaps are not recycled.
        pages = null;
        spareBitmap = null;
        pdfiumCore = null;

        Runtime.getRuntime().gc();

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Util.logCallerLocation();
        super.onSaveInstanceState(bundle);
        // Same values as onDestroyView stores, read back by the savedInstanceState branch of
        // onViewCreated.
        bundle.putFloatArray("matrix", pageContainer.getMatrixValues());
        bundle.putFloat("scaleFactor", pageContainer.getScaleFactor());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new executor for each view, since onDestroyView shuts the previous one down and a
        // shut-down executor accepts no more tasks.
        executor = Executors.newSingleThreadScheduledExecutor();
        pendingTasks = new ArrayList<>();
        pageContainer = view.findViewById(R.id.pageContainer);

        pageContainer.setOnMatrixChangedListener(this);
        pageContainer.setOnSingleTapListener(this);
        Bundle args = getArguments();

        if (args == null) {
            Util.logError("PDFViewFragment created without arguments.");
            return;
        }
        
        // The "protocol" argument carries the node UID.
        int nodeUid = args.getInt("protocol");

        // TODO: Display an error notification to the user if file is invalid
        setManager = DataManager.getActiveSet();
        // Without an active set there is nothing to show, so the settings tab is opened instead.
        if (setManager == null) {
            Util.goToSettingsTab();
            return;
        }

        node = setManager.getNode(nodeUid);
        if (node == null) {
            Util.showFatalError("Passed node UID " + nodeUid + " to new PDFViewFragment but there is no such node.");
            return;
        }

        File file = new File(setManager.getDirectory(), node.getContentFile().getFileName());

        try {
            pdfiumCore = new PdfiumCore(Util.getAppContext());

            // Pdfium renders the pages; iText below reads only each page's /Rotate entry and its
            // media and crop boxes.
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfDocument = pdfiumCore.newDocument(fileDescriptor);

            com.itextpdf.text.pdf.PdfReader reader = new com.itextpdf.text.pdf.PdfReader(file.getAbsolutePath());

            pages = new PageState[pdfiumCore.getPageCount(pdfDocument)];

            for (int i = 0; i < pdfiumCore.getPageCount(pdfDocument); i++) {

                PageState page = new PageState();
                page.pageIndex = i;

                // iText page numbers start at 1, so page index i is page i + 1.
                PdfNumber rotationNumber = reader.getPageN(i + 1).getAsNumber(PdfName.ROTATE);
                if (rotationNumber != null) {
                    page.rotation = rotationNumber.intValue() % 360;
                }

                page.mediaBox = reader.getBoxSize(i + 1, "media");
                page.cropBox = reader.getBoxSize(i + 1, "crop");
                if (page.cropBox == null) {
                    Util.logMessage("CropBox is null, using MediaBox.");
                    page.cropBox = page.mediaBox;
                }

                pages[i] = page;

            }

            reader.close();
        } catch (Exception exception) {
            // Any failure opening or reading the file leaves the page views empty and the executor
            // idle.
            Util.logException(exception);
            return;
        }

        setupPageViews();

        // poorDpi 0 here means setupPageViews found too little memory, or that halving drove it to
        // 0.
        if (poorDpi == 0) {
            // Unable to render PDF's due to low memory
            return;
        }
        
        // Submitted untracked, so matrix changes in the meantime do not cancel it.
        executor.submit(new Runnable() {
            public void run() {
                renderInitialPages();
            }
        });

        // A matrix saved in the arguments by onDestroyView wins, then a 1-based "page" argument
        // such as one set by a hyperlink (page 1 becomes index 0), then saved instance state.
        if (args.containsKey("matrix")) {
            pageContainer.restoreMatrix(args.getFloatArray("matrix"), args.getFloat("scaleFactor"));
        } else if (args.containsKey("page")) {
            pageContainer.initialPage = args.getInt("page") - 1;
        } else if (savedInstanceState != null) {
            pageContainer.restoreMatrix(savedInstanceState.getFloatArray("matrix"), savedInstanceState.getFloat("scaleFactor"));
        }

        String pediatricJson = node.getPediatricJson();
        String adultJson = node.getAdultJson();
        // The card button appears only when both JSON strings exist.
        if (pediatricJson != null && adultJson != null) {
            ImageButton cardButton = view.findViewById(R.id.inAppButton);
            cardButton.setVisibility(View.VISIBLE);
            cardButton.setOnClickListener((clickedView) -> {
                openFlutterCard(pediatricJson, adultJson, clickedView);
            });
        }

    }

    @Override
    public void onMatrixChanged(Matrix matrix, int topPageIndex, int bottomPageIndex) {
        if (executor.isShutdown()) {
            Util.logMessage("ExecutorService has been shut down.");
            return;
        }

        for (ScheduledFuture task : pendingTasks) {
            task.cancel(false);
        }
        pendingTasks.clear();

        if (matrix== null) {
            return;
        }

        // A copy, because the container's matrix keeps changing; OffscreenRenderTask compares it
        // with the container's current values to drop stale results.
        Matrix matrixCopy = new Matrix(matrix);

        // Set the unfocused pages to the default poor DPI.
        for (int i = 0; i < pageContainer.getChildCount(); i++) {
            if (i < topPageIndex || i > bottomPageIndex) {
                // Pages already at poorDpi are skipped, matching the check inside
                // UnfocusedRenderTask.
                if (pages[i].renderedDpi != poorDpi) {
                    UnfocusedRenderTask task = new UnfocusedRenderTask(i, poorDpi);
                    pendingTasks.add(executor.schedule(task, renderDelayMs, TimeUnit.MILLISECONDS));
                }
            }
        }

        // Begin rendering child views
        for (int i = topPageIndex; i <= bottomPageIndex; i++) {

            // ImageView for the page
            PageImageView view = (PageImageView) pageContainer.getChildAt(i);

            // Source bounds for the view, as a rectangle
            float[] original = new float[4];

            original[0] = 0;
            original[1] = 0;
            original[2] = view.pageWidth;
            original[3] = view.pageHeight;

            // Destination bounds for the view, as a rectangle.
            float[] transformed = new float[4];

            matrixCopy.mapPoints(transformed, original);

            // Keeps only the zoomed size: scale 2 with translation (-100, -50) maps a 1080 × 1397
            // page to -100..2060 by -50..2744, stored as (0, 0, 2160, 2794).
            transformed[2] -= transformed[0];
            transformed[0] = 0;
            transformed[3] -= transformed[1];
            transformed[1] = 0;

            // Visible screen, as a rectangle. TODO: This needs to handle rotation.
            float[] originalVisibleRect = new float[4];

            // The view's layout rectangle in the unzoomed column, from x 0 to its right edge.
            originalVisibleRect[0] = 0;
            originalVisibleRect[1] = view.getTop();
            originalVisibleRect[2] = view.getRight();
            originalVisibleRect[3] = view.getBottom();

            float[] transformedVisibleRect = new float[4];

            matrixCopy.mapPoints(transformedVisibleRect, originalVisibleRect);

            float[] clippedVisibleRect = new float[4];

            clippedVisibleRect[0] = 0;
            // Clipped to the container's visible area.
            clippedVisibleRect[1] = Math.max(0, transformedVisibleRect[1]);
            clippedVisibleRect[2] = pageContainer.getWidth();
            clippedVisibleRect[3] = Math.min(pageContainer.getHeight(), transformedVisibleRect[3]);

            float[] clipped = new float[4];

            // Insets from each side of the zoomed page to the visible part: continuing the example
            // with the view at top 0 in a 1080 × 2000 container, they are (100, 50, 980, 744),
            // leaving 1080 × 2000, the size of the strip renderPageBitmap draws.
            clipped[0] = clippedVisibleRect[0] - transformedVisibleRect[0];
            clipped[1] = clippedVisibleRect[1] - transformedVisibleRect[1];
            clipped[2] = transformedVisibleRect[2] - clippedVisibleRect[2];
            clipped[3] = transformedVisibleRect[3] - clippedVisibleRect[3];

            // All visible pages share the same matrix copy.
            OffscreenRenderTask task = new OffscreenRenderTask(i, matrixCopy, clippedVisibleRect, transformed, clipped);
            pendingTasks.add(executor.schedule(task, renderDelayMs, TimeUnit.MILLISECONDS));
        }
    }

    @Override
    public boolean hasProtocolSelected() {
        // Gives false with a toast when onViewCreated found no active set or no node.
        if (setManager == null || node == null) {
            Toast.makeText(Util.getAppContext(), "No protocol selected.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClear() {
        return;
    }

    @Override
    public void onSingleTap(PointF point, int pageIndex) {

        ContentFile file = node.getContentFile();
        List<ContentFile.Hyperlink> hyperlinks = file.getHyperlinks();
        Iterator<ContentFile.Hyperlink> iterator = hyperlinks.iterator();
        while (iterator.hasNext()) {
            ContentFile.Hyperlink hyperlink = iterator.next();

            if (hyperlink.getPage() != pageIndex) {
                continue;
            }

            // Get the hyperlink rectangle in PDF space.
            RectF pdfLink = hyperlinkRect(hyperlink.getRect(), pages[pageIndex]);

            // check if tap is within hyperlink rectangle
            if (pdfLink.contains(point.x, point.y)) {
                if (hyperlink.getTargetNodeUid() != null) {
                    // This is a link to a real protocol node
                    int nodeUid = hyperlink.getTargetNodeUid();
                    // The linked fragment is created and pushed under this fragment's tag; when
                    // createFragment returns null the tap does nothing more.
                    Fragment fragment = setManager.createFragment(nodeUid, fragmentTag);
                    if (fragment != null) {
                        if (hyperlink.getTargetPage() != null) {
                            // The target page travels as the "page" argument, which
                            // PdfViewFragment's onViewCreated reads as 1-based.
                            fragment.requireArguments().putInt("page", hyperlink.getTargetPage());
                        }
                        DataManager.requireTabActivity().pushFragment(fragment, fragmentTag);
                    }
                } else if (hyperlink.getUrl() != null) {
                    // This is an external URL
                    Util.openUrl(hyperlink.getUrl());
                } else {
                    // The tap is still consumed for a link with neither target.
                    Util.logError("Invalid link: " + hyperlink);
                }
                return;
            }
       }

    }

    @Override
    public void setFragmentTag(String fragmentTag) {
        // Tag that onSingleTap uses when creating and pushing linked fragments.
        this.fragmentTag = fragmentTag;
    }
}
