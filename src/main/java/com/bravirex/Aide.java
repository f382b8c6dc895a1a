/*
 * Declares the JNI entry points of the native library "aide" as static methods and loads that
 * library once, when the class is first initialized. Nearly every method takes a
 * NativeObjectsHolder, which carries the native handles of one encoder or decoder, so state passes
 * between calls through that holder rather than through return values. AIDEEncoder drives the
 * encode path: an options-create call fills the holder's options field, EncoderCreate or
 * EncoderCreate2 builds the encoder from that field and a format code, setters describe the image,
 * a write call supplies pixels, and FlushEncoder or FillEncodedData finishes.
 */
package com.bravirex;

import java.nio.ByteBuffer;

/**
 * Wrapper over the native library.
 */
public class Aide {
	/**
	 * Format codes passed as formatType to EncoderCreate and EncoderCreate2; AIDEEncoder's
	 * constructors pass encodeJpeg or encodePng to match the options object they just built.
	 */
	final static int encodeJpeg = 1;
	final static int encodePng = 2;
	final static int encodeGif = 3;
	final static int encodeBmp = 4;

	static {
		// If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError, class
		// initialization fails and none of the native methods below can be called.
		System.loadLibrary("aide");
	}
	
	/**
	 * Must run before the JPEG encoder is created, because AIDEEncoder sets packing type and
	 * quality on the holder's jpegEncodeOptions right after this call and then passes that field
	 * to EncoderCreate or EncoderCreate2.
	 */
	protected static native boolean JpegEncodeOptionsCreate(NativeObjectsHolder nativeObjectsHolder);
	protected static native void JpegEncodeOptionsSetPackingType(NativeObjectsHolder nativeObjectsHolder, AIDEPackingType pT);
	
	protected static native boolean PngEncodeOptionsCreate(NativeObjectsHolder nativeObjectsHolder);
	
	protected static native boolean DecodeOptionsCreate(NativeObjectsHolder nativeObjectsHolder);
	protected static native void DecodeOptionsSetPackingType(NativeObjectsHolder nativeObjectsHolder, AIDEPackingType pT);
	protected static native void DecodeOptionsSetColorSpace(NativeObjectsHolder nativeObjectsHolder, AIDEColorSpaceTransform eT);

	protected static native boolean DecoderCreate(NativeObjectsHolder nativeObjectsHolder, String inputImagePath, long decodeOptions, int formatType);
	
	/**
	 * eOptions is a native handle passed as a long; AIDEEncoder passes the holder's
	 * jpegEncodeOptions or pngEncodeOptions field, so the matching options-create call has to come
	 * first.
	 */
	protected static native boolean EncoderCreate(NativeObjectsHolder nativeObjectsHolder, String outputImagePath, long eOptions, int formatType);
	/**
	 * Same as EncoderCreate but with no output path; AIDEEncoder uses it when the encoded bytes
	 * are to be read back through EncodedImageSize and FillEncodedData.
	 */
	protected static native boolean EncoderCreate2(NativeObjectsHolder nativeObjectsHolder, long eOptions, int formatType);
	
	protected static native int EncoderGetFormatType(NativeObjectsHolder nativeObjectsHolder);
	protected static native void EncoderSetColorSpace(NativeObjectsHolder nativeObjectsHolder, AIDEColorSpace eT);

	/**
	 * AIDEFREEncoder narrows this long to an int, returning -1 when it is negative or above
	 * Integer.MAX_VALUE, before the caller sizes its byte array.
	 */
	protected static native long EncodedImageSize(NativeObjectsHolder nativeObjectsHolder);
	/**
	 * byteBuffer must be a direct ByteBuffer with room for EncodedImageSize bytes.
	 */
	protected static native void FillEncodedData(NativeObjectsHolder nativeObjectsHolder,ByteBuffer byteBuffer);
	
	
	protected static native int SetPixelPartRowByteOffset(NativeObjectsHolder nativeObjectsHolder, int alignment); 
	protected static native void SetQualityLevel(NativeObjectsHolder nativeObjectsHolder, AIDEJpegQuality quality);
	
	/**
	 * bufferPointerAddress is a raw native address, not a Java buffer; AIDEFREEncoder passes
	 * either the bitmap's own pixel address or a NativeBuffer clone and keeps that memory alive
	 * until this call returns.
	 */
	protected static native boolean WriteInterleavedBuffer(NativeObjectsHolder nativeObjectsHolder, long bufferPointerAddress);
	/**
	 * total is the array length; AIDEEncoder checks that each buffer is direct before calling,
	 * since the native side needs a buffer with a native address.
	 */
	protected static native void WritePixelPartBuffers(NativeObjectsHolder nativeObjectsHolder, ByteBuffer[] buffers, int total);
	
	/**
	 * buffer is a native address; AIDEFREDecoder passes the FRE bitmap's pixel address from a
	 * worker thread and joins it before releasing the bitmap.
	 */
	protected static native void FillInterleavedPixelPartBuffers(NativeObjectsHolder nativeObjectsHolder,long buffer);
	protected static native void FillPixelPartBuffers(NativeObjectsHolder nativeObjectsHolder,ByteBuffer[] buffers, int comp);
	protected static native boolean DecodeNextImage(NativeObjectsHolder nativeObjectsHolder);
	protected static native boolean DecodeNextTile(NativeObjectsHolder nativeObjectsHolder);
	
	/**
	 * AIDEFREEncoder's worker calls this through AIDEEncoder.flush right after
	 * WriteInterleavedBuffer succeeds.
	 */
	protected static native void FlushEncoder(NativeObjectsHolder nativeObjectsHolder);

	protected static native int GetColorInfo(NativeObjectsHolder nativeObjectsHolder, int index);
	protected static native PaletteInfo GetPaletteInfo(NativeObjectsHolder nativeObjectsHolder);
	protected static native int GetPaletteColorInfo(NativeObjectsHolder nativeObjectsHolder, int colorIndex);
	protected static native int GetComponentIndexForColor(NativeObjectsHolder nativeObjectsHolder, int component);
	
	protected static native AIDEColorSpace GetColorSpace(NativeObjectsHolder nativeObjectsHolder);
	
	protected static native int GetCommonColorBitDepth(NativeObjectsHolder nativeObjectsHolder);
	
	protected static native TileInfo GetTileInfo(NativeObjectsHolder nativeObjectsHolder);
	
	protected static native int GetComponentCount(NativeObjectsHolder nativeObjectsHolder);
	
	protected static native ComponentInfo GetComponentInfo(NativeObjectsHolder nativeObjectsHolder, int comp);
	protected static native int GetGlobalTransparencyIndex(NativeObjectsHolder nativeObjectsHolder);
	
	protected static native int GetPaletteFullyTransparentValue(NativeObjectsHolder nativeObjectsHolder);
	
	protected static native void CleanNativeObjects(NativeObjectsHolder nativeObjectsHolder);
	
	protected static native AIDETransparencyType GetTransparencyType(NativeObjectsHolder nativeObjectsHolder);
	
	protected static native int GetPixelPartCount(NativeObjectsHolder nativeObjectsHolder);
	protected static native PixelPartInfo GetPixelPartInfo(NativeObjectsHolder nativeObjectsHolder, int ppiIndex);
	
	protected static native AIDEDimension GetImageSize(NativeObjectsHolder nativeObjectsHolder);
	protected static native AIDEPackingType GetPackingType(NativeObjectsHolder nativeObjectsHolder);
	
	protected static native boolean HasPalettedComponent(NativeObjectsHolder nativeObjectsHolder);
	protected static native AIDETransparencyType GetPaletteTransparencyType(NativeObjectsHolder nativeObjectsHolder);
	
	protected static native void SetBitDepth(NativeObjectsHolder nativeObjectsHolder, AIDEBitDepthTransform eT);
	protected static native void SetIntValue(NativeObjectsHolder nativeObjectsHolder, int key, int bufferSize, int ivt);
	
	protected static native void SetCommonColorBitDepth(NativeObjectsHolder nativeObjectsHolder, int bitDepth);
	protected static native void SetImageSize(NativeObjectsHolder nativeObjectsHolder, AIDEDimension imageSize);
	protected static native void SetImageOrientation(NativeObjectsHolder nativeObjectsHolder, AIDEImageOrientation imageOrientation, int index);
	
	protected static native void SetMaxTileBufferSize(NativeObjectsHolder nativeObjectsHolder,int tileBufferMaxSize);
	protected static native void SetPalette(NativeObjectsHolder nativeObjectsHolder, boolean b);
	
	protected static native void SetPaletteFullyTransparentIndex(NativeObjectsHolder nativeObjectsHolder, int index);
	protected static native void SetPaletteInfo(NativeObjectsHolder nativeObjectsHolder, PaletteInfo paletteInfo);
	/**
	 * Unlike the other methods here, takes no holder, so it is not tied to one encoder or
	 * decoder's handles.
	 */
	protected static native void SetPaletteTransform(int j);
	protected static native void SetPaletteTransparencyType(NativeObjectsHolder nativeObjectsHolder,AIDETransparencyType transparencyType);
	protected static native void SetPixelPartInfo(NativeObjectsHolder nativeObjectsHolder, int ppIndex, PixelPartInfo ppInfo);
	protected static native void SetTransparency(NativeObjectsHolder nativeObjectsHolder, AIDETransparencyTransform eT, int i);
	protected static native void SetTransparencyType(NativeObjectsHolder nativeObjectsHolder, AIDETransparencyType transparencyType);
}
