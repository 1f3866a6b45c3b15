// Stand-in for the identity common library's parameters of a signed HTTP request (SHR) for an
// account.
package com.microsoft.identity.common.java.commands.parameters;

import com.microsoft.identity.common.java.authscheme.PopAuthenticationSchemeInternal;

public class GenerateShrCommandParameters extends CommandParameters {
    private final String mHomeAccountId;
    private final PopAuthenticationSchemeInternal mPopParameters;

    private GenerateShrCommandParameters(final Builder<?> builder) {
        super(builder);
        mHomeAccountId = builder.mHomeAccountId;
        mPopParameters = builder.mPopParameters;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Builder<?> builder() {
        return new Builder();
    }

    public String getHomeAccountId() {
        return mHomeAccountId;
    }

    public PopAuthenticationSchemeInternal getPopParameters() {
        return mPopParameters;
    }

    public static class Builder<B extends Builder<B>> extends CommandParameters.Builder<B> {
        private String mHomeAccountId;
        private PopAuthenticationSchemeInternal mPopParameters;

        public B homeAccountId(final String homeAccountId) {
            mHomeAccountId = homeAccountId;
            return self();
        }

        public B popParameters(final PopAuthenticationSchemeInternal popParameters) {
            mPopParameters = popParameters;
            return self();
        }

        @Override
        public GenerateShrCommandParameters build() {
            return new GenerateShrCommandParameters(this);
        }
    }
}
