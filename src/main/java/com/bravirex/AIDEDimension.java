package com.bravirex;

/**
 * Width and height of an image, in pixels.
 */
public class AIDEDimension {
	public int mWidth;
	public int mHeight;

	public AIDEDimension(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
