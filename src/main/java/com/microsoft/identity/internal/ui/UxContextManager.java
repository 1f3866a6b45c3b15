/*
 * Process-wide registry that gives each registered UxContext an integer handle, which the core
 * passes back in its requests.
 */
package com.microsoft.identity.internal.ui;

import java.util.HashMap;
import java.util.Map;

public final class UxContextManager {
    private static final UxContextManager INSTANCE = new UxContextManager();

    private final Map<Integer, UxContext> mContexts = new HashMap<>();
    private int mNextHandle = 1;

    private UxContextManager() {
    }

    public static UxContextManager getInstance() {
        return INSTANCE;
    }

    public synchronized int registerUxContext(final UxContext uxContext) {
        final int handle = mNextHandle++;
        mContexts.put(handle, uxContext);
        return handle;
    }

    public synchronized UxContext getUxContext(final int handle) {
        return mContexts.get(handle);
    }
}
