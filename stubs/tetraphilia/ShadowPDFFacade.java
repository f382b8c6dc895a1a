// Stand-in for the native library tetraphilia: a Robolectric shadow of PDFFacade's natives over
// Apache PDFBox. Documents are kept by cookie, counting from 1; pages are measured in points and
// rendered as bytes B, G, R, A.
package tetraphilia;

import com.adobe.pdf.renderer.PDFExtensionUtils;
import com.adobe.pdf.renderer.PDFFacade;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PDFFacade.class, isInAndroidSdk = false)
public class ShadowPDFFacade
{
    // PDFFacade's status codes
    private static final int DOCUMENT_STATUS_INVALID_PATH_NAME = 2;
    private static final int DOCUMENT_STATUS_INVALID_PDF_DATA = 3;
    private static final int STATUS_INTERNAL_ERROR = 6;

    private static final Map<Long, PDDocument> sDocuments = new ConcurrentHashMap<>();
    private static final AtomicLong sNextCookie = new AtomicLong(1);

    @Implementation
    protected static long openDocumentJNI(String path)
    {
        File file = new File(path);
        if(!file.isFile())
        {
            throw new PDFExtensionUtils.ExtensionError(DOCUMENT_STATUS_INVALID_PATH_NAME);
        }
        try
        {
            long cookie = sNextCookie.getAndIncrement();
            sDocuments.put(cookie, Loader.loadPDF(file));
            return cookie;
        }
        catch(IOException e)
        {
            throw new PDFExtensionUtils.ExtensionError(DOCUMENT_STATUS_INVALID_PDF_DATA);
        }
    }

    @Implementation
    protected static void closeDocumentJNI(long documentCookie) throws IOException
    {
        PDDocument document = sDocuments.remove(documentCookie);
        if(document != null)
        {
            document.close();
        }
    }

    @Implementation
    protected static int getPageCountJNI(long documentCookie)
    {
        return document(documentCookie).getNumberOfPages();
    }

    @Implementation
    protected static float[] getPageDimensionsJNI(long documentCookie, int pageNumber)
    {
        PDRectangle box = document(documentCookie).getPage(pageNumber - 1).getCropBox();
        return new float[] { box.getWidth(), box.getHeight() };
    }

    @Implementation
    protected static byte[] renderPageJNI(long documentCookie, int pageNumber, int destinationWidth, int destinationHeight,
                                          float sourceLeft, float sourceTop, float sourceWidth, float sourceHeight) throws IOException
    {
        BufferedImage image = new BufferedImage(destinationWidth, destinationHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, destinationWidth, destinationHeight);
        graphics.scale(destinationWidth / sourceWidth, destinationHeight / sourceHeight);
        graphics.translate(-sourceLeft, -sourceTop);
        new PDFRenderer(document(documentCookie)).renderPageToGraphics(pageNumber - 1, graphics);
        graphics.dispose();
        byte[] pixels = new byte[destinationWidth * destinationHeight * 4];
        for(int itr = 0; itr < pixels.length; itr += 4)
        {
            int argb = image.getRGB(itr / 4 % destinationWidth, itr / 4 / destinationWidth);
            pixels[itr] = (byte)argb;
            pixels[itr + 1] = (byte)(argb >> 8);
            pixels[itr + 2] = (byte)(argb >> 16);
            pixels[itr + 3] = (byte)(argb >> 24);
        }
        return pixels;
    }

    private static PDDocument document(long documentCookie)
    {
        PDDocument document = sDocuments.get(documentCookie);
        if(document == null)
        {
            throw new PDFExtensionUtils.ExtensionError(STATUS_INTERNAL_ERROR);
        }
        return document;
    }
}
