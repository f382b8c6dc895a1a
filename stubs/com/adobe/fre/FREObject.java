// Stand-in for the runtime's object: an int, double, boolean or String value, or an object with
// named properties. A getter throws when the value is of another type.
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

public class FREObject
{
    private final Object mValue;
    private final Map<String, FREObject> mProperties = new HashMap<>();

    /**
     * An object without a value, holding named properties.
     */
    public FREObject()
    {
        this(null);
    }

    private FREObject(Object value)
    {
        mValue = value;
    }

    public static FREObject newObject(int value)
    {
        return new FREObject(value);
    }

    public static FREObject newObject(double value)
    {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value)
    {
        return new FREObject(value);
    }

    public static FREObject newObject(String value)
    {
        return new FREObject(value);
    }

    public int getAsInt()
    {
        return as(Integer.class);
    }

    /**
     * An int reads as a double too, as numbers do in the runtime.
     */
    public double getAsDouble()
    {
        return as(Number.class).doubleValue();
    }

    public boolean getAsBool()
    {
        return as(Boolean.class);
    }

    public String getAsString()
    {
        return as(String.class);
    }

    /**
     * @return The named property, or null when the object has none of that name.
     */
    public FREObject getProperty(String name)
    {
        return mProperties.get(name);
    }

    public void setProperty(String name, FREObject value)
    {
        mProperties.put(name, value);
    }

    private <T> T as(Class<T> type)
    {
        if (!type.isInstance(mValue))
        {
            throw new IllegalStateException("Type mismatch: not " + type.getSimpleName());
        }
        return type.cast(mValue);
    }
}
