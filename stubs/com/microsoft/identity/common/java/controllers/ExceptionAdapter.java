// Stand-in for the identity common library's exception adapter: the exception for a token
// command that gave no authentication result.
package com.microsoft.identity.common.java.controllers;

import com.microsoft.identity.common.java.commands.parameters.CommandParameters;
import com.microsoft.identity.common.java.exception.BaseException;
import com.microsoft.identity.common.java.exception.ClientException;
import com.microsoft.identity.common.java.result.AcquireTokenResult;

public final class ExceptionAdapter {
    private ExceptionAdapter() {
    }

    public static BaseException exceptionFromAcquireTokenResult(final AcquireTokenResult result,
                                                                final CommandParameters parameters) {
        return new ClientException("unknown_error",
                "The broker returned no authentication result for client " + parameters.getClientId());
    }
}
