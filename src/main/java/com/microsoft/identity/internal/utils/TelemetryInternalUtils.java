/*
 * Null-safe helpers that record execution-flow tags, and a status that goes with a tag, on the
 * telemetry object of a call.
 */
package com.microsoft.identity.internal.utils;

import com.microsoft.identity.internal.TelemetryInternal;

public final class TelemetryInternalUtils {
    private TelemetryInternalUtils() {
    }

    public static void AddTelemetryExecutionFlow(final int tag, final TelemetryInternal telemetry) {
        if (telemetry != null) {
            telemetry.appendExecutionFlow(tag);
        }
    }

    public static void AddTelemetryExecutionFlowWithStatus(final int tag, final int status,
                                                           final TelemetryInternal telemetry) {
        if (telemetry != null) {
            telemetry.appendExecutionFlow(tag);
            telemetry.setField("execution_flow_status_" + tag, Integer.toString(status));
        }
    }
}
