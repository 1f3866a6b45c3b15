// Stand-in for the identity common library's string helpers.
package com.microsoft.identity.common.java.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isNullOrEmpty(final String value) {
        return value == null || value.isEmpty();
    }
}
