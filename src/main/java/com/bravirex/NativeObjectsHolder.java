package com.bravirex;

/**
 * Holds the native addresses of the library objects that one decoder, encoder or options object
 * owns.
 */
public class NativeObjectsHolder {
	public long decodeOptions;
	public long jpegEncodeOptions;
	public long pngEncodeOptions;
	/** The decoder or encoder itself. */
	public long codec;

	/**
	 * Frees the native objects and forgets their addresses.
	 */
	public void ClearNativeObjectsHolder() {
		Aide.CleanNativeObjects(this);
		decodeOptions = jpegEncodeOptions = pngEncodeOptions = codec = 0;
	}
}
