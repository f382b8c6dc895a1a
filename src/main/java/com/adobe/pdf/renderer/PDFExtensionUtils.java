package com.adobe.pdf.renderer;

import com.adobe.fre.FREObject;

/**
 * Argument checks and error reporting shared by the PDF extension's contexts.
 */
public class PDFExtensionUtils 
{
    /**
     * InterfaceError code for a wrong number of arguments.
     */
    public static final int INTERFACE_ERROR_ARG_COUNT = 5;
    /**
     * InterfaceError code for an argument of the wrong type.
     */
    public static final int INTERFACE_ERROR_ARG_TYPE = 6;

    /**
     * An error of the extension, by code: the PDFFacade status codes, 8 for a missing document or
     * result, 9 for an unusable result.
     */
    public static class ExtensionError extends RuntimeException 
    {
        public final int mCode;

        public ExtensionError(int code)
        {
            super("Extension error " + code);
            mCode = code;
        }
    }

    /**
     * An error in the arguments of a call: mArgument is the index of the offending argument, or -1
     * for their count.
     */
    public static class InterfaceError extends RuntimeException 
    {
        public final int mCode;
        public final int mArgument;

        public InterfaceError(int code, int argument)
        {
            super("Interface error " + code + " at argument " + argument);
            mCode = code;
            mArgument = argument;
        }
    }

    /**
     * The size of one page, in points.
     */
    public static class PageDimensions 
    {
        public final float mWidth;
        public final float mHeight;

        public PageDimensions(float width, float height)
        {
            mWidth = width;
            mHeight = height;
        }
    }

    /**
     * @throws InterfaceError When count is not expected.
     */
    public static void validateArgCount(int count, int expected)
    {
        if(count != expected)
        {
            throw new InterfaceError(INTERFACE_ERROR_ARG_COUNT, -1);
        }
    }

    /**
     * @return The int value of args[index].
     * @throws InterfaceError When it is not an int.
     */
    public static int validateIntArg(FREObject[] args, int index)
    {
        try
        {
            return args[index].getAsInt();
        }
        catch(RuntimeException e)
        {
            throw new InterfaceError(INTERFACE_ERROR_ARG_TYPE, index);
        }
    }

    /**
     * @return x, y, width and height of the rectangle in args[index].
     * @throws InterfaceError When it is not a rectangle.
     */
    public static double[] validateRectangleArg(FREObject[] args, int index)
    {
        String[] names = { "x", "y", "width", "height" };
        double[] rect = new double[names.length];
        try
        {
            for(int itr = 0; itr < names.length; itr++)
            {
                rect[itr] = args[index].getProperty(names[itr]).getAsDouble();
            }
        }
        catch(RuntimeException e)
        {
            throw new InterfaceError(INTERFACE_ERROR_ARG_TYPE, index);
        }
        return rect;
    }

    /**
     * Encodes an error's type and code for a status event, as "ExtensionError_8" or
     * "InterfaceError_7"; any other throwable is an internal error.
     */
    public static String getEncodedTypeAndErrorCode(Throwable throwable)
    {
        if(throwable instanceof InterfaceError)
        {
            return "InterfaceError_" + ((InterfaceError)throwable).mCode;
        }
        int code = PDFFacade.STATUS_INTERNAL_ERROR;
        if(throwable instanceof ExtensionError)
        {
            code = ((ExtensionError)throwable).mCode;
        }
        return "ExtensionError_" + code;
    }

    /**
     * @return An error object for the runtime: "code" as getEncodedTypeAndErrorCode gives it and
     * "message" saying what failed.
     */
    public static FREObject throwableToFREObject(Throwable throwable, String action)
    {
        FREObject error = new FREObject();
        error.setProperty("code", FREObject.newObject(getEncodedTypeAndErrorCode(throwable)));
        error.setProperty("message", FREObject.newObject("Error " + action + ": " + throwable.getMessage()));
        return error;
    }
}
