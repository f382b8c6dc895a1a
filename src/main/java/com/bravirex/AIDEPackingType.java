package com.bravirex;

/**
 * How the components of a pixel are laid out in the buffers.
 */
public enum AIDEPackingType {
	eAIDEInterleavedPacking
}
