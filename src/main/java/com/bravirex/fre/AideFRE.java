package com.bravirex.fre;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import java.nio.ByteBuffer;

/**
 * The image extension, as the runtime loads it, and the native helpers that reach the runtime's
 * buffers.
 */
public class AideFRE implements FREExtension {
	static {
		System.loadLibrary("aide");
	}

	public void initialize() {
	}

	/**
	 * Every context decodes and encodes, whatever its type.
	 */
	public FREContext createContext(String contextType) {
		return new AIDEContextGenerator();
	}

	public void dispose() {
	}

	/**
	 * @return The native address of a direct buffer.
	 */
	static native long GetPointer(ByteBuffer buffer);

	/**
	 * @return The size of a direct buffer, in bytes.
	 */
	static native long GetSizeInBytes(ByteBuffer buffer);

	/**
	 * Multiplies B, G and R of each 32-bit pixel by its alpha, in place.
	 */
	static native void PreMultiplyBuffer(long buffer, long sizeInBytes);

	/**
	 * Copies the bitmap's premultiplied pixels into destination as plain ones; for JPEG with alpha
	 * they are laid over the background colour.
	 * 
	 * @return false when the pixels could not be copied.
	 */
	static native boolean CopyBuffer(long source, long destination, long sizeInBytes, int formatType,
	                                 boolean hasAlpha, int red, int green, int blue);
}
