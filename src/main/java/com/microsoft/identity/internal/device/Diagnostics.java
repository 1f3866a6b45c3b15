/*
 * Static helpers that forward a diagnostic code and message to MsaDeviceDiagnosticLogger at a
 * fixed level, one helper per level. This lets the key factory and clock-skew store log without
 * building the logger's arguments themselves.
 */
package com.microsoft.identity.internal.device;

import com.microsoft.identity.internal.LogLevelInternal;
import com.microsoft.identity.internal.MsaDeviceDiagnosticLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Diagnostics {

    // Log an exception
    public static void logException(int code, Throwable exception) {

        // The PrintWriter collects the full stack trace into stringWriter. It is appended after
        // the message with a space, and a null message appears as the text null.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter, true);
        exception.printStackTrace(printWriter);

        String input = exception.getMessage() + " " + stringWriter.getBuffer().toString();

        MsaDeviceDiagnosticLogger.log(code, LogLevelInternal.ERROR, 0, "", input);
    }

    // Log given error string.
    public static void logError(int code, String error) {
        MsaDeviceDiagnosticLogger.log(code, LogLevelInternal.ERROR, 0, "", error);
    }

    // Log given warning string.
    public static void logWarning(int code, String warning) {
        MsaDeviceDiagnosticLogger.log(code, LogLevelInternal.WARNING, 0, "", warning);
    }

    // Log given info string.
    public static void logInfo(int code, String info) {
        MsaDeviceDiagnosticLogger.log(code, LogLevelInternal.INFO, 0, "", info);
    }

    // Log given debug string.
    public static void logDebug(int code, String debug) {
        MsaDeviceDiagnosticLogger.log(code, LogLevelInternal.DEBUG, 0, "", debug);
    }
}
