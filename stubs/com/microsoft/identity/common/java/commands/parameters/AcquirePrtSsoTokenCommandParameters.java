// Stand-in for the identity common library's parameters of an SSO cookie request for an account.
package com.microsoft.identity.common.java.commands.parameters;

/**
 * build() copies the base builder's fields and then this builder's five, so later changes to the
 * builder do not reach the built object; the SSO URL and home account id are read back through
 * getters.
 */
public class AcquirePrtSsoTokenCommandParameters extends CommandParameters {
    private final String mRequestAuthority;
    private final String mSsoUrl;
    private final String mHomeAccountId;
    private final String mLocalAccountId;
    private final String mAccountName;

    private AcquirePrtSsoTokenCommandParameters(final Builder<?> builder) {
        super(builder);
        mRequestAuthority = builder.mRequestAuthority;
        mSsoUrl = builder.mSsoUrl;
        mHomeAccountId = builder.mHomeAccountId;
        mLocalAccountId = builder.mLocalAccountId;
        mAccountName = builder.mAccountName;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Builder<?> builder() {
        return new Builder();
    }

    public String getSsoUrl() {
        return mSsoUrl;
    }

    public String getHomeAccountId() {
        return mHomeAccountId;
    }

    public static class Builder<B extends Builder<B>> extends CommandParameters.Builder<B> {
        private String mRequestAuthority;
        private String mSsoUrl;
        private String mHomeAccountId;
        private String mLocalAccountId;
        private String mAccountName;

        public B requestAuthority(final String requestAuthority) {
            mRequestAuthority = requestAuthority;
            return self();
        }

        public B ssoUrl(final String ssoUrl) {
            mSsoUrl = ssoUrl;
            return self();
        }

        public B homeAccountId(final String homeAccountId) {
            mHomeAccountId = homeAccountId;
            return self();
        }

        public B localAccountId(final String localAccountId) {
            mLocalAccountId = localAccountId;
            return self();
        }

        public B accountName(final String accountName) {
            mAccountName = accountName;
            return self();
        }

        @Override
        public AcquirePrtSsoTokenCommandParameters build() {
            return new AcquirePrtSsoTokenCommandParameters(this);
        }
    }
}
