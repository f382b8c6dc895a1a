// Plays the runtime's part for both extensions, and no more: it creates them and their contexts
// by type, calls their functions by name with FREObjects, prints every status event, and writes
// what comes back into the output folder. Run by the README's start command under Robolectric.

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.adobe.pdf.renderer.PDFExtension;
import com.bravirex.fre.AideFRE;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ExtensionHost
{
    /**
     * One context as the runtime holds it: its functions by name and its status events.
     */
    public static class HostedContext
    {
        /**
         * This is the context the extension returned for the requested type; its function map is
         * consulted on each call.
         */
        public final FREContext mContext;
        /**
         * Each event is held as {code, level} in arrival order; call inspects the head of the
         * queue and await takes from it, waiting for events the handler adds.
         */
        public final BlockingQueue<String[]> mEvents = new LinkedBlockingQueue<>();

        public HostedContext(FREExtension extension, String type)
        {
            mContext = extension.createContext(type);
            // Every event is printed and then queued, so an event nobody awaits stays queued and
            // is seen by the next call or await.
            mContext.setEventHandler((code, level) -> {
                System.out.println("  event " + type + ": " + code + " / " + level);
                mEvents.add(new String[] { code, level });
            });
        }

        /**
         * Calls a function by name. An error event that it dispatches at once, or an error object
         * that it returns, is thrown.
         */
        public FREObject call(String name, Object... args) throws Exception
        {
            FREObject[] objects = new FREObject[args.length];
            for(int i = 0; i < args.length; i++)
            {
                Object arg = args[i];
                // Integer is tested before Double, so 3 becomes an int and 3.0 a double; anything
                // that is not an FREObject, Integer, Double or Boolean is cast to String, so any
                // other type throws ClassCastException.
                objects[i] = arg instanceof FREObject ? (FREObject)arg
                        : arg instanceof Integer ? FREObject.newObject((Integer)arg)
                        : arg instanceof Double ? FREObject.newObject((Double)arg)
                        : arg instanceof Boolean ? FREObject.newObject((Boolean)arg)
                        : FREObject.newObject((String)arg);
            }
            // A name missing from the map makes get return null, so the call throws
            // NullPointerException.
            FREObject result = mContext.getFunctions().get(name).call(mContext, objects);
            // Only the head of the queue is checked and removed here; an error queued behind
            // progress events, as DecodeToBitmap dispatches them, stays queued for await.
            String[] event = mEvents.peek();
            if(event != null && event[1].equals("error"))
            {
                throw new Exception(mEvents.poll()[0]);
            }
            // A result with a "code" property is read as the error object that
            // PDFExtensionUtils.throwableToFREObject builds, giving for instance
            // "InterfaceError_5: Error getting page count: ...".
            if(result != null && result.getProperty("code") != null)
            {
                throw new Exception(result.getProperty("code").getAsString() + ": " + result.getProperty("message").getAsString());
            }
            return result;
        }

        /**
         * Waits for the next event that is not progress; an error event is thrown.
         */
        public String[] await() throws Exception
        {
            String[] event;
            do
            {
                // Each event gets its own 60-second wait, so a stream of progress events can keep
                // this loop going for longer.
                event = mEvents.poll(60, TimeUnit.SECONDS);
                if(event == null)
                {
                    throw new Exception("No event");
                }
            } while(event[1].equals("progress"));
            // An event passes when its level is "finished" or its code ends in "_OK", like the
            // document's "documentOpen_OK" with an empty level; a PDF open error with code
            // "ExtensionError_8" and its message as level is thrown as "ExtensionError_8:
            // <message>".
            if(event[1].equals("error") || (!event[1].equals("finished") && !event[0].endsWith("_OK")))
            {
                throw new Exception(event[0] + ": " + event[1]);
            }
            return event;
        }
    }

    @Test
    public void run() throws Exception
    {
        // The "out" system property names the folder; without it, the default is "out" under the
        // working directory.
        File out = new File(System.getProperty("out", "out")).getAbsoluteFile();
        out.mkdirs();
        AideFRE imageExtension = new AideFRE();
        imageExtension.initialize();
        HostedContext images = new HostedContext(imageExtension, "images");
        // Each section's failure is counted and printed instead of thrown, so the PDF section
        // still runs after a failed image section, and the assertion covers both.
        int failures = 0;
        try
        {
            if(System.getProperty("image") != null)
            {
                image(images, System.getProperty("image"), out);
            }
        }
        catch(Exception e)
        {
            System.out.println("image failed: " + e.getMessage());
            failures++;
        }
        // The PDF extension is initialized even when no PDF is given, because its dispose shuts
        // down the facade that initialize creates.
        PDFExtension pdfExtension = new PDFExtension();
        pdfExtension.initialize();
        try
        {
            if(System.getProperty("pdf") != null)
            {
                // The image context is passed in so that rendered pages are encoded by the image
                // extension.
                pdf(pdfExtension, images, System.getProperty("pdf"), out);
            }
        }
        catch(Exception e)
        {
            System.out.println("pdf failed: " + e.getMessage());
            failures++;
        }
        // The context is disposed before its extension; its dispose releases the encoder's buffer.
        images.mContext.dispose();
        imageExtension.dispose();
        pdfExtension.dispose();
        assertEquals("failed calls", 0, failures);
    }

    private static void image(HostedContext images, String path, File out) throws Exception
    {
        // CreateDecoder must come first, since the size and transparency below are read from the
        // decoder it opens.
        images.call("CreateDecoder", path);
        int width = images.call("GetWidth").getAsInt();
        int height = images.call("GetHeight").getAsInt();
        boolean transparent = images.call("HasTransparency").getAsBool();
        System.out.println(path + ": " + width + " x " + height + (transparent ? ", transparent" : ", opaque"));
        // The bitmap matches the image's size and transparency and starts filled with zero bytes.
        FREBitmapData bitmap = FREBitmapData.newBitmapData(width, height, transparent, new Byte[] { 0, 0, 0, 0 });
        images.call("DecodeToBitmap", bitmap);
        // This waits for the decode's finished event, skipping its progress events, before the
        // pixels are encoded.
        images.await();
        // The arguments are quality 3 and a white background, 0xFFFFFF, which transparent pixels
        // are laid over, as the JPEG test checks.
        encode(images, "EncodeToJpeg", new File(out, "image.jpg").getPath(), bitmap, 3, false, 0xFFFFFF);
        encode(images, "EncodeToPng", new File(out, "image.png").getPath(), bitmap, false);
        // An empty path encodes into memory instead of a file; the bytes are fetched below.
        encode(images, "EncodeToPng", "", bitmap, false);
        // The byte array is sized from GetImageSize so that GetByteArray has room for the whole
        // encoding.
        int size = images.call("GetImageSize").getAsInt();
        FREByteArray bytes = FREByteArray.newByteArray(size);
        images.call("GetByteArray", bytes);
        // The buffer from getBytes is read only between acquire and release, and the bytes are
        // copied out before release.
        bytes.acquire();
        byte[] data = new byte[size];
        bytes.getBytes().get(data);
        bytes.release();
        Files.write(new File(out, "memory.png").toPath(), data);
        System.out.println("in memory: " + size + " bytes, written to memory.png");
    }

    /**
     * Runs one encode to completion: the call, then a wait for its finished event, then
     * ReleaseBuffer, so successive encodes here never overlap.
     */
    private static void encode(HostedContext images, String name, Object... args) throws Exception
    {
        images.call(name, args);
        images.await();
        images.call("ReleaseBuffer");
    }

    private static void pdf(PDFExtension extension, HostedContext images, String path, File out) throws Exception
    {
        // Both contexts come from the same extension and so share its facade; the renderer finds
        // this document through its claim check.
        HostedContext document = new HostedContext(extension, "document");
        HostedContext renderer = new HostedContext(extension, "renderer");
        document.call("open", path);
        // open only starts the work; await waits for "documentOpen_OK" before the page count is
        // read.
        document.await();
        int pageCount = document.call("getPageCount").getAsInt();
        int claimCheck = document.call("getClaimCheck").getAsInt();
        System.out.println(path + ": " + pageCount + " pages");
        // Pages are 1-based, and at most the first ten are rendered.
        for(int page = 1; page <= Math.min(pageCount, 10); page++)
        {
            FREObject size = document.call("getPageDimensions", page);
            double width = size.getProperty("width").getAsDouble();
            double height = size.getProperty("height").getAsDouble();
            System.out.println("page " + page + ": " + width + " x " + height + " points");
            FREObject rect = new FREObject();
            rect.setProperty("x", FREObject.newObject(0));
            rect.setProperty("y", FREObject.newObject(0));
            rect.setProperty("width", FREObject.newObject(width));
            rect.setProperty("height", FREObject.newObject(height));
            // The page size in points is rounded up to whole pixels, so 595.3 x 841.9 gives a 596
            // x 842 bitmap, and the rectangle covers the whole page.
            renderer.call("renderPage", claimCheck, page, (int)Math.ceil(width), (int)Math.ceil(height), rect);
            renderer.await();
            // The render result is read only after await has seen the render's completion event.
            FREBitmapData bitmap = (FREBitmapData)renderer.call("getRenderResult");
            encode(images, "EncodeToPng", new File(out, "page" + page + ".png").getPath(), bitmap, false);
        }
        // The document is closed, then the renderer context is disposed before the document
        // context, whose dispose withdraws the claim check.
        document.call("close");
        renderer.mContext.dispose();
        document.mContext.dispose();
    }
}
