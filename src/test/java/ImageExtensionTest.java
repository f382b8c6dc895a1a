/*
 * Tests the image extension through ExtensionHost.HostedContext, with a fresh context per test,
 * and tests AIDEEncoder directly. Helpers write small images with ImageIO into a temporary folder
 * or build one-row bitmaps from premultiplied bytes. Each test calls functions by name, reads
 * status events from mEvents or through await, and reads the output back with ImageIO to compare
 * pixels.
 */
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREByteArray;
import com.bravirex.AIDEColorSpace;
import com.bravirex.AIDEDimension;
import com.bravirex.AIDEEncoder;
import com.bravirex.AIDETransparencyType;
import com.bravirex.PaletteInfo;
import com.bravirex.PixelPartInfo;
import com.bravirex.PngEncodeOptions;
import com.bravirex.fre.AideFRE;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ImageExtensionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ExtensionHost.HostedContext images;

	@Before
	public void setUp() {
		// A new extension and context are made for each test, so no decoder, encode or queued
		// event carries over from another test.
		images = new ExtensionHost.HostedContext(new AideFRE(), "images");
	}

	/** A 6 x 4 image, red on the left; with alpha its right half is blue at alpha 128. */
	private String image(String format, boolean alpha) throws Exception {
		// 0xFFC86432 is opaque red 200, green 100, blue 50 for columns 0 to 2; columns 3 to 5 are
		// opaque blue or, with alpha, blue at alpha 0x80.
		BufferedImage image = new BufferedImage(6, 4, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 6; x++)
			for (int y = 0; y < 4; y++)
				image.setRGB(x, y, x < 3 ? 0xFFC86432 : alpha ? 0x800000FF : 0xFF0000FF);
		// The file name carries the alpha flag, so the opaque and transparent PNGs of one test get
		// separate files.
		File file = folder.newFile("image" + alpha + "." + format);
		assertTrue(ImageIO.write(image, format, file));
		return file.getPath();
	}

	/** A bitmap one row high: each pixel's premultiplied B,G,R,A bytes, repeated. */
	private static FREBitmapData bitmap(boolean transparent, int repeat, int... bytes) {
		FREBitmapData bitmap = FREBitmapData.newBitmapData(bytes.length / 4 * repeat, 1, transparent, new Byte[] { 0, 0, 0, 0 });
		bitmap.acquire();
		for (int i = 0; i < bytes.length * repeat; i++)
			bitmap.getBits().put(i, (byte) bytes[i / 4 / repeat * 4 + i % 4]);
		bitmap.release();
		return bitmap;
	}

	@Test
	public void createDecoderReadsSizeAndTransparencyOfEachFormat() throws Exception {
		for (String format : new String[] { "jpeg", "png", "gif", "bmp" }) {
			images.call("CreateDecoder", image(format, false));
			assertEquals(format, 6, images.call("GetWidth").getAsInt());
			assertEquals(format, 4, images.call("GetHeight").getAsInt());
			assertFalse(format, images.call("HasTransparency").getAsBool());
		}
		images.call("CreateDecoder", image("png", true));
		assertTrue(images.call("HasTransparency").getAsBool());
	}

	@Test
	public void createDecoderReportsMissingAndUnknownFilesAsErrorEvents() throws Exception {
		// The error event from ReadFormatType makes call throw with its message.
		Exception missing = assertThrows(Exception.class, () -> images.call("CreateDecoder", "/no/such.png"));
		assertEquals("Could not read /no/such.png", missing.getMessage());
		File text = folder.newFile("text.png");
		Files.write(text.toPath(), "not an image".getBytes());
		Exception unknown = assertThrows(Exception.class, () -> images.call("CreateDecoder", text.getPath()));
		// The text's first bytes match none of the JPEG, PNG, GIF or BMP signatures.
		assertTrue(unknown.getMessage().startsWith("Unknown image format"));
	}

	@Test
	public void decodeToBitmapPremultipliesPngAndReportsProgress() throws Exception {
		images.call("CreateDecoder", image("png", true));
		FREBitmapData bitmap = FREBitmapData.newBitmapData(6, 4, true, new Byte[] { 0, 0, 0, 0 });
		images.call("DecodeToBitmap", bitmap);
		bitmap.acquire();
		ByteBuffer bits = bitmap.getBits();
		// Pixel 0 is B,G,R,A 50,100,200,255; pixel 5, at byte 20, is blue 255 premultiplied by
		// alpha 128, giving 128,0,0,128.
		assertArrayEquals(new byte[] { 50, 100, (byte) 200, (byte) 255 }, new byte[] { bits.get(0), bits.get(1), bits.get(2), bits.get(3) });
		assertArrayEquals(new byte[] { (byte) 128, 0, 0, (byte) 128 }, new byte[] { bits.get(20), bits.get(21), bits.get(22), bits.get(23) });
		// The progress events came first, so call did not throw, and they stay queued in order
		// ahead of the finished event.
		assertArrayEquals(new String[] { "0", "progress" }, images.mEvents.take());
		assertArrayEquals(new String[] { "100", "progress" }, images.mEvents.take());
		assertArrayEquals(new String[] { "true", "finished" }, images.mEvents.take());
	}

	@Test
	public void decodeToBitmapWithoutDecoderReportsProgressThenError() throws Exception {
		// No decoder was created; the error still follows the two progress events, so only the
		// queue shows it.
		images.call("DecodeToBitmap", bitmap(false, 1, 0, 0, 0, 0));
		assertArrayEquals(new String[] { "0", "progress" }, images.mEvents.take());
		assertArrayEquals(new String[] { "100", "progress" }, images.mEvents.take());
		assertEquals("error", images.mEvents.take()[1]);
	}

	@Test
	public void encodeToJpegLaysAlphaOverBackColorAtTheChosenQuality() throws Exception {
		// The bitmap is eight transparent black pixels, then eight opaque red ones.
		FREBitmapData bitmap = bitmap(true, 8, 0, 0, 0, 0, 0, 0, 255, 255);
		File[] files = new File[3];
		int[] qualities = { 0, 4, 99 };
		for (int i = 0; i < 3; i++) {
			files[i] = new File(folder.getRoot(), "q" + qualities[i] + ".jpg");
			images.call("EncodeToJpeg", files[i].getPath(), bitmap, qualities[i], false, 0x336699);
			// The finished event's code is the output path.
			assertEquals(files[i].getPath(), images.await()[0]);
			images.call("ReleaseBuffer");
		}
		BufferedImage jpeg = ImageIO.read(files[1]);
		// The transparent pixel at 0 shows the background colour, and the pixel at 12 stays red,
		// each channel within 24 to allow for JPEG loss.
		assertColor(0x336699, jpeg.getRGB(0, 0));
		assertColor(0xFF0000, jpeg.getRGB(12, 0));
		// Quality 0 gives a smaller file than quality 4; quality 99 is only checked to yield a
		// file.
		assertTrue(files[0].length() < files[1].length());
		assertTrue(files[2].exists());
		// A larger encode made while a small one is still writing keeps its own clone.
		FREBitmapData large = FREBitmapData.newBitmapData(400, 400, false, new Byte[] { 0, 0, 0, (byte) 255 });
		for (int i = 0; i < 10; i++) {
			// Both encodes start before either is awaited; the first await takes the small
			// encode's event, and the second must carry the large encode's path.
			images.call("EncodeToJpeg", files[0].getPath(), bitmap, 0, false, 0);
			images.call("EncodeToJpeg", files[1].getPath(), large, 0, false, 0);
			images.await();
			assertEquals(files[1].getPath(), images.await()[0]);
		}
		bitmap.acquire();
		// Byte 3, the first pixel's alpha, is still 0 in the caller's bitmap after the JPEG
		// encodes.
		assertEquals("the clone, not the bitmap, is converted", 0, bitmap.getBits().get(3));
	}

	/**
	 * Compares the blue, green and red bytes, lowest first, within 24 of each other; alpha is
	 * ignored.
	 */
	private static void assertColor(int expected, int argb) {
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(expected >> shift & 0xFF, argb >> shift & 0xFF, 24);
	}

	@Test
	public void encodeToPngKeepsAlphaOnlyWhenTheBitmapHasIt() throws Exception {
		for (boolean transparent : new boolean[] { true, false }) {
			String path = new File(folder.getRoot(), transparent + ".png").getPath();
			// Premultiplied B,G,R,A 10,20,40,51 come out as R,G,B 200,100,50, so the file holds
			// 0x33C86432 with alpha and 0xFFC86432 without.
			FREBitmapData bitmap = bitmap(transparent, 1, 10, 20, 40, 51);
			images.call("EncodeToPng", path, bitmap, true);
			bitmap.acquire();
			// Zeroing the pixel before await still leaves the original colour in the file, so the
			// encode works from its own copy of the pixels.
			bitmap.getBits().putInt(0, 0);
			bitmap.release();
			images.await();
			BufferedImage png = ImageIO.read(new File(path));
			assertEquals(transparent, png.getColorModel().hasAlpha());
			assertEquals(transparent ? 0x33C86432 : 0xFFC86432, png.getRGB(0, 0));
		}
	}

	@Test
	public void encodeToMemoryGivesTheBytesAndFileOutputDoesNot() throws Exception {
		// An empty path encodes into memory; as B,G,R,A the pixels are red (0,0,255,255) and blue
		// (255,0,0,255), and the finished event's code is that empty path.
		images.call("EncodeToPng", "", bitmap(false, 1, 0, 0, 255, 255, 255, 0, 0, 255), true);
		assertEquals("", images.await()[0]);
		int size = images.call("GetImageSize").getAsInt();
		FREByteArray bytes = FREByteArray.newByteArray(size);
		images.call("GetByteArray", bytes);
		byte[] data = new byte[size];
		bytes.acquire();
		bytes.getBytes().get(data);
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(data));
		assertEquals(0xFFFF0000, png.getRGB(0, 0));
		assertEquals(0xFF0000FF, png.getRGB(1, 0));

		images.call("EncodeToJpeg", folder.newFile("out.jpg").getPath(), bitmap(false, 1, 0, 0, 0, 0), 2, true, 0);
		images.await();
		// After a file encode, GetImageSize gives -1 and GetByteArray fails with an error event.
		assertEquals(-1, images.call("GetImageSize").getAsInt());
		Exception error = assertThrows(Exception.class, () -> images.call("GetByteArray", FREByteArray.newByteArray(1)));
		assertEquals("Image is written to File", error.getMessage());
	}

	/**
	 * Builds a 2 x 1 RGB encoder at 8 bits per component, with each given part set at its index.
	 */
	private static AIDEEncoder pngEncoder(File file, PixelPartInfo... parts) {
		AIDEEncoder encoder = new AIDEEncoder(file.getPath(), new PngEncodeOptions());
		encoder.SetColorSpace(AIDEColorSpace.eAIDERGB);
		encoder.SetCommonColorBitDepth(8);
		encoder.SetImageSize(new AIDEDimension(2, 1));
		for (int i = 0; i < parts.length; i++)
			encoder.SetPixelPartInfo(i, parts[i]);
		return encoder;
	}

	/**
	 * The buffers are direct because WritePixelPartBuffers refuses other buffers, as the last test
	 * shows.
	 */
	private static ByteBuffer direct(int... bytes) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
		for (int b : bytes)
			buffer.put((byte) b);
		return buffer;
	}

	@Test
	public void encoderWritesPalettedPng() throws Throwable {
		File file = new File(folder.getRoot(), "paletted.png");
		// The layout is one 8-bit palette index per pixel, with 2 bytes per row.
		AIDEEncoder encoder = pngEncoder(file, new PixelPartInfo(1, new int[] { 0 }, 2, 8, 0));
		// The colours' alpha bytes are 0, but the opaque transparency type makes index 0 read back
		// as opaque red, while index 1, set as fully transparent, reads back with alpha 0.
		encoder.SetPaletteInfo(new PaletteInfo(new int[] { 0x00FF0000, 0x0000FF00 }));
		encoder.SetPaletteTransparencyType(AIDETransparencyType.eAIDEOpaque);
		encoder.SetPaletteFullyTransparentIndex(1);
		encoder.WritePixelPartBuffers(new ByteBuffer[] { direct(0, 1) });
		encoder.flush();
		BufferedImage png = ImageIO.read(file);
		assertTrue(png.getColorModel() instanceof IndexColorModel);
		assertEquals(0xFFFF0000, png.getRGB(0, 0));
		assertEquals(0, png.getRGB(1, 0) >>> 24);
	}

	@Test
	public void encoderWritesSeparatePixelPartsAndRefusesNonDirectBuffers() throws Throwable {
		File file = new File(folder.getRoot(), "parts.png");
		PixelPartInfo[] parts = new PixelPartInfo[3];
		// Three one-component parts are set up: red, green and blue in turn.
		for (int c = 0; c < 3; c++)
			parts[c] = new PixelPartInfo(1, new int[] { c }, 2, 8, 0);
		AIDEEncoder encoder = pngEncoder(file, parts);
		// The per-part bytes give pixel 0 as R,G,B 255,0,0 and pixel 1 as 10,20,30, which reads
		// back as 0xFF0A141E.
		ByteBuffer[] buffers = { direct(255, 10), direct(0, 20), direct(0, 30) };
		encoder.WritePixelPartBuffers(buffers);
		encoder.flush();
		assertEquals(0xFFFF0000, ImageIO.read(file).getRGB(0, 0));
		assertEquals(0xFF0A141E, ImageIO.read(file).getRGB(1, 0));

		// A heap buffer in one slot makes the whole write throw "Buffer not Direct".
		buffers[1] = ByteBuffer.allocate(2);
		Throwable error = assertThrows(Throwable.class, () -> encoder.WritePixelPartBuffers(buffers));
		assertEquals("Buffer not Direct", error.getMessage());
	}
}
