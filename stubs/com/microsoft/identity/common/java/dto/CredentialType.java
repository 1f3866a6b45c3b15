// Stand-in for the identity common library's credential type enum: the type names stored in records.
package com.microsoft.identity.common.java.dto;

public enum CredentialType {
    IdToken,
    AccessToken,
    AccessToken_With_AuthScheme,
    RefreshToken,
    PrimaryRefreshToken;

    /** The type whose name equals the text in any letter case, or null for null or unknown text. */
    public static CredentialType fromString(final String text) {
        if (text != null) {
            for (final CredentialType type : values()) {
                if (type.name().equalsIgnoreCase(text)) {
                    return type;
                }
            }
        }
        return null;
    }
}
