package com.bravirex;

/**
 * Whether an image or a palette has alpha.
 */
public enum AIDETransparencyType {
	eAIDEOpaque, eAIDEAlpha
}
