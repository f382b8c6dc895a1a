// Stand-in for the native library aide: a Robolectric shadow of the natives of Aide that the
// project calls. javax.imageio decodes JPEG, PNG, GIF and BMP and encodes JPEG and PNG; pixels
// are read from and written to raw addresses. Each native object lives here under the id that a
// holder's long field carries.
package aide;

import static aide.ShadowAideFRE.Byte;
import static aide.ShadowAideFRE.MEMORY;

import com.bravirex.AIDEBitDepthTransform;
import com.bravirex.AIDEColorSpace;
import com.bravirex.AIDEColorSpaceTransform;
import com.bravirex.AIDEDimension;
import com.bravirex.AIDEJpegQuality;
import com.bravirex.AIDENativeException;
import com.bravirex.AIDEPackingType;
import com.bravirex.AIDETransparencyTransform;
import com.bravirex.AIDETransparencyType;
import com.bravirex.Aide;
import com.bravirex.NativeObjectsHolder;
import com.bravirex.PaletteInfo;
import com.bravirex.PixelPartInfo;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Aide.class, isInAndroidSdk = false)
public class ShadowAide {
	/** ImageIO's JPEG quality for each AIDEJpegQuality, by ordinal. */
	private static final float[] QUALITY = { 0.1f, 0.3f, 0.5f, 0.75f, 0.95f, 0.75f };

	/** Options, a decoder or an encoder. */
	private static class State {
		boolean bgr;
		boolean alpha;
		AIDEJpegQuality quality = AIDEJpegQuality.eAIDEDefaultQuality;
		int formatType;
		String path;
		BufferedImage image;
		AIDEDimension size;
		Map<Integer, PixelPartInfo> parts = new HashMap<>();
		PaletteInfo palette;
		boolean paletteAlpha;
		int transparentIndex = -1;
		byte[] output;
	}

	private static final Map<Long, State> objects = new ConcurrentHashMap<>();
	private static final AtomicLong nextId = new AtomicLong(1);

	private static long Create(State state) {
		long id = nextId.getAndIncrement();
		objects.put(id, state);
		return id;
	}

	private static State Codec(NativeObjectsHolder holder) {
		return objects.get(holder.codec);
	}

	@Implementation
	protected static boolean DecodeOptionsCreate(NativeObjectsHolder holder) {
		holder.decodeOptions = Create(new State());
		return true;
	}

	/** Only 8-bit components are decoded. */
	@Implementation
	protected static void SetBitDepth(NativeObjectsHolder holder, AIDEBitDepthTransform eT) {
	}

	/** Only interleaved pixels are decoded. */
	@Implementation
	protected static void DecodeOptionsSetPackingType(NativeObjectsHolder holder, AIDEPackingType pT) {
	}

	@Implementation
	protected static void SetTransparency(NativeObjectsHolder holder, AIDETransparencyTransform eT, int i) {
		objects.get(holder.decodeOptions).alpha = true;
	}

	@Implementation
	protected static void DecodeOptionsSetColorSpace(NativeObjectsHolder holder, AIDEColorSpaceTransform eT) {
		objects.get(holder.decodeOptions).bgr = true;
	}

	/** Palettes are always expanded to their colours. */
	@Implementation
	protected static void SetPalette(NativeObjectsHolder holder, boolean b) {
	}

	@Implementation
	protected static boolean DecoderCreate(NativeObjectsHolder holder, String inputImagePath, long decodeOptions, int formatType) {
		State options = objects.get(decodeOptions);
		State decoder = new State();
		try {
			decoder.image = ImageIO.read(new File(inputImagePath));
		} catch (IOException e) {
			return false;
		}
		if (decoder.image == null)
			return false;
		decoder.bgr = options.bgr;
		decoder.alpha = options.alpha || decoder.image.getColorModel().hasAlpha();
		holder.codec = Create(decoder);
		return true;
	}

	@Implementation
	protected static AIDEDimension GetImageSize(NativeObjectsHolder holder) {
		BufferedImage image = Codec(holder).image;
		return new AIDEDimension(image.getWidth(), image.getHeight());
	}

	@Implementation
	protected static AIDETransparencyType GetTransparencyType(NativeObjectsHolder holder) {
		return Codec(holder).alpha ? AIDETransparencyType.eAIDEAlpha : AIDETransparencyType.eAIDEOpaque;
	}

	@Implementation
	protected static void FillInterleavedPixelPartBuffers(NativeObjectsHolder holder, long buffer) {
		State decoder = Codec(holder);
		BufferedImage image = decoder.image;
		int[] shifts = decoder.bgr ? new int[] { 0, 8, 16, 24 } : new int[] { 16, 8, 0, 24 };
		long at = buffer;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				for (int c = 0; c < (decoder.alpha ? 4 : 3); c++)
					MEMORY.putByte(at++, (byte) (argb >> shifts[c]));
			}
		}
	}

	@Implementation
	protected static boolean JpegEncodeOptionsCreate(NativeObjectsHolder holder) {
		holder.jpegEncodeOptions = Create(new State());
		return true;
	}

	/** Only interleaved pixels are encoded from one buffer. */
	@Implementation
	protected static void JpegEncodeOptionsSetPackingType(NativeObjectsHolder holder, AIDEPackingType pT) {
	}

	@Implementation
	protected static void SetQualityLevel(NativeObjectsHolder holder, AIDEJpegQuality quality) {
		objects.get(holder.jpegEncodeOptions).quality = quality;
	}

	@Implementation
	protected static boolean PngEncodeOptionsCreate(NativeObjectsHolder holder) {
		holder.pngEncodeOptions = Create(new State());
		return true;
	}

	@Implementation
	protected static boolean EncoderCreate(NativeObjectsHolder holder, String outputImagePath, long eOptions, int formatType) {
		State encoder = new State();
		encoder.quality = objects.get(eOptions).quality;
		encoder.formatType = formatType;
		encoder.path = outputImagePath;
		holder.codec = Create(encoder);
		return true;
	}

	@Implementation
	protected static boolean EncoderCreate2(NativeObjectsHolder holder, long eOptions, int formatType) {
		return EncoderCreate(holder, null, eOptions, formatType);
	}

	@Implementation
	protected static int EncoderGetFormatType(NativeObjectsHolder holder) {
		return Codec(holder).formatType == 1 ? ShadowAideFRE.JPEG : 'P' << 24 | 'N' << 16 | 'G' << 8;
	}

	/** Pixels are encoded as RGB. */
	@Implementation
	protected static void EncoderSetColorSpace(NativeObjectsHolder holder, AIDEColorSpace eT) {
	}

	/** Components are encoded with 8 bits. */
	@Implementation
	protected static void SetCommonColorBitDepth(NativeObjectsHolder holder, int iCCBD) {
	}

	@Implementation
	protected static void SetImageSize(NativeObjectsHolder holder, AIDEDimension imageSize) {
		Codec(holder).size = imageSize;
	}

	@Implementation
	protected static void SetPixelPartInfo(NativeObjectsHolder holder, int ppIndex, PixelPartInfo ppInfo) {
		Codec(holder).parts.put(ppIndex, ppInfo);
	}

	@Implementation
	protected static void SetTransparencyType(NativeObjectsHolder holder, AIDETransparencyType type) {
		Codec(holder).alpha = type == AIDETransparencyType.eAIDEAlpha;
	}

	@Implementation
	protected static void SetPaletteInfo(NativeObjectsHolder holder, PaletteInfo paletteInfo) {
		Codec(holder).palette = paletteInfo;
	}

	@Implementation
	protected static void SetPaletteTransparencyType(NativeObjectsHolder holder, AIDETransparencyType type) {
		Codec(holder).paletteAlpha = type == AIDETransparencyType.eAIDEAlpha;
	}

	@Implementation
	protected static void SetPaletteFullyTransparentIndex(NativeObjectsHolder holder, int index) {
		Codec(holder).transparentIndex = index;
	}

	@Implementation
	protected static boolean WriteInterleavedBuffer(NativeObjectsHolder holder, long bufferPointerAddress) {
		Write(Codec(holder), new long[] { bufferPointerAddress });
		return true;
	}

	@Implementation
	protected static void WritePixelPartBuffers(NativeObjectsHolder holder, ByteBuffer[] buffers, int total) {
		long[] addresses = new long[total];
		for (int i = 0; i < total; i++)
			addresses[i] = ShadowAideFRE.GetPointer(buffers[i]);
		Write(Codec(holder), addresses);
	}

	/**
	 * Reads every pixel from the pixel parts, each part from its own buffer.
	 */
	private static void Write(State encoder, long[] buffers) {
		int width = encoder.size.mWidth, height = encoder.size.mHeight;
		if (encoder.palette != null) {
			int count = encoder.palette.colors.length;
			byte[][] rgba = new byte[4][count];
			for (int i = 0; i < count; i++) {
				int color = encoder.palette.colors[i];
				rgba[0][i] = (byte) (color >> 16);
				rgba[1][i] = (byte) (color >> 8);
				rgba[2][i] = (byte) color;
				rgba[3][i] = i == encoder.transparentIndex ? 0 : encoder.paletteAlpha ? (byte) (color >>> 24) : (byte) 255;
			}
			IndexColorModel model = new IndexColorModel(8, count, rgba[0], rgba[1], rgba[2], rgba[3]);
			encoder.image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
		} else {
			encoder.image = new BufferedImage(width, height, encoder.alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		}
		WritableRaster raster = encoder.image.getRaster();
		int[] pixel = new int[raster.getNumBands()];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				for (int p = 0; p < buffers.length; p++) {
					PixelPartInfo part = encoder.parts.get(p);
					long at = buffers[p] + part.offset + (long) y * part.rowBytes + (long) x * part.bitsPerPixel / 8;
					for (int k = 0; k < part.componentCount; k++) {
						if (part.componentOrder[k] < pixel.length)
							pixel[part.componentOrder[k]] = Byte(at + k);
					}
				}
				raster.setPixel(x, y, pixel);
			}
		}
	}

	@Implementation
	protected static void FlushEncoder(NativeObjectsHolder holder) {
		State encoder = Codec(holder);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(bytes)) {
			ImageWriter writer = ImageIO.getImageWritersByFormatName(encoder.formatType == 1 ? "jpeg" : "png").next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (encoder.formatType == 1) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(QUALITY[encoder.quality.ordinal()]);
			}
			writer.setOutput(stream);
			writer.write(null, new IIOImage(encoder.image, null, null), param);
			writer.dispose();
		} catch (IOException e) {
			throw new AIDENativeException(e.getMessage());
		}
		encoder.output = bytes.toByteArray();
		try {
			if (encoder.path != null)
				Files.write(Paths.get(encoder.path), encoder.output);
		} catch (IOException e) {
			throw new AIDENativeException("Could not write " + encoder.path);
		}
	}

	@Implementation
	protected static long EncodedImageSize(NativeObjectsHolder holder) {
		byte[] output = Codec(holder).output;
		return output == null ? 0 : output.length;
	}

	@Implementation
	protected static void FillEncodedData(NativeObjectsHolder holder, ByteBuffer bufferPointer) {
		ByteBuffer destination = bufferPointer.duplicate();
		destination.clear();
		destination.put(Codec(holder).output);
	}

	@Implementation
	protected static void CleanNativeObjects(NativeObjectsHolder holder) {
		for (long id : new long[] { holder.decodeOptions, holder.jpegEncodeOptions, holder.pngEncodeOptions, holder.codec })
			objects.remove(id);
	}
}
