package com.bravirex;

/**
 * Bit depth of the decoded components.
 */
public enum AIDEBitDepthTransform {
	eAIDEBitDepthAs8
}
