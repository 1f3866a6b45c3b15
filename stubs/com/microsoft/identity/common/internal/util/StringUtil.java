// Stand-in for the identity common library's Android string helpers.
package com.microsoft.identity.common.internal.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }
}
