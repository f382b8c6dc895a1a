// Stand-in for the native side of AideFRE in the library aide: a Robolectric shadow of its static
// natives, reaching buffers by their raw addresses through sun.misc.Unsafe.
package aide;

import com.bravirex.fre.AideFRE;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import sun.misc.Unsafe;

@Implements(value = AideFRE.class, isInAndroidSdk = false)
public class ShadowAideFRE {
	/** JPEG's four-character code, as the encoder reports its format. */
	static final int JPEG = 'J' << 24 | 'P' << 16 | 'E' << 8 | 'G';

	static final Unsafe MEMORY;
	private static final long ADDRESS;

	static {
		try {
			Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			MEMORY = (Unsafe) field.get(null);
			ADDRESS = MEMORY.objectFieldOffset(Buffer.class.getDeclaredField("address"));
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Implementation
	protected static long GetPointer(ByteBuffer buffer) {
		return buffer.isDirect() ? MEMORY.getLong(buffer, ADDRESS) : 0;
	}

	@Implementation
	protected static long GetSizeInBytes(ByteBuffer buffer) {
		return buffer.capacity();
	}

	@Implementation
	protected static void PreMultiplyBuffer(long buffer, long sizeInBytes) {
		for (long pixel = buffer; pixel < buffer + sizeInBytes; pixel += 4) {
			int alpha = Byte(pixel + 3);
			for (int c = 0; c < 3; c++)
				MEMORY.putByte(pixel + c, (byte) ((Byte(pixel + c) * alpha + 127) / 255));
		}
	}

	@Implementation
	protected static boolean CopyBuffer(long source, long destination, long sizeInBytes, int formatType,
	                                    boolean hasAlpha, int red, int green, int blue) {
		if (source == 0 || destination == 0)
			return false;
		int[] background = { blue, green, red };
		boolean flatten = hasAlpha && formatType == JPEG;
		for (long i = 0; i < sizeInBytes; i += 4) {
			int alpha = Byte(source + i + 3);
			for (int c = 0; c < 3; c++) {
				int value = alpha == 0 ? 0 : Math.min(255, (Byte(source + i + c) * 255 + alpha / 2) / alpha);
				if (flatten)
					value = (value * alpha + background[c] * (255 - alpha) + 127) / 255;
				MEMORY.putByte(destination + i + c, (byte) value);
			}
			MEMORY.putByte(destination + i + 3, (byte) (flatten ? 255 : alpha));
		}
		return true;
	}

	static int Byte(long address) {
		return MEMORY.getByte(address) & 0xFF;
	}
}
