/*
 * Holds one PDF document for the runtime. open passes the path to the facade, whose OpenCallback
 * stores the document cookie and page sizes and then dispatches a status event; the other
 * functions read that state, and close or dispose ask the facade to close the document. On
 * construction each context is entered in a static map under a new int claim check, which
 * redeemClaimCheck turns back into the context until dispose removes it. Functions other than open
 * run through call, which checks the argument count and returns any throwable as an error object
 * instead of throwing it.
 */
package com.adobe.pdf.renderer;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One PDF document: open, its page count and page sizes, the claim check that lets the renderer
 * context find it, and close.
 */
public class PDFDocumentContext extends FREContext 
{
    ///////////////////
    // public methods
    ///////////////////
    /**
     * Closes the document and withdraws the claim check.
     */
    @Override
    public void dispose()
    {
        // The document is closed first, then the claim check is removed under the lock that guards
        // every map access, so redeeming it afterwards gives null.
        closeDocument();
        synchronized(sClaimChecks)
        {
            sClaimChecks.remove(mClaimCheck);
        }
    }

    @Override
    public Map<String, FREFunction> getFunctions() 
    {
        return mFREFunctions;
    }

    /**
     * @return The document context that a claim check stands for, or null.
     */
    public static PDFDocumentContext redeemClaimCheck(int claimCheck)
    {
        synchronized(sClaimChecks)
        {
            return sClaimChecks.get(claimCheck);
        }
    }

    /**
     * @return The open document's cookie, or 0 when none is open.
     */
    public long getDocumentID()
    {
        return mDocumentID;
    }

    //////////////////////
    // public constants
    //////////////////////
    public static final String CONTEXT_TYPE = "document";

    ///////////////////////
    // package constructor
    ///////////////////////
    PDFDocumentContext(PDFFacade facade) 
    {
        mPDFFacade = facade;
        synchronized(sClaimChecks)
        {
            // Claim checks start at 1, and each new context takes the next number under the lock.
            mClaimCheck = sNextClaimCheck++;
            sClaimChecks.put(mClaimCheck, this);
        }
        mFREFunctions = new HashMap<String, FREFunction>();
        mFREFunctions.put("open", new OpenFunction());
        // The count is the length of the stored array, so it is 0 until an open completes and 0
        // again after close.
        mFREFunctions.put("getPageCount", (context, args) -> call(args, 0, "getting page count", () -> FREObject.newObject(mPageDimensions.length)));
        mFREFunctions.put("getPageDimensions", (context, args) -> call(args, 1, "getting page dimensions", () -> pageDimensions(PDFExtensionUtils.validateIntArg(args, 0))));
        mFREFunctions.put("getClaimCheck", (context, args) -> call(args, 0, "getting claim check", () -> FREObject.newObject(mClaimCheck)));
        mFREFunctions.put("close", (context, args) -> call(args, 0, "closing document", () -> { closeDocument(); return null; }));
    }

    ////////////////////
    // private methods
    ////////////////////
    private interface Body
    {
        FREObject run();
    }

    /**
     * Runs a function's body once its argument count is checked; an error is returned as an object.
     */
    private static FREObject call(FREObject[] args, int argCount, String action, Body body)
    {
        // For example, getPageCount given one argument fails validateArgCount and returns code
        // "InterfaceError_5" with the message "Error getting page count: Interface error 5 at
        // argument -1".
        try
        {
            PDFExtensionUtils.validateArgCount(args.length, argCount);
            return body.run();
        }
        catch(Throwable e)
        {
            return PDFExtensionUtils.throwableToFREObject(e, action);
        }
    }

    /**
     * @param pageNumber 1-based page number.
     * @return An object with the page's "width" and "height" in points.
     */
    private FREObject pageDimensions(int pageNumber)
    {
        // The checks run in this order: with no open document the result is ExtensionError 8; a
        // page outside 1 to the count, such as page 4 of 3, gives InterfaceError 7 at argument 0;
        // a null entry gives ExtensionError 9.
        if(mDocumentID == 0)
        {
            throw new PDFExtensionUtils.ExtensionError(8);
        }
        if(pageNumber < 1 || pageNumber > mPageDimensions.length)
        {
            throw new PDFExtensionUtils.InterfaceError(7, 0);
        }
        PDFExtensionUtils.PageDimensions page = mPageDimensions[pageNumber - 1];
        if(page == null)
        {
            throw new PDFExtensionUtils.ExtensionError(9);
        }
        FREObject result = new FREObject();
        result.setProperty("width", FREObject.newObject(page.mWidth));
        result.setProperty("height", FREObject.newObject(page.mHeight));
        return result;
    }

    private void closeDocument()
    {
        // Only an open document is closed, so a second close does nothing; the empty array makes
        // the page count 0.
        if(mDocumentID != 0)
        {
            mPDFFacade.requestClose(mDocumentID);
            mDocumentID = 0;
            mPageDimensions = new PDFExtensionUtils.PageDimensions[0];
        }
    }

    ////////////////////
    // private classes
    ////////////////////
    private class OpenFunction 
    implements FREFunction, PDFFacade.OpenCallback 
    {
        public FREObject call(FREContext context, FREObject[] args) 
        {
            try
            {
                PDFExtensionUtils.validateArgCount(args.length, 1);
                String path = args[0].getAsString();
                // Any document already open is closed before the new request; the function then
                // returns null at once, and the outcome arrives later as a status event.
                closeDocument();
                mPDFFacade.requestOpen(this, path);
            }
            catch(Throwable e)
            {
                return PDFExtensionUtils.throwableToFREObject(e, "opening document");
            }
            return null;
        }

        public void pdfOpenComplete(String path, long documentCookie, PDFExtensionUtils.PageDimensions[] pageDimensions)
        {
            // The cookie and page sizes are stored before the event is sent.
            mDocumentID = documentCookie;
            mPageDimensions = pageDimensions;
            dispatchStatusEventAsync(DOCUMENT_OPEN_OK, "");
        }

        public void pdfOpenError(String path, String encodedTypeAndID, String message)
        {
            // An open error's event code is the encoded type and ID, for instance
            // "ExtensionError_8", and its level carries the message.
            dispatchStatusEventAsync(encodedTypeAndID, message);
        }
    }

    ///////////////////
    // private members
    ///////////////////
    /**
     * Event code dispatched when a document opens.
     */
    private static final String DOCUMENT_OPEN_OK = "documentOpen_OK";
    /**
     * This map is shared by every document context in the process, and each access synchronizes on
     * the map itself.
     */
    private static final Map<Integer, PDFDocumentContext> sClaimChecks = new HashMap<Integer, PDFDocumentContext>();
    private static int sNextClaimCheck = 1;

    private Map<String, FREFunction> mFREFunctions;
    private PDFFacade mPDFFacade;
    private final int mClaimCheck;
    /**
     * The field is volatile, so the cookie written by the open callback is seen by any thread that
     * reads it; 0 means no document is open.
     */
    private volatile long mDocumentID = 0;
    private PDFExtensionUtils.PageDimensions[] mPageDimensions = new PDFExtensionUtils.PageDimensions[0];
}
