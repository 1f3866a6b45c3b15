// Stand-in for the native core's Java boundary (a result record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class SessionTransportKeyResult {
    private final SessionTransportKey mSessionTransportKey;
    private final ErrorInternal mError;

    private SessionTransportKeyResult(final SessionTransportKey sessionTransportKey, final ErrorInternal error) {
        mSessionTransportKey = sessionTransportKey;
        mError = error;
    }

    public static SessionTransportKeyResult createSuccess(final SessionTransportKey sessionTransportKey) {
        return new SessionTransportKeyResult(sessionTransportKey, null);
    }

    public static SessionTransportKeyResult createError(final ErrorInternal error) {
        return new SessionTransportKeyResult(null, error);
    }

    public SessionTransportKey getSessionTransportKey() {
        return mSessionTransportKey;
    }

    public ErrorInternal getError() {
        return mError;
    }
}
