package com.bravirex;

/**
 * Layout of one pixel part: a buffer holding some of the components of every pixel.
 */
public class PixelPartInfo {
	/** Number of components in each pixel of this part. */
	public final int componentCount;
	/** For each byte of a pixel, the component it carries: 0 red, 1 green, 2 blue, 3 alpha, or the palette index. */
	public final int[] componentOrder;
	/** Bytes from the start of one row to the next. */
	public final int rowBytes;
	/** Bits from the start of one pixel to the next. */
	public final int bitsPerPixel;
	/** Bytes before the first pixel. */
	public final int offset;

	public PixelPartInfo(int componentCount, int[] componentOrder, int rowBytes, int bitsPerPixel, int offset) {
		this.componentCount = componentCount;
		this.componentOrder = componentOrder;
		this.rowBytes = rowBytes;
		this.bitsPerPixel = bitsPerPixel;
		this.offset = offset;
	}
}
