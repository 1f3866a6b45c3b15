// Stand-in for the identity common library's in-process broadcaster: callbacks registered under
// an alias receive the property bags broadcast to it.
package com.microsoft.identity.common.java.util.ported;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum LocalBroadcaster {
    INSTANCE;

    public interface IReceiverCallback {
        void onReceive(PropertyBag propertyBag);
    }

    private final Map<String, IReceiverCallback> mCallbacks = new ConcurrentHashMap<>();

    public void registerCallback(final String alias, final IReceiverCallback callback) {
        mCallbacks.put(alias, callback);
    }

    public void unregisterCallback(final String alias) {
        mCallbacks.remove(alias);
    }

    public void broadcast(final String alias, final PropertyBag propertyBag) {
        final IReceiverCallback callback = mCallbacks.get(alias);
        if (callback != null) {
            callback.onReceive(propertyBag);
        }
    }
}
