package com.bravirex;

/**
 * An error of the image library.
 */
public class AIDEException extends RuntimeException {
	public AIDEException(String message) {
		super(message);
	}
}
