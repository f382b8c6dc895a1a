package com.bravirex.fre;

import java.nio.ByteBuffer;

/**
 * A block of native memory, held until Release.
 */
public class NativeBuffer {
	/** Native address of the memory, 0 once released. */
	long buffer;

	private ByteBuffer memory;

	public NativeBuffer(long sizeInBytes) {
		memory = ByteBuffer.allocateDirect((int) sizeInBytes);
		buffer = AideFRE.GetPointer(memory);
	}

	/**
	 * Frees the memory.
	 */
	public void Release() {
		memory = null;
		buffer = 0;
	}
}
