/*
 * Guards personally identifiable text in logs and error messages. PII passes a value through only
 * when the process allows PII logging (system property identity.allowPii set to true); otherwise
 * it gives a placeholder that keeps only whether a value was present.
 */
package com.microsoft.identity.internal.utils;

public final class AndroidLoggingUtils {
    private AndroidLoggingUtils() {
    }

    public static String PII(final String value) {
        if (value == null || Boolean.getBoolean("identity.allowPii")) {
            return value;
        }
        return "(pii)";
    }
}
