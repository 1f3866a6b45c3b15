// Stand-in for the identity common library's exception for a failed exchange with the broker
// app: a category tells where the exchange failed.
package com.microsoft.identity.common.exception;

import com.microsoft.identity.common.java.exception.BaseException;

public class BrokerCommunicationException extends BaseException {
    public enum Category {
        OPERATION_NOT_SUPPORTED_ON_CLIENT_SIDE,
        OPERATION_NOT_SUPPORTED_ON_SERVER_SIDE,
        CONNECTION_ERROR
    }

    private final Category mCategory;

    public BrokerCommunicationException(final Category category, final String message) {
        super(category.toString(), message);
        mCategory = category;
    }

    public Category getCategory() {
        return mCategory;
    }
}
