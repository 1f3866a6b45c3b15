// Stand-in for the native core's Java boundary (a result record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class SessionKeyData {
    private final String mData;
    private final ErrorInternal mError;

    private SessionKeyData(final String data, final ErrorInternal error) {
        mData = data;
        mError = error;
    }

    public static SessionKeyData createSuccess(final String data) {
        return new SessionKeyData(data, null);
    }

    public static SessionKeyData createError(final ErrorInternal error) {
        return new SessionKeyData(null, error);
    }

    public String getData() {
        return mData;
    }

    public ErrorInternal getError() {
        return mError;
    }
}
