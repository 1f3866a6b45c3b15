// Stand-in for the identity common library's base exception: carries an error code, message and
// optional sub error and server telemetry codes.
package com.microsoft.identity.common.java.exception;

public class BaseException extends Exception {
    private final String mErrorCode;
    private String mSubErrorCode;
    private String mCliTelemErrorCode;
    private String mCliTelemSubErrorCode;

    public BaseException(final String errorCode, final String message) {
        this(errorCode, message, null);
    }

    public BaseException(final String errorCode, final String message, final Throwable cause) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getSubErrorCode() {
        return mSubErrorCode;
    }

    public void setSubErrorCode(final String subErrorCode) {
        mSubErrorCode = subErrorCode;
    }

    public String getCliTelemErrorCode() {
        return mCliTelemErrorCode;
    }

    public void setCliTelemErrorCode(final String code) {
        mCliTelemErrorCode = code;
    }

    public String getCliTelemSubErrorCode() {
        return mCliTelemSubErrorCode;
    }

    public void setCliTelemSubErrorCode(final String code) {
        mCliTelemSubErrorCode = code;
    }
}
