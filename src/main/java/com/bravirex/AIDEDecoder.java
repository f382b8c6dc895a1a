package com.bravirex;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * A class that represents the decoder of one image file.
 */
public class AIDEDecoder {
	/**
	 * Four-character codes of the formats, indexed by Aide's format code less one.
	 */
	private static final int[] formatCodes = { 'J' << 24 | 'P' << 16 | 'E' << 8 | 'G', 'P' << 24 | 'N' << 16 | 'G' << 8,
			'G' << 24 | 'I' << 16 | 'F' << 8, 'B' << 24 | 'M' << 16 | 'P' << 8 };

	private NativeObjectsHolder nativeObjects = new NativeObjectsHolder();

	private int formatType;

	/**
	 * Opens an image file; its format follows from its first bytes.
	 * 
	 * @param inputFile
	 *            Path of a JPEG, PNG, GIF or BMP file.
	 * @param options
	 *            The decode options.
	 */
	public AIDEDecoder(String inputFile, DecodeOptions options) {
		formatType = ReadFormatType(inputFile);
		if (!Aide.DecoderCreate(nativeObjects, inputFile, options.nativeObjects.decodeOptions, formatType))
			throw new AIDENativeException("Could not decode " + inputFile);
	}

	private static int ReadFormatType(String inputFile) {
		byte[] head = new byte[4];
		try (FileInputStream in = new FileInputStream(inputFile)) {
			in.read(head);
		} catch (IOException e) {
			throw new AIDEException("Could not read " + inputFile);
		}
		if (head[0] == (byte) 0xFF && head[1] == (byte) 0xD8)
			return Aide.encodeJpeg;
		if (head[0] == (byte) 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G')
			return Aide.encodePng;
		if (head[0] == 'G' && head[1] == 'I' && head[2] == 'F')
			return Aide.encodeGif;
		if (head[0] == 'B' && head[1] == 'M')
			return Aide.encodeBmp;
		throw new AIDEException("Unknown image format: " + inputFile);
	}

	/**
	 * Returns the image size.
	 * 
	 * @return Width and height in pixels.
	 */
	public AIDEDimension GetImageSize() {
		return Aide.GetImageSize(nativeObjects);
	}

	/**
	 * Returns whether the decoded pixels carry alpha.
	 * 
	 * @return eAIDEAlpha or eAIDEOpaque.
	 */
	public AIDETransparencyType GetTransparencyType() {
		return Aide.GetTransparencyType(nativeObjects);
	}

	/**
	 * Returns the format as a four-character code, for example 'P','N','G',0 for PNG.
	 * 
	 * @return Four-character code of the format.
	 */
	public int GetFormatType() {
		return formatCodes[formatType - 1];
	}

	/**
	 * Decodes the whole image into one interleaved buffer.
	 * 
	 * @param buffer
	 *            Native address of a buffer with room for every decoded pixel.
	 */
	public void FillInterleavedPixelPartBuffers(long buffer) {
		Aide.FillInterleavedPixelPartBuffers(nativeObjects, buffer);
	}
}
