// Stand-in for the identity common library's parameters of an account removal.
package com.microsoft.identity.common.java.commands.parameters;

import com.microsoft.identity.common.java.dto.AccountRecord;

import java.util.List;

public class RemoveAccountCommandParameters extends CommandParameters {
    private final AccountRecord mAccount;
    private final List<?> mBrowserSafeList;

    private RemoveAccountCommandParameters(final Builder<?> builder) {
        super(builder);
        mAccount = builder.mAccount;
        mBrowserSafeList = builder.mBrowserSafeList;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Builder<?> builder() {
        return new Builder();
    }

    public AccountRecord getAccount() {
        return mAccount;
    }

    public static class Builder<B extends Builder<B>> extends CommandParameters.Builder<B> {
        private AccountRecord mAccount;
        private List<?> mBrowserSafeList;

        public B account(final AccountRecord account) {
            mAccount = account;
            return self();
        }

        public B browserSafeList(final List<?> browserSafeList) {
            mBrowserSafeList = browserSafeList;
            return self();
        }

        @Override
        public RemoveAccountCommandParameters build() {
            return new RemoveAccountCommandParameters(this);
        }
    }
}
