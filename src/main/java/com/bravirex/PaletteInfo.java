package com.bravirex;

/**
 * The colours of a palette, as 0xAARRGGBB; alpha counts when the palette transparency type is
 * eAIDEAlpha.
 */
public class PaletteInfo {
	public final int[] colors;

	public PaletteInfo(int[] colors) {
		this.colors = colors;
	}
}
