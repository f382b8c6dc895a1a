// Stand-in for the runtime's byte array: its length is set by the host, and its bytes are a
// direct buffer that can be read only while the array is acquired.
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREByteArray extends FREObject
{
    private final ByteBuffer mBytes;
    private boolean mAcquired;

    private FREByteArray(int length)
    {
        mBytes = ByteBuffer.allocateDirect(length);
    }

    public static FREByteArray newByteArray(int length)
    {
        return new FREByteArray(length);
    }

    public synchronized void acquire()
    {
        mAcquired = true;
    }

    public synchronized void release()
    {
        mAcquired = false;
    }

    public synchronized ByteBuffer getBytes()
    {
        if (!mAcquired)
        {
            throw new IllegalStateException("ByteArray is not acquired");
        }
        return mBytes.duplicate();
    }
}
