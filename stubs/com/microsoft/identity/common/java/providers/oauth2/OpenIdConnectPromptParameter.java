// Stand-in for the identity common library's OpenID Connect prompt values.
package com.microsoft.identity.common.java.providers.oauth2;

public enum OpenIdConnectPromptParameter {
    UNSET,
    LOGIN
}
