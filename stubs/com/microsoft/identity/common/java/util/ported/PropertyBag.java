// Stand-in for the identity common library's property bag carried by local broadcasts.
package com.microsoft.identity.common.java.util.ported;

import java.util.HashMap;
import java.util.Map;

public class PropertyBag {
    private final Map<String, Object> mProperties = new HashMap<>();

    public void put(final String key, final Object value) {
        mProperties.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(final String key, final T defaultValue) {
        final Object value = mProperties.get(key);
        return value == null ? defaultValue : (T) value;
    }
}
