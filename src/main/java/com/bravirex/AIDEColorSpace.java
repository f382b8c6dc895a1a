package com.bravirex;

/**
 * Color space of the pixel data handed to the encoder.
 */
public enum AIDEColorSpace {
	eAIDERGB
}
