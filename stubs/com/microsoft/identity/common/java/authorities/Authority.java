// Stand-in for the identity common library's authority: the URL of the token issuer.
package com.microsoft.identity.common.java.authorities;

import java.net.URI;

public class Authority {
    private final URI mAuthorityUri;

    private Authority(final URI authorityUri) {
        mAuthorityUri = authorityUri;
    }

    public static Authority getAuthorityFromAuthorityUrl(final String authorityUrl) {
        return new Authority(URI.create(authorityUrl));
    }

    public URI getAuthorityUri() {
        return mAuthorityUri;
    }
}
