/*
 * Sets the calling thread's diagnostic correlation id for the length of a storage call and puts
 * the previous one back on close, so nested calls restore their caller's context.
 */
package com.microsoft.identity.internal.utils;

public class DiagnosticContextGuard implements AutoCloseable {
    private static final ThreadLocal<String> sCorrelationId = new ThreadLocal<>();

    private final String mCorrelationId;
    private String mPreviousCorrelationId;
    private boolean mInitialized;

    public DiagnosticContextGuard(final String correlationId) {
        mCorrelationId = correlationId;
    }

    public static String getCorrelationId() {
        return sCorrelationId.get();
    }

    public void initialize() {
        mPreviousCorrelationId = sCorrelationId.get();
        sCorrelationId.set(mCorrelationId);
        mInitialized = true;
    }

    @Override
    public void close() {
        if (mInitialized) {
            sCorrelationId.set(mPreviousCorrelationId);
            mInitialized = false;
        }
    }
}
