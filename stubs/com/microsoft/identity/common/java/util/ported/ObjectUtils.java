// Stand-in for the identity common library's null-safe object helpers.
package com.microsoft.identity.common.java.util.ported;

import java.util.Objects;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean equals(final Object first, final Object second) {
        return Objects.equals(first, second);
    }
}
