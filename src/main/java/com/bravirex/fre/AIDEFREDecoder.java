package com.bravirex.fre;

import com.adobe.fre.FREBitmapData;
import com.bravirex.AIDEBitDepthTransform;
import com.bravirex.AIDEColorSpaceTransform;
import com.bravirex.AIDEDecoder;
import com.bravirex.AIDEPackingType;
import com.bravirex.AIDETransparencyTransform;
import com.bravirex.AIDETransparencyType;
import com.bravirex.DecodeOptions;

public class AIDEFREDecoder {
    private AIDEDecoder decoder;
    private String fileName;
    private DecodeOptions decodeOptions;

    private AIDEContextGenerator freContext = null;

    /**
     * This stays true until CreateDecoder runs FetchTransparency.
     */
    boolean isTransparent = true;

    Thread myThread = null;

    /**
     * Constructor
     */
	public AIDEFREDecoder(AIDEContextGenerator theContext)
	{
		freContext = theContext;
	}

	/**
	 * The method to obtain the alpha information
	 * @return Whether the image has alpha information
	 */
	private boolean FetchTransparency()
	{
		// This reopens the file without eAIDETransparencyAlways, which the main decoder sets. The
		// answer therefore comes from transparencyDecoder rather than from decoder.
		DecodeOptions dOps = new DecodeOptions();
		dOps.SetBitDepth(AIDEBitDepthTransform.eAIDEBitDepthAs8);
		dOps.SetPackingType(AIDEPackingType.eAIDEInterleavedPacking);
		dOps.SetColorSpace(AIDEColorSpaceTransform.eAIDEColorSpaceAsBGR);
		dOps.SetPalette(true);
		// transparencyDecoder is not kept after the check.
		AIDEDecoder transparencyDecoder = new AIDEDecoder(fileName, dOps);
		if ( transparencyDecoder.GetTransparencyType().equals(AIDETransparencyType.eAIDEAlpha) )
			isTransparent = true;
		else
			isTransparent = false;
		
		return isTransparent;
	}

    /**
     * Create Decoder for the method calls.
     * @param inputFileName The image file that needs to be decoded
     */
	public void CreateDecoder(String inputFileName) throws Exception
	{		
		decodeOptions = new DecodeOptions();
		decodeOptions.SetBitDepth(AIDEBitDepthTransform.eAIDEBitDepthAs8);
		decodeOptions.SetPackingType(AIDEPackingType.eAIDEInterleavedPacking);
		decodeOptions.SetTransparency(AIDETransparencyTransform.eAIDETransparencyAlways) ;
		decodeOptions.SetColorSpace(AIDEColorSpaceTransform.eAIDEColorSpaceAsBGR);
		decodeOptions.SetPalette(true);
		decoder = new AIDEDecoder(inputFileName, decodeOptions);
		// This must be set before FetchTransparency, which opens the file by this name.
		fileName = inputFileName;
		FetchTransparency();
	}
    
	public void DecodeToBitmap(FREBitmapData bitmap) throws Throwable
	{
		bitmap.acquire();
		try {
			// The pointer, size and premultiplied flag are read while the bitmap is acquired.
			SetChildThread(AideFRE.GetPointer(bitmap.getBits()), AideFRE.GetSizeInBytes(bitmap.getBits()), bitmap.isPremultiplied());
			myThread.start();
			// The worker writes through the bitmap's address, so it must end before the release.
			myThread.join();
		} catch (Exception e) {
			bitmap.release();
			throw e;
		}
		bitmap.release();
	}
    /**
     * Get the encoded image height.
     * @return Height of the encoded image. 
     */
    public Integer GetHeight() 
    {
    	return decoder.GetImageSize().mHeight;
	}
    
    /**
     * Get the encoded image width.
     * @return Width of the encoded image. 
     */
    public Integer GetWidth()
    {
    	return decoder.GetImageSize().mWidth;
 	}
    
    /**
     * Check whether the decoded image contains Alpha channel.
     * @return Whether image contains Alpha channel.
     */
    public boolean HasTransparency() 
    {
    	return isTransparent; 
	}
    
    protected void SetChildThread(final long buffer, final long length, final boolean isPremult)
    {
    	myThread = new Thread()
    	{
    		// The fields capture decoder and freContext when the thread is built, so a later
    		// CreateDecoder does not change what this thread decodes.
    		AIDEDecoder dec = decoder;
    		AIDEContextGenerator context = freContext;
    		long workBuffer = buffer;
    		long workBufferLength = length;
    		boolean isPremul = isPremult;
    		public void run () 
    		{
				try {
					// Event order on success is progress "0", progress "100", then finished
					// "true". On failure it is progress "100", then error carrying the message, or
					// toString when the message is null.
					context.dispatchEvent("0","progress");
					// Decoding writes straight into the bitmap memory at workBuffer.
					// Premultiplication, when it runs, rewrites those same workBufferLength bytes.
					dec.FillInterleavedPixelPartBuffers(workBuffer);
					// Premultiply only for this format type code
					if ( ( dec.GetFormatType() == 1347307264 ) && isPremul)
						AideFRE.PreMultiplyBuffer(workBuffer, workBufferLength);
					context.dispatchEvent("100","progress");
					context.dispatchEvent("true", "finished");
				} catch (Throwable e) {
					e.printStackTrace();
					context.dispatchEvent("100","progress");
					String errString = e.toString();
					if( e.getMessage() != null )
						errString = e.getMessage();
					context.dispatchEvent(errString,"error");
				}
			}
		};
	}
}
