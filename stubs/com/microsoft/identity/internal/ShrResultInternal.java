// Stand-in for the native core's Java boundary (a result record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class ShrResultInternal {
    private final AuthorizationHeaderResponse mAuthorizationHeaderResponse;
    private final TelemetryInternal mTelemetry;

    private ShrResultInternal(final AuthorizationHeaderResponse response, final TelemetryInternal telemetry) {
        mAuthorizationHeaderResponse = response;
        mTelemetry = telemetry;
    }

    public static ShrResultInternal create(final AuthorizationHeaderResponse response, final TelemetryInternal telemetry) {
        return new ShrResultInternal(response, telemetry);
    }

    public AuthorizationHeaderResponse getAuthorizationHeaderResponse() {
        return mAuthorizationHeaderResponse;
    }

    public TelemetryInternal getTelemetry() {
        return mTelemetry;
    }
}
