// Stand-in for the runtime's function interface: the runtime calls a context's function by name.
package com.adobe.fre;

public interface FREFunction
{
    FREObject call(FREContext context, FREObject[] args);
}
