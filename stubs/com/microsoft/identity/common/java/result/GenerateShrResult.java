// Stand-in for the identity common library's signed HTTP request result: the SHR, or an error.
package com.microsoft.identity.common.java.result;

public class GenerateShrResult {
    private final String mShr;
    private final String mErrorCode;
    private final String mErrorMessage;

    public GenerateShrResult(final String shr, final String errorCode, final String errorMessage) {
        mShr = shr;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getShr() {
        return mShr;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
