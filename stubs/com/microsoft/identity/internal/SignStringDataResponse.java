// Stand-in for the native core's Java boundary (a result record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class SignStringDataResponse {
    private final byte[] mSignature;
    private final ErrorInternal mError;

    private SignStringDataResponse(final byte[] signature, final ErrorInternal error) {
        mSignature = signature;
        mError = error;
    }

    public static SignStringDataResponse createSuccess(final byte[] signature) {
        return new SignStringDataResponse(signature, null);
    }

    public static SignStringDataResponse createError(final ErrorInternal error) {
        return new SignStringDataResponse(null, error);
    }

    public byte[] getSignature() {
        return mSignature;
    }

    public ErrorInternal getError() {
        return mError;
    }
}
