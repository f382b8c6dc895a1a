package com.bravirex.fre;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The image extension's context. Its functions are named after the public methods of
 * AIDEFREDecoder and AIDEFREEncoder and take their arguments in the same order; an error they
 * throw becomes an "error" event carrying its message.
 */
public class AIDEContextGenerator extends FREContext {
	private interface Body {
		FREObject run(FREObject[] args) throws Throwable;
	}

	private final AIDEFREDecoder decoder = new AIDEFREDecoder(this);
	private final AIDEFREEncoder encoder = new AIDEFREEncoder(this);
	private final Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

	AIDEContextGenerator() {
		Add("CreateDecoder", a -> { decoder.CreateDecoder(a[0].getAsString()); return null; });
		Add("DecodeToBitmap", a -> { decoder.DecodeToBitmap((FREBitmapData) a[0]); return null; });
		Add("GetWidth", a -> FREObject.newObject(decoder.GetWidth()));
		Add("GetHeight", a -> FREObject.newObject(decoder.GetHeight()));
		Add("HasTransparency", a -> FREObject.newObject(decoder.HasTransparency()));
		Add("EncodeToJpeg", a -> { encoder.EncodeToJpeg(a[0].getAsString(), (FREBitmapData) a[1], a[2].getAsInt(),
		                                                a[3].getAsBool(), a[4].getAsInt()); return null; });
		Add("EncodeToPng", a -> { encoder.EncodeToPng(a[0].getAsString(), (FREBitmapData) a[1], a[2].getAsBool()); return null; });
		Add("GetByteArray", a -> { encoder.GetByteArray((FREByteArray) a[0]); return null; });
		Add("GetImageSize", a -> FREObject.newObject(encoder.GetImageSize()));
		Add("ReleaseBuffer", a -> { encoder.ReleaseBuffer(); return null; });
	}

	private void Add(String name, Body body) {
		functions.put(name, (context, args) -> {
			try {
				return body.run(args);
			} catch (Throwable e) {
				dispatchEvent(e.getMessage() != null ? e.getMessage() : e.toString(), "error");
				return null;
			}
		});
	}

	/**
	 * Sends a status event to the runtime.
	 * 
	 * @param code
	 *            The event's code.
	 * @param level
	 *            "progress", "finished" or "error".
	 */
	public void dispatchEvent(String code, String level) {
		dispatchStatusEventAsync(code, level);
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		return functions;
	}

	/**
	 * Waits for a running encode, then frees its buffer.
	 */
	@Override
	public void dispose() {
		encoder.ReleaseBuffer();
	}
}
