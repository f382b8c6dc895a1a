/*
 * Implements the facade by handling each request at once on the calling thread: each request
 * method packs its arguments into a small request object and passes it to a static handler that
 * calls the native methods. Callbacks therefore run before requestOpen or requestRender returns.
 * Opening chains the native open, page count and per-page dimension calls and, on each path, calls
 * one of pdfOpenError or pdfOpenComplete; rendering converts the RectF to left, top, width and
 * height. Nothing is queued or run in the background, so shutdown does nothing.
 */
package com.adobe.pdf.renderer;

import android.graphics.RectF;

public class SyncPDFFacade 
extends PDFFacade
{
    ///////////////////
    // public methods
    ///////////////////
    public void requestOpen(OpenCallback callback,
                            String path)
    {
        OpenRequest request = new OpenRequest();
        
        request.mCallback = callback;
        request.mPath = path;
    
        handleOpen(request);
    }

    public void requestClose(long documentCookie)
    {
        CloseRequest request = new CloseRequest();

        request.mDocumentCookie = documentCookie;
    
        handleClose(request);
    }

    public void requestRender(RenderCallback callback,
                              long documentCookie,
                              int pageNumber,
                              int destinationWidth,
                              int destinationHeight,
                              RectF sourceBounds)
    {
        RenderRequest request = new RenderRequest();
    
        request.mCallback = callback;
        request.mDocumentCookie = documentCookie;
        request.mPageNumber = pageNumber;
        request.mDestinationWidth = destinationWidth;
        request.mDestinationHeight = destinationHeight;
        request.mSourceBounds = sourceBounds;
    
        handleRender(request);
    }

    public void shutdown()
    {
    }
    
    ////////////////////
    // private methods
    ////////////////////
    private static void handleOpen(OpenRequest request)
    {
        long documentCookie = 0;
        try
        {
            documentCookie = openDocumentJNI(request.mPath);
        }
        catch(Throwable jniEx)
        {
            // Native exceptions are reported as an encoded type and code with an empty message;
            // the branches that check return values do the reverse, with an empty code and a text
            // message.
            request.mCallback.pdfOpenError(request.mPath, PDFExtensionUtils.getEncodedTypeAndErrorCode(jniEx), "");
            return;
        }

        if(documentCookie == 0)
        {
            request.mCallback.pdfOpenError(request.mPath, "", "Failed to open the document");
            closeDocumentJNI(documentCookie);
            return;
        }

        int pageCount = 0;
        try
        {
           pageCount = getPageCountJNI(documentCookie);
        }
        catch(Throwable jniEx)
        {
            request.mCallback.pdfOpenError(request.mPath, PDFExtensionUtils.getEncodedTypeAndErrorCode(jniEx), "");
            closeDocumentJNI(documentCookie);
            return;
        }

        // A document with no pages counts as a failed open and is closed, so pdfOpenComplete never
        // receives an empty dimension array.
        if(pageCount == 0)
        {
            request.mCallback.pdfOpenError(request.mPath, "", "Failed to fetch page count");
            closeDocumentJNI(documentCookie);
            return;
        }

        // Slot itr holds page itr + 1, since the native calls number pages from 1: for 3 pages,
        // slots 0, 1 and 2 come from pages 1, 2 and 3.
        PDFExtensionUtils.PageDimensions[] pageDimensions = new PDFExtensionUtils.PageDimensions[pageCount];
        for(int itr = 0; itr <  pageCount; itr++)
        {
            try
            {
                float currPageDimensions[] = getPageDimensionsJNI(documentCookie, itr + 1);
                // Check if we were able to fetch page the dimensions correctly.
                if(currPageDimensions != null && currPageDimensions.length == 2)
                {
                    // Any result other than two floats, including null, leaves a null slot without
                    // failing the open, so receivers must allow null entries.
                    pageDimensions[itr] = new PDFExtensionUtils.PageDimensions(currPageDimensions[0], currPageDimensions[1]);
                }
                else
                {
                    pageDimensions[itr] = null;
                }
            }
            catch(Throwable jniEx)
            {
                // A failure on any single page aborts the whole open and closes the document, and
                // pdfOpenComplete is not called.
                request.mCallback.pdfOpenError(request.mPath, PDFExtensionUtils.getEncodedTypeAndErrorCode(jniEx), "");
                closeDocumentJNI(documentCookie);
                return;
            }
        }

        // Nothing here closes the document after success; it stays open until requestClose is
        // called with this cookie.
        request.mCallback.pdfOpenComplete(request.mPath, documentCookie, pageDimensions);
    }
    
    private static void handleClose(CloseRequest request)
    {
        try
        {
            closeDocumentJNI(request.mDocumentCookie);
        }
        catch(Throwable jniEx)
        {
            // Close failures are only printed, so requestClose never reports an error to its
            // caller.
            jniEx.printStackTrace();
        }
    }
    
    private static void handleRender(RenderRequest request)
    {
        byte[] bitmapData;
        try
        {
            // RectF.width() and height() are right minus left and bottom minus top, so edges 10,
            // 20, 110, 70 become width 100 and height 50.
            bitmapData = renderPageJNI(request.mDocumentCookie, request.mPageNumber,
                                       request.mDestinationWidth, request.mDestinationHeight,
                                       request.mSourceBounds.left, request.mSourceBounds.top,
                                       request.mSourceBounds.width(), request.mSourceBounds.height());
        }
        catch(Throwable jniEx)
        {
            // No bytes are delivered on failure; the request's cookie, page and size are echoed so
            // the receiver can match the error to its request.
            request.mCallback.pdfRenderError(request.mDocumentCookie, request.mPageNumber, request.mDestinationWidth, request.mDestinationHeight,
                                             PDFExtensionUtils.getEncodedTypeAndErrorCode(jniEx), "");
            return;
        }
        request.mCallback.pdfRenderComplete(request.mDocumentCookie, request.mPageNumber, request.mDestinationWidth, request.mDestinationHeight, bitmapData);
    }
    
    ////////////////////
    // private classes
    ////////////////////
    private static class OpenRequest
    {
        public OpenCallback mCallback;
        public String mPath;
    }
    
    private static class CloseRequest
    {
        public long mDocumentCookie;
    }

    private static class RenderRequest
    {
        public RenderCallback mCallback;
        public long mDocumentCookie;
        public int mPageNumber;
        public int mDestinationWidth;
        public int mDestinationHeight;
        public RectF mSourceBounds;
    }
}
