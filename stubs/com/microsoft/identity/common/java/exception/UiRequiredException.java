// Stand-in for the identity common library's exception for a request that needs the user.
package com.microsoft.identity.common.java.exception;

public class UiRequiredException extends ServiceException {
    public UiRequiredException(final String errorCode, final String message) {
        super(errorCode, message);
    }
}
