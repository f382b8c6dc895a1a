package com.bravirex;

import java.nio.ByteBuffer;

/**
 * 
 * A class that represents the encoder.
 *
 */
public class AIDEEncoder {

	/**
	 * Every native call receives this holder. The Create*EncodeOptions helpers fill its option
	 * fields, and the constructors then read those fields.
	 */
	private NativeObjectsHolder nativeObjects = new NativeObjectsHolder();

	/**
	 * Constructs an encoder object where the output is an in-memory buffer.
	 * 
	 * <p>
	 * You can read the in-memory data using the {@link #FillEncodedData(ByteBuffer)} method.
	 * 
	 * @param cp
	 *            The compression parameters for JPEG
	 */
	public AIDEEncoder(JpegEncodeOptions cp) {
		// Must run before the next line, which reads nativeObjects.jpegEncodeOptions from the
		// holder.
		CreateJPEGEncodeOptions(cp);
		// Without an output path the encoded result stays in memory, for EncodedImageSize and
		// FillEncodedData. The integer argument selects the codec (encodeJpeg is 1).
		Aide.EncoderCreate2(nativeObjects, nativeObjects.jpegEncodeOptions, Aide.encodeJpeg);
	}

	/**
	 * Constructs an encoder object where the output is an in-memory buffer.
	 * 
	 * <p>
	 * You can read the in-memory data using the {@link #FillEncodedData(ByteBuffer)} method.
	 * 
	 * @param cp
	 *            The compression parameters for PNG
	 */
	public AIDEEncoder(PngEncodeOptions cp) {
		CreatePNGEncodeOptions(cp);
		// encodePng is 2. The options field passed here is the one CreatePNGEncodeOptions has just
		// set up.
		Aide.EncoderCreate2(nativeObjects, nativeObjects.pngEncodeOptions, Aide.encodePng);
	}

	/**
	 * Constructs an encoder object for writing a JPEG file.
	 * 
	 * @param outputFile
	 *            The path of the output file.
	 * @param cp
	 *            The compression parameters for JPEG
	 */
	public AIDEEncoder(String outputFile, JpegEncodeOptions cp) {
		CreateJPEGEncodeOptions(cp);
		Aide.EncoderCreate(nativeObjects, outputFile, nativeObjects.jpegEncodeOptions, Aide.encodeJpeg);
	}

	/**
	 * Constructs a encoder object for writing a PNG file
	 * 
	 * @param outputFile
	 *            The path of the output file.
	 * @param cp
	 *            The compression parameters for PNG.
	 */
	public AIDEEncoder(String outputFile, PngEncodeOptions cp) {
		CreatePNGEncodeOptions(cp);
		Aide.EncoderCreate(nativeObjects, outputFile, nativeObjects.pngEncodeOptions, Aide.encodePng);
	}

	/**
	 * The setters run after JpegEncodeOptionsCreate because they act on the options it places in
	 * the holder.
	 */
	private void CreateJPEGEncodeOptions(JpegEncodeOptions ops) {
		Aide.JpegEncodeOptionsCreate(nativeObjects);
		Aide.JpegEncodeOptionsSetPackingType(nativeObjects, ops.packingType);
		Aide.SetQualityLevel(nativeObjects, ops.jpegQuality);
	}

	/**
	 * ops is not read, since PngEncodeOptions carries no fields.
	 */
	private void CreatePNGEncodeOptions(PngEncodeOptions ops) {
		Aide.PngEncodeOptionsCreate(nativeObjects);
	}

	/**
	 * Returns the size the encoded image would occupy in an in-memory buffer.
	 * 
	 * @return The in-memory encoded image size, in bytes.
	 */
	public long EncodedImageSize() {
		// Use this after encoding to size the buffer handed to FillEncodedData.
		return Aide.EncodedImageSize(nativeObjects);
	}

	/**
	 * Fills the in-memory buffer with the encoded data. The in-memory data would reside in the ByteBuffer in the
	 * encoded form.
	 * 
	 * @param byteBuffer
	 *            Direct buffer to read the in-memory data.
	 */
	public void FillEncodedData(ByteBuffer byteBuffer) {
		Aide.FillEncodedData(nativeObjects, byteBuffer);
		// The holder is cleared straight after the copy, so size queries belong before this call.
		nativeObjects.ClearNativeObjectsHolder();
	}

	/**
	 * Returns the type of the encoding format. For example, JPEG
	 * 
	 * @return Type of the encoding format.
	 */
	public int GetFormatType() {
		return Aide.EncoderGetFormatType(nativeObjects);
	}

	/**
	 * Sets the pixel data color space.
	 * 
	 * @param cSpace
	 *            Color space.
	 */
	public void SetColorSpace(AIDEColorSpace cSpace) {
		Aide.EncoderSetColorSpace(nativeObjects, cSpace);
	}

	/**
	 * Sets a bit depth value for an interleaved bitmap.
	 * 
	 * @param bitDepth
	 *            Bit depth value.
	 */
	public void SetCommonColorBitDepth(int bitDepth) {
		Aide.SetCommonColorBitDepth(nativeObjects, bitDepth);
	}

	/**
	 * Sets the image size.
	 * 
	 * @param size
	 *            Image size in AIDEDimension.
	 */
	public void SetImageSize(AIDEDimension size) {
		Aide.SetImageSize(nativeObjects, size);
	}

	/**
	 * Sets the pixel value of the palette index to be used to denote fully transparent pixels.
	 * 
	 * @param index
	 *            The index of the pixel transparent.
	 */
	public void SetPaletteFullyTransparentIndex(int index) {
		Aide.SetPaletteFullyTransparentIndex(nativeObjects, index);
	}

	/**
	 * Sets the palette info.
	 * 
	 * @param paletteInfo
	 *            Palette info object.
	 */
	public void SetPaletteInfo(PaletteInfo paletteInfo) {
		Aide.SetPaletteInfo(nativeObjects, paletteInfo);
	}

	/**
	 * Sets the palette transparency type
	 * 
	 * @param type
	 *            alpha or opaque
	 */
	public void SetPaletteTransparencyType(AIDETransparencyType type) {
		Aide.SetPaletteTransparencyType(nativeObjects, type);
	}

	/**
	 * Defines width and format of the pixel parts. Each pixel format info object uniquely identifies a pixel part. This
	 * function is called for each pixel part.
	 * 
	 * @param index
	 *            The index at which the pixel part needs to be written.
	 * @param pixelPartInfo
	 *            Object containing information about the pixel part.
	 */
	public void SetPixelPartInfo(int index, PixelPartInfo pixelPartInfo) {
		Aide.SetPixelPartInfo(nativeObjects, index, pixelPartInfo);
	}

	/**
	 * Sets the alpha channel information
	 * 
	 * @param trans
	 *            Transparency type of the image.
	 */
	public void SetTransparencyType(AIDETransparencyType trans) {
		Aide.SetTransparencyType(nativeObjects, trans);
	}

	/**
	 * Writes a single interleaved buffer. The caller is responsible for allocating, filling, and
	 * deallocating the buffer.
	 * 
	 * @param bufferPointer
	 *            Native address of the interleaved buffer.
	 */
	public void WriteInterleavedBuffer(long bufferPointer) {
		// Only a raw address crosses to native code, with no length. It must stay valid until the
		// call returns.
		Aide.WriteInterleavedBuffer(nativeObjects, bufferPointer);
	}

	/**
	 * Writes individual pixel part buffers. The caller allocates, fills, and deallocates the individual pixel
	 * part buffers.
	 * 
	 * @param byteBuffers
	 *            The pixel part buffers
	 * @throws Throwable
	 *             If any of the buffers is not direct.
	 */
	public void WritePixelPartBuffers(ByteBuffer[] byteBuffers) throws Throwable {
		// All buffers are checked before anything is written, so one non-direct buffer at any
		// index writes nothing. An empty array passes with total 0, and a null element throws
		// NullPointerException.
		int total = byteBuffers.length;
		for (int i = 0; i < total; ++i) {
			if (!byteBuffers[i].isDirect()) {
				// Native code can reach only direct buffers by address.
				throw new Throwable("Buffer not Direct");
			} // if
		} // for
		Aide.WritePixelPartBuffers(nativeObjects, byteBuffers, total);
	}

	/**
	 * Flushes the encoded data.
	 */
	public void flush() {
		Aide.FlushEncoder(nativeObjects);
	}
}
