// Stand-in for the runtime's extension interface: the runtime creates the extension, then its
// contexts by type, and disposes it when the extension is unloaded.
package com.adobe.fre;

public interface FREExtension
{
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
