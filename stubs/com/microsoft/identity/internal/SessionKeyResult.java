// Stand-in for the native core's Java boundary (a result record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class SessionKeyResult {
    private final SessionKey mSessionKey;
    private final ErrorInternal mError;

    private SessionKeyResult(final SessionKey sessionKey, final ErrorInternal error) {
        mSessionKey = sessionKey;
        mError = error;
    }

    public static SessionKeyResult createSuccess(final SessionKey sessionKey) {
        return new SessionKeyResult(sessionKey, null);
    }

    public static SessionKeyResult createError(final ErrorInternal error) {
        return new SessionKeyResult(null, error);
    }

    public SessionKey getSessionKey() {
        return mSessionKey;
    }

    public ErrorInternal getError() {
        return mError;
    }
}
