/*
 * Exposes renderPage and getRenderResult to the runtime that owns this context, and bridges them
 * to a PDFFacade. renderPage validates its arguments, resolves the document from a claim check,
 * raises the in-progress flag and hands the request to the facade. The facade reports back through
 * the inner RenderCallback, which stores the bytes in mBitmapData, clears the flag and dispatches
 * a status event. getRenderResult then copies those bytes into a new FREBitmapData. renderPage and
 * getRenderResult both fail while a render is pending, and each stored result can be fetched at
 * most once.
 */
package com.adobe.pdf.renderer;

import android.graphics.RectF;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PDFRendererContext extends FREContext 
{
    ///////////////////
    // public methods
    ///////////////////
    @Override
    public void dispose()
    {
    }

    @Override
    public Map<String, FREFunction> getFunctions() 
    {
        return mFREFunctions;
    }

    //////////////////////
    // public constants
    //////////////////////
    public static final String CONTEXT_TYPE = "renderer";
    
    ///////////////////////
    // package constructor
    ///////////////////////
    PDFRendererContext(PDFFacade facade) 
    {
        mPDFFacade = facade;
        mIsRenderInProgress = false;
        mFREFunctions = new HashMap<String, FREFunction>();
        mFREFunctions.put("renderPage", new RenderPageFunction());
        mFREFunctions.put("getRenderResult", new GetRenderResultFunction());
    }

    ////////////////////
    // private classes
    ////////////////////
    private class RenderCallback 
    implements PDFFacade.RenderCallback 
    {
        /**
         * Both fields are set before the event is dispatched, so a listener reacting to the OK
         * event can call getRenderResult at once and find the result stored and the flag cleared.
         */
        public void pdfRenderComplete(long documentCookie, int pageNumber, int destinationWidth, int destinationHeight, byte[] renderResult)
        {
            try
            {
                mBitmapData = new BitmapData(documentCookie, pageNumber, destinationWidth, destinationHeight, renderResult);
                mIsRenderInProgress = false;
                dispatchStatusEventAsync(RENDERER_RENDER_PAGE_OK, "");
            }
            catch(Exception e)
            {
                try
                {
                    // Reports with an empty code and the exception message; a failure of this
                    // dispatch is swallowed so nothing propagates back into the facade that
                    // invoked the callback.
                    dispatchStatusEventAsync("", e.getMessage());
                }
                catch(Exception e2)
                {
                }
            }
        }

        public void pdfRenderError(long documentCookie, int pageNumber, int destinationWidth, int destinationHeight, String encodedTypeAndID, String message)
        {
            // Clearing both before dispatching lets a new render start, and makes getRenderResult
            // fail with code 8 instead of returning an older page.
            mBitmapData = null;
            mIsRenderInProgress = false;

            try
            {
                dispatchStatusEventAsync(encodedTypeAndID, message);
            }
            catch(Exception ex)
            {
            }
        }
    }

    private class RenderPageFunction 
    implements FREFunction 
    {
        /**
         * Returns null on success; any failure, including a render already pending, becomes the
         * object built by throwableToFREObject. For the claim check, page, width and height, these
         * checks reject only zero.
         */
        public FREObject call(FREContext context, FREObject[] args) 
        {
            FREObject returnVal = null;
            
            try 
            {
                if(mIsRenderInProgress)
                {
                    throw new PDFExtensionUtils.ExtensionError(8);
                }

                // validate our args
                PDFExtensionUtils.validateArgCount(args.length, 5);

                int claimCheck = PDFExtensionUtils.validateIntArg(args, 0);
                if(claimCheck == 0)
                {
                    throw new PDFExtensionUtils.InterfaceError(7, 0);
                }
                
                // An unknown claim check and a document whose ID is zero both end with
                // ExtensionError code 8.
                PDFDocumentContext document = PDFDocumentContext.redeemClaimCheck(claimCheck);
                if(document == null)
                {
                    throw new PDFExtensionUtils.ExtensionError(8);
                }
                
                long documentCookie = document.getDocumentID();
                if(documentCookie == 0)
                {
                    throw new PDFExtensionUtils.ExtensionError(8);
                }
                
                // Zero is refused; the facade's open path numbers pages from 1.
                int pageNumber = PDFExtensionUtils.validateIntArg(args, 1);
                if(pageNumber == 0)
                {
                    throw new PDFExtensionUtils.InterfaceError(7, 1);
                }
                
                int destinationWidth = PDFExtensionUtils.validateIntArg(args, 2);
                if(destinationWidth == 0)
                {
                    throw new PDFExtensionUtils.InterfaceError(7, 2);
                }
                    
                int destinationHeight = PDFExtensionUtils.validateIntArg(args, 3);
                if(destinationHeight == 0)
                {
                    throw new PDFExtensionUtils.InterfaceError(7, 3);
                }

                // The rectangle arrives as x, y, width, height and becomes edges: for [10, 20,
                // 100, 50], left 10, top 20, right 110, bottom 70.
                double[] sourceRect = PDFExtensionUtils.validateRectangleArg(args, 4);
                // RectF is as follows: left, top, right, bottom
                RectF sourceBounds = new RectF();
                sourceBounds.left = (float)sourceRect[0];
                sourceBounds.top = (float)sourceRect[1];
                sourceBounds.right = sourceBounds.left + (float)sourceRect[2];
                sourceBounds.bottom = sourceBounds.top + (float)sourceRect[3];
                
                // Order matters: the old result is dropped and the flag raised before the request,
                // because a facade may call back before requestRender returns, and doing this
                // afterwards would wipe that callback's result and leave the flag set.
                mBitmapData = null;
                mIsRenderInProgress = true;
                mPDFFacade.requestRender(new RenderCallback(), documentCookie, pageNumber, destinationWidth, destinationHeight, sourceBounds);
            }
            catch(Throwable jniEx)
            {
                returnVal = PDFExtensionUtils.throwableToFREObject(jniEx, "rendering page");
            }

            return returnVal;
        }
    }

    private class GetRenderResultFunction implements FREFunction
    {
        /**
         * Builds a bitmap of the stored size filled with bytes of 255, copies the rendered bytes
         * into it and returns it, or returns an error object.
         */
        public FREObject call(FREContext context, FREObject[] args)
        {
            FREBitmapData bitmapData = null;
            boolean isBitmapDataAcquired = false;
            FREObject returnVal;

            try
            {
                if(mIsRenderInProgress)
                {
                    throw new PDFExtensionUtils.ExtensionError(5);
                }

                // validate our args
                PDFExtensionUtils.validateArgCount(args.length, 0);

                // Validate if the bitmap data from the renderResult is valid.
                if(mBitmapData == null)
                {
                    throw new PDFExtensionUtils.ExtensionError(8);
                }

                // A result with a zero width, height, cookie or page, or with no bytes, is
                // rejected with code 9 instead of producing an empty bitmap.
                if(mBitmapData.width == 0 || mBitmapData.height == 0 || mBitmapData.documentCookie == 0 || mBitmapData.pageNumber == 0 || mBitmapData.renderResult == null)
                {
                    throw new PDFExtensionUtils.ExtensionError(9);
                }

                // Create bitmap data object i.e FREBitmap from renderResult.
                Byte[] fillColor = new Byte[4];
                fillColor[0] = fillColor[1] = fillColor[2] = fillColor[3] = (byte)255;
                int destinationWidth = mBitmapData.width;
                int destinationHeight = mBitmapData.height;
                bitmapData = FREBitmapData.newBitmapData(destinationWidth, destinationHeight, false, fillColor);

                // acquire the memory
                bitmapData.acquire();
                // Tracks acquisition so the cleanup below can release the bitmap if anything
                // between acquire and release throws.
                isBitmapDataAcquired = true;

                // populate with the desired data
                ByteBuffer buff = bitmapData.getBits();
                // With a backing array the copy stops at the shorter array: a 16-byte buffer and a
                // 12-byte result copy 12 bytes and leave the last 4 untouched.
                if (buff.hasArray()) 
                {
                    // Use the backing storage if we have it.
                    byte[] buffArray = buff.array();
                    int iter = 0;
                    while(iter < buffArray.length && iter < mBitmapData.renderResult.length)
                    {
                        buffArray[iter] = mBitmapData.renderResult[iter];
                        iter++;
                    }
                }
                else 
                {
                    // Without a backing array, exactly buff.capacity() bytes are copied from the
                    // start of renderResult.
                    buff.put(mBitmapData.renderResult, 0, buff.capacity());
                }

                // notify that we changed things
                bitmapData.invalidateRect(0, 0, destinationWidth, destinationHeight);

                // release the data
                bitmapData.release();
                isBitmapDataAcquired = false;
                returnVal = bitmapData;
            } 
            catch (Throwable e) 
            {
                returnVal = PDFExtensionUtils.throwableToFREObject(e, "getting render result");
            }

            // Releases only when the try block acquired but never reached its own release; a
            // failure here replaces the return value with an error object.
            if(bitmapData != null)
            {
                try
                {
                    if(isBitmapDataAcquired)
                    {
                        bitmapData.release();
                    }
                }
                catch(Throwable e)
                {
                    returnVal = PDFExtensionUtils.throwableToFREObject(e, "getting render result");
                }
            }

            // Cleared on success and failure alike, so calling again without a new render fails
            // with code 8.
            mBitmapData = null;
            return returnVal;
        }
    }

    ///////////////////
    // private members
    ///////////////////
    private Map<String, FREFunction> mFREFunctions;
    private static final String RENDERER_RENDER_PAGE_OK        = "rendererRenderPage_OK";
    private PDFFacade mPDFFacade;
    /**
     * Set from the moment renderPage hands off a request until either callback method runs.
     */
    private boolean mIsRenderInProgress;

    /**
     * Holds the callback's arguments as given; renderResult is the same array the facade
     * delivered, not a copy.
     */
    private static class BitmapData
    {
        public long documentCookie;
        public int pageNumber;
        public int width;
        public int height;
        public byte renderResult[];
        
        public BitmapData(long documentCookie, int pageNumber, int width, int height,
                          byte renderResult[])
        {
            this.documentCookie = documentCookie;
            this.pageNumber = pageNumber;
            this.width = width;
            this.height = height;
            this.renderResult = renderResult;
        }
    }

    private BitmapData mBitmapData = null;
}
