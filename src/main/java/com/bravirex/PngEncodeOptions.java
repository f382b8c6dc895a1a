package com.bravirex;

/**
 * Currently there aren't any parameters that can be set for encoding PNG images.
 * This class is defined only for code uniformity.
 */
public class PngEncodeOptions {
}
