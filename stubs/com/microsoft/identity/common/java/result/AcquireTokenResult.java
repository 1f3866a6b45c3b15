// Stand-in for the identity common library's token command result: the authentication result on
// success, with the token endpoint's result.
package com.microsoft.identity.common.java.result;

import com.microsoft.identity.common.java.providers.oauth2.TokenResult;

public class AcquireTokenResult {
    private final ILocalAuthenticationResult mLocalAuthenticationResult;
    private final TokenResult mTokenResult;

    public AcquireTokenResult(final ILocalAuthenticationResult localAuthenticationResult,
                              final TokenResult tokenResult) {
        mLocalAuthenticationResult = localAuthenticationResult;
        mTokenResult = tokenResult;
    }

    public Boolean getSucceeded() {
        return mLocalAuthenticationResult != null;
    }

    public ILocalAuthenticationResult getLocalAuthenticationResult() {
        return mLocalAuthenticationResult;
    }

    public TokenResult getTokenResult() {
        return mTokenResult;
    }
}
