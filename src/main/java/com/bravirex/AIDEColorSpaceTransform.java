package com.bravirex;

/**
 * Component order of the decoded pixels.
 */
public enum AIDEColorSpaceTransform {
	eAIDEColorSpaceAsBGR
}
