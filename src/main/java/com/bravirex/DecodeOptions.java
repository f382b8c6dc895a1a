package com.bravirex;

/**
 * The options of a decoder, held by the native library.
 */
public class DecodeOptions {
	NativeObjectsHolder nativeObjects = new NativeObjectsHolder();

	public DecodeOptions() {
		Aide.DecodeOptionsCreate(nativeObjects);
	}

	/**
	 * Sets the bit depth of the decoded components.
	 */
	public void SetBitDepth(AIDEBitDepthTransform bitDepth) {
		Aide.SetBitDepth(nativeObjects, bitDepth);
	}

	/**
	 * Sets how the decoded components are laid out.
	 */
	public void SetPackingType(AIDEPackingType packingType) {
		Aide.DecodeOptionsSetPackingType(nativeObjects, packingType);
	}

	/**
	 * Sets whether the decoded pixels of the first pixel part carry alpha.
	 */
	public void SetTransparency(AIDETransparencyTransform transparency) {
		Aide.SetTransparency(nativeObjects, transparency, 0);
	}

	/**
	 * Sets the component order of the decoded pixels.
	 */
	public void SetColorSpace(AIDEColorSpaceTransform colorSpace) {
		Aide.DecodeOptionsSetColorSpace(nativeObjects, colorSpace);
	}

	/**
	 * Sets whether paletted images are expanded to their colours.
	 */
	public void SetPalette(boolean expand) {
		Aide.SetPalette(nativeObjects, expand);
	}
}
