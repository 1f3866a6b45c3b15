// Stand-in for the native core's Java boundary (the core's diagnostic log, written to android.util.Log); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

import android.util.Log;

public abstract class MsaDeviceDiagnosticLogger {
    public static void log(final int code, final LogLevelInternal level, final int threadId, final String scope,
                           final String message) {
        final String text = code + " " + scope + " " + message;
        switch (level) {
            case ERROR:
                Log.e("MsaDevice", text);
                break;
            case WARNING:
                Log.w("MsaDevice", text);
                break;
            case INFO:
                Log.i("MsaDevice", text);
                break;
            default:
                Log.d("MsaDevice", text);
                break;
        }
    }
}
