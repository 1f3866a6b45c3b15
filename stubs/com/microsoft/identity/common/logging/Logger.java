// Stand-in for the identity common library's logger: writes to android.util.Log.
package com.microsoft.identity.common.logging;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void verbose(final String tag, final String message) {
        Log.v(tag, message);
    }

    public static void info(final String tag, final String message) {
        Log.i(tag, message);
    }

    public static void info(final String tag, final String correlationId, final String message) {
        Log.i(tag, "[" + correlationId + "] " + message);
    }

    /**
     * The library's logger drops PII messages unless PII logging is allowed. This stub always logs
     * them.
     */
    public static void infoPII(final String tag, final String correlationId, final String message) {
        info(tag, correlationId, message);
    }

    public static void warn(final String tag, final String message) {
        Log.w(tag, message);
    }

    public static void warn(final String tag, final String correlationId, final String message) {
        Log.w(tag, "[" + correlationId + "] " + message);
    }

    public static void error(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
