// Stand-in for the native core's Java boundary (a result record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class AuthorizationHeaderResponse {
    private final String mHeader;
    private final ErrorInternal mError;

    private AuthorizationHeaderResponse(final String header, final ErrorInternal error) {
        mHeader = header;
        mError = error;
    }

    public static AuthorizationHeaderResponse createSuccess(final String header, final TelemetryInternal telemetry) {
        return new AuthorizationHeaderResponse(header, null);
    }

    public static AuthorizationHeaderResponse createError(final ErrorInternal error) {
        return new AuthorizationHeaderResponse(null, error);
    }

    public String getHeader() {
        return mHeader;
    }

    public ErrorInternal getError() {
        return mError;
    }
}
