// Stand-in for the native core's Java boundary (an enum); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public enum CredentialTypeInternal {
    OAUTH2_ACCESS_TOKEN,
    OAUTH2_POP_ACCESS_TOKEN,
    OAUTH2_REFRESH_TOKEN,
    OAUTH2_PRIMARY_REFRESH_TOKEN,
    OIDC_ID_TOKEN
}
