/*
 * Tests a PDF extension for the AIR runtime under Robolectric, using a two-page PDF that PDFBox
 * writes into a temporary folder before each test. A "document" context opens the file and hands
 * out an integer claim check, and a "renderer" context uses that claim check to find the open
 * document and draw part of a page into a bitmap. Results and failures come back in two ways: as
 * events such as "documentOpen_OK" or "ExtensionError_3", or as error objects whose code reads
 * "Type_number". The order matters: the extension is initialized, the contexts are made, and the
 * open event is awaited before the claim check is read.
 */
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREObject;
import com.adobe.pdf.renderer.PDFDocumentContext;
import com.adobe.pdf.renderer.PDFExtension;
import com.adobe.pdf.renderer.PDFExtensionUtils;
import com.bravirex.fre.AideFRE;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PDFExtensionTest
{
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private PDFExtension mExtension;
    private ExtensionHost.HostedContext mDocument;
    private ExtensionHost.HostedContext mRenderer;
    /**
     * Set once the open succeeds. PDFDocumentContext.redeemClaimCheck maps it back to the same
     * document context object until that context is disposed.
     */
    private int mClaimCheck;

    /**
     * Opens a PDF of two pages: 200 x 100 points with its left half red, then 300 x 400 points.
     */
    @Before
    public void setUp() throws Exception
    {
        File file = mFolder.newFile("doc.pdf");
        try(PDDocument pdf = new PDDocument())
        {
            // PDF user space starts at the bottom-left corner, so the rectangle 0..100 by 0..100
            // covers the whole height of the left half of this 200-wide page.
            PDPage page = new PDPage(new PDRectangle(200, 100));
            pdf.addPage(page);
            pdf.addPage(new PDPage(new PDRectangle(300, 400)));
            // The content stream is opened on the first page only, so the second page stays blank.
            try(PDPageContentStream content = new PDPageContentStream(pdf, page))
            {
                content.setNonStrokingColor(Color.RED);
                content.addRect(0, 0, 100, 100);
                content.fill();
            }
            pdf.save(file);
        }
        mExtension = new PDFExtension();
        mExtension.initialize();
        mDocument = new ExtensionHost.HostedContext(mExtension, "document");
        mRenderer = new ExtensionHost.HostedContext(mExtension, "renderer");
        // The open is asynchronous. Its outcome arrives as an event, so await() must return
        // "documentOpen_OK" before the claim check refers to a loaded document.
        mDocument.call("open", file.getPath());
        assertEquals("documentOpen_OK", mDocument.await()[0]);
        mClaimCheck = mDocument.call("getClaimCheck").getAsInt();
    }

    /**
     * Builds the plain object that renderPage takes as its area. The area is in page points, and
     * every field is stored as a number.
     */
    private static FREObject rect(double x, double y, double width, double height)
    {
        FREObject rect = new FREObject();
        rect.setProperty("x", FREObject.newObject(x));
        rect.setProperty("y", FREObject.newObject(y));
        rect.setProperty("width", FREObject.newObject(width));
        rect.setProperty("height", FREObject.newObject(height));
        return rect;
    }

    private static String code(FREObject error)
    {
        return error.getProperty("code").getAsString();
    }

    /**
     * Calls the function directly with raw FREObjects, so the test can pass the wrong count or
     * types of arguments and inspect the returned error object. mRenderer.call, by contrast,
     * throws when the function reports an error.
     */
    private FREObject renderPage(FREObject... args)
    {
        return mRenderer.mContext.getFunctions().get("renderPage").call(mRenderer.mContext, args);
    }

    @Test
    public void openGivesPageCountAndSizes() throws Exception
    {
        assertEquals(2, mDocument.call("getPageCount").getAsInt());
        // Pages are numbered from 1, so 2 is the 300 x 400 page.
        FREObject second = mDocument.call("getPageDimensions", 2);
        assertEquals(300, second.getProperty("width").getAsDouble(), 0);
        assertEquals(400, second.getProperty("height").getAsDouble(), 0);
        assertEquals(100, mDocument.call("getPageDimensions", 1).getProperty("height").getAsDouble(), 0);
    }

    @Test
    public void openReportsMissingFileAndNonPdf() throws Exception
    {
        File text = mFolder.newFile("text.pdf");
        Files.write(text.toPath(), "not a pdf".getBytes());
        // A path that does not exist and a file that is not a PDF each fail with a different code.
        // The failure comes in as an event on the queue, not as a return value.
        mDocument.call("open", "/no/such.pdf");
        assertEquals("ExtensionError_2", mDocument.mEvents.take()[0]);
        mDocument.call("open", text.getPath());
        assertEquals("ExtensionError_3", mDocument.mEvents.take()[0]);
    }

    @Test
    public void renderPageGivesThePageRegion() throws Exception
    {
        // The area x 90..110 straddles the red edge at x = 100. Because 20 points map to 20
        // pixels, one pixel equals one point.
        mRenderer.call("renderPage", mClaimCheck, 1, 20, 10, rect(90, 0, 20, 10));
        assertEquals("rendererRenderPage_OK", mRenderer.await()[0]);
        FREBitmapData bitmap = (FREBitmapData)mRenderer.call("getRenderResult");
        assertEquals(20, bitmap.getWidth());
        // The stub bitmap throws from getBits unless it is acquired first.
        bitmap.acquire();
        // The row stride is 4 * 20 = 80 bytes, so offset 84 is pixel (1, 1), which is page x 91
        // and lies in the red half. getInt reads big-endian, so the bytes B, G, R, A = 00 00 FF FF
        // give 0x0000FFFF.
        assertEquals(0x0000FFFF, bitmap.getBits().getInt(4 * 20 + 4));
        // Offset 80 + 64 is pixel (16, 1), which is page x 106 and lies past the red half, so the
        // pixel is opaque white.
        assertEquals(0xFFFFFFFF, bitmap.getBits().getInt(4 * 20 + 64));
    }

    @Test
    public void renderPageRefusesBadArgumentsAndStillRendersAfterwards() throws Exception
    {
        FREObject one = FREObject.newObject(1);
        FREObject area = rect(0, 0, 10, 10);
        // Only two of the five arguments are passed.
        assertEquals("InterfaceError_5", code(renderPage(one, one)));
        // Claim check 0 gives an interface error, whereas the unknown value -5 below gives
        // ExtensionError_8.
        assertEquals("InterfaceError_7", code(renderPage(FREObject.newObject(0), one, one, one, area)));
        assertEquals("InterfaceError_6", code(renderPage(FREObject.newObject(mClaimCheck), FREObject.newObject("1"), one, one, area)));
        // The area object has none of x, y, width or height.
        assertEquals("InterfaceError_6", code(renderPage(FREObject.newObject(mClaimCheck), one, one, one, new FREObject())));
        assertEquals("ExtensionError_8", code(renderPage(FREObject.newObject(-5), one, one, one, area)));
        // Page 9 of a two-page document passes the synchronous checks, so the call returns null
        // and the failure arrives later as an event.
        assertNull(renderPage(FREObject.newObject(mClaimCheck), FREObject.newObject(9), one, one, area));
        assertEquals("ExtensionError_6", mRenderer.mEvents.take()[0]);
        // After a failed render, there is no result to fetch.
        assertEquals("ExtensionError_8", code(mRenderer.mContext.getFunctions().get("getRenderResult").call(mRenderer.mContext, new FREObject[0])));

        // A valid call after all these errors still renders, which shows the context remains
        // usable.
        mRenderer.call("renderPage", mClaimCheck, 2, 3, 4, area);
        assertEquals("rendererRenderPage_OK", mRenderer.await()[0]);
        assertEquals(4, ((FREBitmapData)mRenderer.call("getRenderResult")).getHeight());
    }

    @Test
    public void closeMakesTheClaimCheckInvalid() throws Exception
    {
        mDocument.call("close");
        // After close, the claim check still redeems to the context, but its document ID is 0.
        assertEquals(0, PDFDocumentContext.redeemClaimCheck(mClaimCheck).getDocumentID());
        Exception error = assertThrows(Exception.class, () -> mRenderer.call("renderPage", mClaimCheck, 1, 10, 10, rect(0, 0, 10, 10)));
        assertTrue(error.getMessage().startsWith("ExtensionError_8"));
    }

    @Test
    public void extensionsMakeContextsByTypeAndDisposeThem() throws Exception
    {
        // An unknown context type yields no context.
        assertNull(mExtension.createContext("other"));
        ExtensionHost.HostedContext other = new ExtensionHost.HostedContext(mExtension, "document");
        int otherClaimCheck = other.call("getClaimCheck").getAsInt();
        assertNotEquals(mClaimCheck, otherClaimCheck);
        // Each document context gets its own claim check, and redeeming it returns that same
        // context object.
        assertSame(other.mContext, PDFDocumentContext.redeemClaimCheck(otherClaimCheck));
        other.mContext.dispose();
        // Disposing a context withdraws its claim check.
        assertNull(PDFDocumentContext.redeemClaimCheck(otherClaimCheck));
        mDocument.mContext.dispose();
        assertNull(PDFDocumentContext.redeemClaimCheck(mClaimCheck));
        mExtension.dispose();

        AideFRE images = new AideFRE();
        images.initialize();
        assertNotNull(images.createContext("images").getFunctions().get("CreateDecoder"));
        images.dispose();
    }

    @Test
    public void errorsAreEncodedByTypeAndCode()
    {
        // The second constructor argument does not appear in the encoded string.
        assertEquals("InterfaceError_7", PDFExtensionUtils.getEncodedTypeAndErrorCode(new PDFExtensionUtils.InterfaceError(7, 2)));
        assertEquals("ExtensionError_3", PDFExtensionUtils.getEncodedTypeAndErrorCode(new PDFExtensionUtils.ExtensionError(3)));
        // A throwable that is not one of the extension's error types is encoded as
        // ExtensionError_6.
        assertEquals("ExtensionError_6", PDFExtensionUtils.getEncodedTypeAndErrorCode(new IllegalStateException()));
        FREObject error = PDFExtensionUtils.throwableToFREObject(new PDFExtensionUtils.ExtensionError(8), "rendering page");
        // The message is "Error " followed by the given action, a colon, and the error's own text.
        assertEquals("Error rendering page: Extension error 8", error.getProperty("message").getAsString());
    }
}
