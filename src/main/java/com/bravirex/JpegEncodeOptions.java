package com.bravirex;

/**
 * The compression parameters for JPEG.
 */
public class JpegEncodeOptions {
	AIDEPackingType packingType = AIDEPackingType.eAIDEInterleavedPacking;
	AIDEJpegQuality jpegQuality = AIDEJpegQuality.eAIDEDefaultQuality;

	/**
	 * Sets how the components are laid out in the buffers to encode.
	 */
	public void SetPackingType(AIDEPackingType packingType) {
		this.packingType = packingType;
	}

	/**
	 * Sets the quality level.
	 */
	public void SetQualityLevel(AIDEJpegQuality quality) {
		jpegQuality = quality;
	}
}
