package com.bravirex;

/**
 * JPEG quality levels, from the lowest to the highest, then the library's default.
 */
public enum AIDEJpegQuality {
	eAIDELowestQuality, eAIDELowQuality, eAIDEMediumQuality, eAIDEHighQuality, eAIDEHighestQuality, eAIDEDefaultQuality
}
