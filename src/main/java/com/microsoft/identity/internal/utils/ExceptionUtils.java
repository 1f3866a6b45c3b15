/*
 * Turns exceptions into the text and ErrorInternal values handed back to the core.
 */
package com.microsoft.identity.internal.utils;

import com.microsoft.identity.internal.ErrorInternal;
import com.microsoft.identity.internal.StatusInternal;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /**
     * The exception's class name and message, followed by those of each cause, for example
     * "java.io.IOException: closed; caused by java.net.SocketException: reset".
     */
    public static String formatExceptionMessage(final Throwable exception) {
        final StringBuilder builder = new StringBuilder();
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current != exception) {
                builder.append("; caused by ");
            }
            builder.append(current.getClass().getName());
            if (current.getMessage() != null) {
                builder.append(": ").append(current.getMessage());
            }
            if (current.getCause() == current) {
                break;
            }
        }
        return builder.toString();
    }

    /**
     * The printed stack trace of the exception; with includeCauses false only its own frames,
     * without the "Caused by" sections.
     */
    public static String getStackTracesFromException(final Throwable exception, final boolean includeCauses) {
        if (includeCauses) {
            final StringWriter writer = new StringWriter();
            exception.printStackTrace(new PrintWriter(writer, true));
            return writer.toString();
        }
        final StringBuilder builder = new StringBuilder(exception.toString());
        for (final StackTraceElement element : exception.getStackTrace()) {
            builder.append("\n\tat ").append(element);
        }
        return builder.toString();
    }

    public static ErrorInternal createErrorFromException(final int tag, final StatusInternal status,
                                                         final Exception exception, final String message) {
        return ErrorInternal.create(tag, status, 0, message + ": " + formatExceptionMessage(exception));
    }
}
