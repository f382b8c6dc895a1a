package com.adobe.pdf.renderer;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The PDF extension, as the runtime loads it: "renderer" and "document" contexts over one
 * SyncPDFFacade.
 */
public class PDFExtension implements FREExtension 
{
    public void initialize()
    {
        mPDFFacade = new SyncPDFFacade();
    }

    /**
     * @return A renderer or document context, or null for another type.
     */
    public FREContext createContext(String contextType)
    {
        if(PDFRendererContext.CONTEXT_TYPE.equals(contextType))
        {
            return new PDFRendererContext(mPDFFacade);
        }
        if(PDFDocumentContext.CONTEXT_TYPE.equals(contextType))
        {
            return new PDFDocumentContext(mPDFFacade);
        }
        return null;
    }

    public void dispose()
    {
        mPDFFacade.shutdown();
    }

    private PDFFacade mPDFFacade;
}
