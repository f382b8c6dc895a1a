// Stand-in for the runtime's bitmap: width * height 32-bit pixels in a direct buffer, bytes
// B, G, R, A, premultiplied. The bits can be read only while the bitmap is acquired.
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREBitmapData extends FREObject
{
    private final int mWidth;
    private final int mHeight;
    private final boolean mTransparent;
    private final ByteBuffer mBits;
    private boolean mAcquired;

    private FREBitmapData(int width, int height, boolean transparent, Byte[] fillColor)
    {
        mWidth = width;
        mHeight = height;
        mTransparent = transparent;
        mBits = ByteBuffer.allocateDirect(width * height * 4);
        for (int i = 0; i < mBits.capacity(); i++)
        {
            mBits.put(i, fillColor[i % 4]);
        }
    }

    /**
     * @param fillColor Every pixel's four bytes, in the order B, G, R, A.
     */
    public static FREBitmapData newBitmapData(int width, int height, boolean transparent, Byte[] fillColor)
    {
        return new FREBitmapData(width, height, transparent, fillColor);
    }

    public synchronized void acquire()
    {
        mAcquired = true;
    }

    public synchronized void release()
    {
        mAcquired = false;
    }

    public synchronized ByteBuffer getBits()
    {
        if (!mAcquired)
        {
            throw new IllegalStateException("BitmapData is not acquired");
        }
        return mBits.duplicate();
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public boolean hasAlpha()
    {
        return mTransparent;
    }

    public boolean isPremultiplied()
    {
        return true;
    }

    public void invalidateRect(int x, int y, int width, int height)
    {
    }
}
