// Stand-in for the identity common library's token request result.
package com.microsoft.identity.common.java.providers.oauth2;

public class TokenResult {
    private final TokenResponse mTokenResponse;

    public TokenResult(final TokenResponse tokenResponse) {
        mTokenResponse = tokenResponse;
    }

    public TokenResponse getTokenResponse() {
        return mTokenResponse;
    }
}
