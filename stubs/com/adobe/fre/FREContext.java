// Stand-in for the runtime's extension context: the functions it offers by name, and status
// events that go to the host that created the context.
package com.adobe.fre;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext
{
    private volatile BiConsumer<String, String> mEventHandler;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /**
     * The host's receiver of this context's status events, as (code, level).
     */
    public void setEventHandler(BiConsumer<String, String> handler)
    {
        mEventHandler = handler;
    }

    /**
     * Hands the event to the host, on the calling thread.
     */
    public void dispatchStatusEventAsync(String code, String level)
    {
        BiConsumer<String, String> handler = mEventHandler;
        if (handler != null)
        {
            handler.accept(code, level);
        }
    }
}
