// Stand-in for the identity common library's Bearer authentication scheme.
package com.microsoft.identity.common.java.authscheme;

public class BearerAuthenticationSchemeInternal extends AbstractAuthenticationScheme {
    public BearerAuthenticationSchemeInternal() {
        super("Bearer");
    }
}
