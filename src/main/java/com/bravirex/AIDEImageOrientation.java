package com.bravirex;

/**
 * Orientation of an image, as Aide's SetImageOrientation takes it.
 */
public enum AIDEImageOrientation {
}
