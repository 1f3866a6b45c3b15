// Stand-in for the identity common library's authentication scheme (Bearer or proof of
// possession) that a token is requested for.
package com.microsoft.identity.common.java.authscheme;

public abstract class AbstractAuthenticationScheme {
    private final String mName;

    protected AbstractAuthenticationScheme(final String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
