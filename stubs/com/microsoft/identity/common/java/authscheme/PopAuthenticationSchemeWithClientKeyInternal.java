// Stand-in for the identity common library's proof-of-possession scheme bound to a key that the
// client holds, named by its key id.
package com.microsoft.identity.common.java.authscheme;

public class PopAuthenticationSchemeWithClientKeyInternal extends AbstractAuthenticationScheme {
    private final String mKid;

    public PopAuthenticationSchemeWithClientKeyInternal(final String kid) {
        super("PoP_With_Client_Key");
        mKid = kid;
    }

    public String getKid() {
        return mKid;
    }
}
