// Stand-in for the identity common library's client-side exception.
package com.microsoft.identity.common.java.exception;

public class ClientException extends BaseException {
    public ClientException(final String errorCode, final String message) {
        super(errorCode, message);
    }

    public ClientException(final String errorCode, final String message, final Throwable cause) {
        super(errorCode, message, cause);
    }
}
