// Stand-in for the native core's Java boundary (a record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class EccKeyResponse {
    private final EccKey mKey;
    private final TempError mError;

    public EccKeyResponse(final EccKey key, final TempError error) {
        mKey = key;
        mError = error;
    }

    public EccKey getKey() {
        return mKey;
    }

    public TempError getError() {
        return mError;
    }
}
