// Stand-in for the native core's Java boundary (a record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class BrokerSignOutResponse {
    private final boolean mSignedOut;
    private final TempError mError;

    public BrokerSignOutResponse(final boolean signedOut, final TempError error) {
        mSignedOut = signedOut;
        mError = error;
    }

    public boolean isSignedOut() {
        return mSignedOut;
    }

    public TempError getError() {
        return mError;
    }
}
