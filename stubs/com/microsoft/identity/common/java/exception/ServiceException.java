// Stand-in for the identity common library's exception for an error the token service returned.
package com.microsoft.identity.common.java.exception;

public class ServiceException extends BaseException {
    public ServiceException(final String errorCode, final String message) {
        super(errorCode, message);
    }
}
