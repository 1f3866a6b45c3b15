// Stand-in for the identity common library's parameters of a token request: the authority,
// account, scopes and scheme that silent and interactive requests share.
package com.microsoft.identity.common.java.commands.parameters;

import com.microsoft.identity.common.java.authorities.Authority;
import com.microsoft.identity.common.java.authscheme.AbstractAuthenticationScheme;
import com.microsoft.identity.common.java.dto.AccountRecord;

import java.util.Set;

public class TokenCommandParameters extends CommandParameters {
    private final Authority mAuthority;
    private final AccountRecord mAccount;
    private final AbstractAuthenticationScheme mAuthenticationScheme;
    private final String mClaimsRequestJson;
    private final boolean mForceRefresh;
    private final Set<String> mScopes;
    private final String mChildClientId;
    private final String mChildRedirectUri;

    protected TokenCommandParameters(final Builder<?> builder) {
        super(builder);
        mAuthority = builder.mAuthority;
        mAccount = builder.mAccount;
        mAuthenticationScheme = builder.mAuthenticationScheme;
        mClaimsRequestJson = builder.mClaimsRequestJson;
        mForceRefresh = builder.mForceRefresh;
        mScopes = builder.mScopes;
        mChildClientId = builder.mChildClientId;
        mChildRedirectUri = builder.mChildRedirectUri;
    }

    public Authority getAuthority() {
        return mAuthority;
    }

    public AccountRecord getAccount() {
        return mAccount;
    }

    public AbstractAuthenticationScheme getAuthenticationScheme() {
        return mAuthenticationScheme;
    }

    public Set<String> getScopes() {
        return mScopes;
    }

    public static class Builder<B extends Builder<B>> extends CommandParameters.Builder<B> {
        private Authority mAuthority;
        private AccountRecord mAccount;
        private AbstractAuthenticationScheme mAuthenticationScheme;
        private String mClaimsRequestJson;
        private boolean mForceRefresh;
        private Set<String> mScopes;
        private String mChildClientId;
        private String mChildRedirectUri;

        public B authority(final Authority authority) {
            mAuthority = authority;
            return self();
        }

        public B account(final AccountRecord account) {
            mAccount = account;
            return self();
        }

        public B authenticationScheme(final AbstractAuthenticationScheme authenticationScheme) {
            mAuthenticationScheme = authenticationScheme;
            return self();
        }

        public B claimsRequestJson(final String claimsRequestJson) {
            mClaimsRequestJson = claimsRequestJson;
            return self();
        }

        public B forceRefresh(final boolean forceRefresh) {
            mForceRefresh = forceRefresh;
            return self();
        }

        public B scopes(final Set<String> scopes) {
            mScopes = scopes;
            return self();
        }

        public B childClientId(final String childClientId) {
            mChildClientId = childClientId;
            return self();
        }

        public B childRedirectUri(final String childRedirectUri) {
            mChildRedirectUri = childRedirectUri;
            return self();
        }

        @Override
        public TokenCommandParameters build() {
            return new TokenCommandParameters(this);
        }
    }
}
