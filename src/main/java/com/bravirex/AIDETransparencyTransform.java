package com.bravirex;

/**
 * Whether the decoded pixels carry alpha.
 */
public enum AIDETransparencyTransform {
	eAIDETransparencyAlways
}
