package com.bravirex.fre;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREByteArray;
import com.bravirex.AIDEColorSpace;
import com.bravirex.AIDEDimension;
import com.bravirex.AIDEEncoder;
import com.bravirex.AIDEException;
import com.bravirex.AIDEJpegQuality;
import com.bravirex.AIDENativeException;
import com.bravirex.AIDEPackingType;
import com.bravirex.AIDETransparencyType;
import com.bravirex.JpegEncodeOptions;
import com.bravirex.PixelPartInfo;
import com.bravirex.PngEncodeOptions;

import java.nio.ByteBuffer;

public class AIDEFREEncoder {
	AIDEEncoder encoder;

	Thread myThread = null;

	/**
	 * This holds a separate pixel copy when the bitmap's own memory may not be modified. It is
	 * freed by ReleaseBuffer or by the worker after writing.
	 */
	NativeBuffer mCloneBuffer = null;

	/**
	 * Set from rgbConversion. True means encoding works directly on the bitmap's pixels.
	 */
	boolean mCanModifyBuffer = false;

	String outFileName = null;

	AIDEContextGenerator freContext = null;


	public AIDEFREEncoder(AIDEContextGenerator theContext)
	{
		freContext = theContext;
	}

	/**
	 * Allocates a buffer the size of the BitmapData pixel data.
	 * @param bitmap The bitmap whose pixel data size is used.
	 * @return NativeBuffer object for the cloned data.
	 */
	private static NativeBuffer CloneBuffer(FREBitmapData bitmap)
	throws Throwable
	{
		// This is sized to the bitmap's byte count but left unfilled here; CopyBuffer fills it
		// later.
		return new NativeBuffer(AideFRE.GetSizeInBytes(bitmap.getBits()));
	}

	/**
	 * Create Encoder for the JPEG method calls.
	 * @param outputFile Path of the output file, to which the encoded data needs to be written.
	 * If output needs to be obtained in a byte array format, pass "" for this parameter.
	 * @param bitmap Bitmap Information.
	 * @return The AIDE Encoder Object used to encode the image.
	 * @param quality The level of Quality to be used.
	 */
	private static AIDEEncoder CreateJPEGEncoder(String outputFile, FREBitmapData bitmap, Integer quality)
	{
		JpegEncodeOptions ops = new JpegEncodeOptions();
		AIDEJpegQuality jpegQuality;
		// quality indexes AIDEJpegQuality by ordinal, so 0 picks the first constant. Anything at
		// or above the constant count falls back to the default, a negative value throws
		// ArrayIndexOutOfBoundsException, and a null value throws on unboxing.
		if ( quality < AIDEJpegQuality.values().length )
			jpegQuality = AIDEJpegQuality.values()[quality];
		else
			jpegQuality = AIDEJpegQuality.eAIDEDefaultQuality;
			
		ops.SetQualityLevel(jpegQuality);
		ops.SetPackingType(AIDEPackingType.eAIDEInterleavedPacking);
		AIDEEncoder encoder;
		// An empty outputFile selects in-memory output. equals compares content, so any empty
		// string works, while a null outputFile throws.
		if (outputFile.equals(""))
			encoder = new AIDEEncoder(ops);
		else
			encoder = new AIDEEncoder(outputFile, ops);
		return encoder;
	}

	/**
	 * Create Encoder for the PNG method calls.
	 * @param outputFile Path of the output file, to which the encoded data needs to be written.
	 * If output needs to be obtained in a byte array format, pass "" for this parameter.
	 * @param bitmap Bitmap Information.
	 * @return The AIDE Encoder Object used to encode the image.
	 */
	private static AIDEEncoder CreatePNGEncoder(String outputFile, FREBitmapData bitmap)
	{
		PngEncodeOptions ops = new PngEncodeOptions();
		AIDEEncoder encoder;
		if (outputFile.equals(""))
			encoder = new AIDEEncoder(ops);
		else
			encoder = new AIDEEncoder(outputFile, ops);
		return encoder;
	}

	/**
	 * Returns the buffer object that needs to be used for encoding.
	 * @param bitmap Used to acquire the pixel data that is sent for compression.
	 * @param cloneBuffer NativeBuffer object that holds the pixel data to be used for compression.
	 * @param rgbConversion If the bitmap's own buffer is to be used instead of the NativeBuffer.
	 * @return Native address of the buffer to encode from.
	 */
	private static long GetDestBuffer(FREBitmapData bitmap, NativeBuffer cloneBuffer, boolean rgbConversion)
	throws Throwable
	{
		// cloneBuffer must be non-null when rgbConversion is false.
		return rgbConversion ? AideFRE.GetPointer(bitmap.getBits()):cloneBuffer.buffer;
	}

	/**
	 * Sets buffers for performing inplace encoding or required cloned buffers.
	 * @param bitmap The AS BitmapData Object from which the pixel data is required.
	 * @param rgbConversion To choose between the cloning buffer or inplace
	 */
	private void SetBuffers(FREBitmapData bitmap, boolean rgbConversion) throws Throwable
	{
		// This reads mCanModifyBuffer, which the Encode methods set just before calling here.
		if (!mCanModifyBuffer)
		{
			mCloneBuffer = CloneBuffer(bitmap);
		}
	}

	/**
	 * Sets common attributes of the image. For all it uses RGB info.
	 * @param encoder
	 * @param bitmap
	 */
	private static void SetGeneralEncoderOptions(AIDEEncoder encoder,
	                                             FREBitmapData bitmap)
	throws Throwable
	{
		encoder.SetColorSpace(AIDEColorSpace.eAIDERGB);
		// 8 bits per component matches 32-bit pixels made of four 8-bit channels.
		encoder.SetCommonColorBitDepth(8);
		encoder.SetImageSize(new AIDEDimension(bitmap.getWidth(), bitmap.getHeight()));
	}


	/**
	 * Sets the Pixel Part Information for JPEG, in Interleaved Format.
	 * @param encoder
	 * @param bitmapData
	 */
	private static void SetJPEGEncoderOptions(AIDEEncoder encoder,
	                                          FREBitmapData bitmapData)
	throws Throwable
	{
		// Rows are 4 * width bytes at 32 bits per pixel; width 100 gives 400 bytes per row. Only
		// three components are encoded, so JPEG output carries no alpha.
		int colorOrder[] = {2, 1, 0, 3};
		// Three color components read from 32-bit pixels
		PixelPartInfo pixelPartInfo = new PixelPartInfo(3, colorOrder,
		                                                4 * bitmapData.getWidth(), 32, 0);
		encoder.SetPixelPartInfo(0, pixelPartInfo);
	}


	/**
	 * Sets the Pixel Part Information for PNG, in Interleaved Format.
	 * @param encoder
	 * @param bitmapData
	 */
	private static void SetPNGEncoderOptions(AIDEEncoder encoder,
	                                         FREBitmapData bitmapData)
	throws Throwable
	{
		int colorOrder[] = {2, 1, 0, 3};
		PixelPartInfo pixelPartInfo;
		// Alpha is declared only when the bitmap has it, and then four components are taken from
		// the same 32-bit pixels.
		if (bitmapData.hasAlpha())
		{
			encoder.SetTransparencyType(AIDETransparencyType.eAIDEAlpha);
			pixelPartInfo = new PixelPartInfo(4, colorOrder,
			                                  4 * bitmapData.getWidth(), 32, 0);
		}
		else
		{
			pixelPartInfo = new PixelPartInfo(3, colorOrder,
			                                  4 * bitmapData.getWidth(), 32, 0);
		}
		encoder.SetPixelPartInfo(0, pixelPartInfo);
	}


	/**
	 * Method that handles the JPEG encoding.
	 * @param outputFile Path of the output file.
	 * If the jpeg encoded data is to be returned in a byte array, pass "" for this parameter.
	 * @param bitmapData
	 * @param quality
	 * @param rgbConversion
	 * @param backColor Background color as 0xRRGGBB.
	 * @throws Throwable
	 */
	public void EncodeToJpeg(String outputFile, FREBitmapData bitmapData, Integer quality,
	                         boolean rgbConversion, Integer backColor)
	throws Throwable
	{
		// An earlier worker still reads the clone and the fields set below, so it ends first.
		ReleaseBuffer();
		// Release happens in the handler only if acquire succeeded.
		boolean isAcquired = false;
		try {
			bitmapData.acquire();
			isAcquired = true;
			outFileName = outputFile;
			{
				// This must be set before SetBuffers and before the worker, which reads the live
				// field.
				mCanModifyBuffer = rgbConversion;
				encoder = CreateJPEGEncoder(outputFile, bitmapData, quality);
				SetGeneralEncoderOptions(encoder, bitmapData);
				SetJPEGEncoderOptions(encoder, bitmapData);
				SetBuffers(bitmapData, rgbConversion);
				long sourceBuffer = AideFRE.GetPointer(bitmapData.getBits());
				long destBuffer = GetDestBuffer(bitmapData, mCloneBuffer, rgbConversion);

				// This splits 0xRRGGBB; 0x336699 gives red 51, green 102 and blue 153. The top
				// byte is ignored, and a null backColor throws on unboxing.
				int red = (backColor & 0x00FF0000) >> 16;
				int green = (backColor & 0x0000FF00) >> 8;
				int blue = (backColor & 0x000000FF);
				// With rgbConversion true, source and destination are the same address, so the
				// copy converts the pixels in place.
				if ( !AideFRE.CopyBuffer ( sourceBuffer, destBuffer, AideFRE.GetSizeInBytes ( bitmapData.getBits()), encoder.GetFormatType(), bitmapData.hasAlpha(), red, green, blue ) )
				    throw new AIDENativeException("Could not copy the Bitmap buffer");

				// The thread is built here and, with a clone, started only after release and outside
				// the try, so any earlier failure frees the buffers and rethrows without starting it.
				SetChildThread(destBuffer);
				// In place, the worker reads the bitmap's own memory, so it must end before the
				// release.
				if (rgbConversion) {
					myThread.start();
					myThread.join();
				}
			}
			bitmapData.release();
		} catch (Exception e) {
			// ReleaseBuffer first joins a still-running earlier worker before freeing the clone.
			ReleaseBuffer();
			if (isAcquired)
				bitmapData.release();
			throw e;
		}

		if (!rgbConversion)
			myThread.start();
	}

	/**
	 * Method that handles the PNG encoding.
	 * @param outputFile Path of the output file.
	 * If the png encoded data is to be returned in a byte array, pass "" for this parameter.
	 * @param bitmapData
	 * @param rgbConversion Whether the bitmap's own buffer may be modified
	 * @throws Throwable
	 */
	public void EncodeToPng(String outputFile, FREBitmapData bitmapData, boolean rgbConversion)
	throws Throwable
	{
		ReleaseBuffer();
		boolean isAcquired = false;
		try {
			bitmapData.acquire();
			isAcquired = true;
			outFileName = outputFile;
			{
				mCanModifyBuffer = rgbConversion;
				encoder = CreatePNGEncoder(outputFile, bitmapData);
				SetGeneralEncoderOptions(encoder, bitmapData);
				SetPNGEncoderOptions(encoder, bitmapData);
				SetBuffers(bitmapData, rgbConversion);
				long sourceBuffer = AideFRE.GetPointer(bitmapData.getBits());
				long destBuffer = GetDestBuffer(bitmapData, mCloneBuffer, rgbConversion);

				// PNG passes no background, so the colour arguments are all 0.
				if ( !AideFRE.CopyBuffer ( sourceBuffer, destBuffer, AideFRE.GetSizeInBytes ( bitmapData.getBits() ), encoder.GetFormatType(), bitmapData.hasAlpha(), 0, 0, 0))
				    throw new AIDENativeException("Could not copy the Bitmap buffer");
				SetChildThread(destBuffer);
				// In place, the worker reads the bitmap's own memory, so it must end before the
				// release.
				if (rgbConversion) {
					myThread.start();
					myThread.join();
				}
			}
			bitmapData.release();
		} catch (Exception e) {
			ReleaseBuffer();
			if ( isAcquired )
				bitmapData.release();
			throw e;
		}

		if (!rgbConversion)
			myThread.start();

	}

	/**
	 * Fetch the Encoded Data that has been obtained.
	 * @param outputDataBuffer The ByteArray which has to be populated.
	 */
	public void GetByteArray(FREByteArray outputDataBuffer)
	throws Throwable
	{
		// outFileName is null until an Encode call runs, so calling this first throws
		// NullPointerException.
		if ( !outFileName.equals("") )
			throw new AIDEException("Image is written to File");
		boolean isAcquired = false;
		try {
			outputDataBuffer.acquire();
			isAcquired = true;
			ByteBuffer directBuffer = outputDataBuffer.getBytes();
			// The byte array must already hold at least GetImageSize bytes. After this call the
			// encoder's holder is cleared.
			encoder.FillEncodedData(directBuffer);
			outputDataBuffer.release();
		} catch (Exception e) {
			if (isAcquired)
				outputDataBuffer.release();
			throw e;
		}
	}

	/**
	 * Returns the encoded image size within INT_MAX limit
	 * @return Image Size in Memory
	 */
	public Integer GetImageSize()
	{
		Integer size;

		// -1 marks file output or a size outside 0..Integer.MAX_VALUE; 3,000,000,000 bytes gives
		// -1.
		if ( !outFileName.equals("")) {
			size = -1;
		} else {
			long imageSize = encoder.EncodedImageSize();
			//Check if INT value within INT_MAX limit
			if ((imageSize >= 0) && (imageSize <= Integer.MAX_VALUE))
				size = (int) imageSize;
			else
				size = -1;
		}
		return size;
	}

	/**
	 * Release NativeBuffer Object if it is allocated
	 */
	public void ReleaseBuffer()
	{
		// Wait for a running worker thread to finish
		try
		{
			if(myThread != null)
			{
				// Joining keeps the clone from being freed while the worker still reads it.
				if(myThread.isAlive())
				{
					// If interrupted here, the catch below skips freeing the clone.
					myThread.join();
					myThread = null;
				}
			}
			if (mCloneBuffer != null)
			{
				mCloneBuffer.Release();
				mCloneBuffer = null;
			}
		}catch(InterruptedException e){e.printStackTrace();}
	}

	/**
	 * Sets the worker thread instance
	 */
	protected void SetChildThread(final long buffer)
	{
		myThread = new Thread()
		{
			// These fields capture encoder, context and outFileName at construction. mCloneBuffer
			// and mCanModifyBuffer are still read from the outer object at run time.
			AIDEEncoder enc = encoder;
			AIDEContextGenerator context = freContext;
			long workBuffer = buffer;
			String outFile = outFileName;

			private void ClearCloneBuffer()
			{
				try {
					// Release the cloned buffer
					if (mCloneBuffer != null)
					{
						mCloneBuffer.Release();
						mCloneBuffer = null;
					}
				} catch ( Exception e ) {}
			}


			public void run () {
				// With no permission to modify and no clone, this reports "finished" with a
				// message and encodes nothing.
				if (!mCanModifyBuffer && mCloneBuffer == null) {
					context.dispatchEvent("Buffer not cloned", "finished");
				}
				else {
					try {
						context.dispatchEvent("0", "progress");
						enc.WriteInterleavedBuffer(workBuffer);
						enc.flush();
						// The clone is freed once written, on success and on failure alike, before
						// the final events.
						ClearCloneBuffer();
						context.dispatchEvent("100", "progress");
						context.dispatchEvent(outFile, "finished");
					} catch (Throwable e) {
						e.printStackTrace();
						ClearCloneBuffer();
						context.dispatchEvent("100","progress");
						String errString = e.toString();
						if( e.getMessage() != null )
							errString = e.getMessage();
						context.dispatchEvent(errString,"error");
					}
				}
			}
		};
	}

	/**
	 * Cleanup for the native instances
	 */
	@Override
	public void finalize()
	{
		// This waits for a running worker, then frees the clone.
		ReleaseBuffer();
	}
}
