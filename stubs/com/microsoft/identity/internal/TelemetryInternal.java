// Stand-in for the native core's Java boundary (implemented by the core and handed in; create gives a small Java implementation that keeps what it is told); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TelemetryInternal {
    /** The core's own version, reported as the SDK version in broker requests. */
    static final String CORE_VERSION = "1.0.0";

    public static TelemetryInternal create(final String api, final String clientId, final String correlationId) {
        return new TelemetryInternal() {
            private final Map<String, String> mFields = new HashMap<>();
            private final List<Integer> mExecutionFlow = new ArrayList<>();

            @Override
            public synchronized void appendExecutionFlow(final int tag) {
                mExecutionFlow.add(tag);
            }

            @Override
            public String getMsalVersion() {
                return CORE_VERSION;
            }

            @Override
            public synchronized void setField(final String name, final String value) {
                mFields.put(name, value);
            }

            @Override
            public synchronized String toString() {
                return "Telemetry(api=" + api + ", clientId=" + clientId + ", correlationId=" + correlationId
                        + ", fields=" + mFields + ", executionFlow=" + mExecutionFlow + ")";
            }
        };
    }

    public abstract void appendExecutionFlow(int tag);

    public abstract String getMsalVersion();

    public abstract void setField(String name, String value);
}
