/*
 * Defines the abstract facade for opening, rendering and closing PDF documents, plus the static
 * native methods that concrete facades call to do the work. openDocumentJNI returns a long cookie,
 * and every later page-count, dimension, render and close call takes that cookie. Results come
 * back through OpenCallback and RenderCallback rather than return values, so a subclass may
 * deliver them before or after the request method returns. The native library is loaded when the
 * class is initialized, so it is present before any native method runs.
 */
package com.adobe.pdf.renderer;

import android.graphics.RectF;

public abstract class PDFFacade 
{
    public static interface OpenCallback 
    {
        /**
         * On success, the cookie passed here is the one later render and close requests must
         * supply.
         */
        public void pdfOpenComplete(String path, long documentCookie, PDFExtensionUtils.PageDimensions[] pageDimensions);
        public void pdfOpenError(String path, String encodedTypeAndID, String message);
    }

    public static interface RenderCallback 
    {
        /**
         * The page number and destination size are echoed from the request, so a receiver can tell
         * which render finished; renderResult holds the rendered bytes.
         */
        public void pdfRenderComplete(long documentCookie, int pageNumber, int destinationWidth, int destinationHeight, byte[] renderResult);
        public void pdfRenderError(long documentCookie, int pageNumber, int destinationWidth, int destinationHeight, String encodedTypeAndID, String message);
    }

    ///////////////////
    // public methods
    ///////////////////
    public abstract void shutdown();
    public abstract void requestOpen(OpenCallback callback, String path);
    public abstract void requestClose(long documentCookie);
    public abstract void requestRender(RenderCallback callback,
                                       long documentCookie,
                                       int pageNumber,
                                       int destinationWidth,
                                       int destinationHeight,
                                       RectF sourceBounds);

    /////////////////////
    // protected methods
    /////////////////////
    protected static native long openDocumentJNI(String path)
    throws RuntimeException;

    protected static native void closeDocumentJNI(long documentCookie)
    throws RuntimeException;
    
    protected static native int getPageCountJNI(long documentCookie)
    throws RuntimeException;

    protected static native float[] getPageDimensionsJNI(long documentCookie, int pageNumber) 
    throws RuntimeException;

    /**
     * Takes the source region as left, top, width and height floats rather than a RectF, so
     * callers holding right and bottom edges must convert first.
     */
    protected static native byte[] renderPageJNI(long documentCookie,
                                                 int pageNumber,
                                                 int destinationWidth,
                                                 int destinationHeight,
                                                 float sourceLeft,
                                                 float sourceTop,
                                                 float sourceWidth,
                                                 float sourceHeight)
    throws RuntimeException;

    protected static final int STATUS_OK                             = 0;
    protected static final int DOCUMENT_STATUS_INUSUFFICIENT_MEMORY  = 1;
    protected static final int DOCUMENT_STATUS_INVALID_PATH_NAME     = 2;
    protected static final int DOCUMENT_STATUS_INVALID_PDF_DATA      = 3;
    protected static final int STATUS_RENDER_PAGE_ALREADY_IN_PROGRESS = 4;
    protected static final int STATUS_RENDER_PAGE_NOT_IN_PROGRESS     = 5;
    protected static final int STATUS_INTERNAL_ERROR                 = 6;

    ////////////////////
    // static blocks
    ////////////////////
    static
    {
        System.loadLibrary("tetraphilia");
    }
}
