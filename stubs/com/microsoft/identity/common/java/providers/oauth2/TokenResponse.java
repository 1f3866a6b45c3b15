// Stand-in for the identity common library's token endpoint response: the parameters beyond the
// standard ones.
package com.microsoft.identity.common.java.providers.oauth2;

import java.util.List;
import java.util.Map;

public class TokenResponse {
    private final List<Map.Entry<String, String>> mExtraParameters;

    public TokenResponse(final List<Map.Entry<String, String>> extraParameters) {
        mExtraParameters = extraParameters;
    }

    public List<Map.Entry<String, String>> getExtraParameters() {
        return mExtraParameters;
    }
}
