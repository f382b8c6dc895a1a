package com.bravirex;

/**
 * An error reported by the native side of the image library.
 */
public class AIDENativeException extends AIDEException {
	public AIDENativeException(String message) {
		super(message);
	}
}
