// Stand-in for the native core's Java boundary (a result record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class ReadAccountResponse {
    private final AccountInternal mAccount;
    private final ErrorInternal mError;

    private ReadAccountResponse(final AccountInternal account, final ErrorInternal error) {
        mAccount = account;
        mError = error;
    }

    public static ReadAccountResponse createSuccess(final AccountInternal account) {
        return new ReadAccountResponse(account, null);
    }

    public static ReadAccountResponse createError(final ErrorInternal error) {
        return new ReadAccountResponse(null, error);
    }

    public AccountInternal getAccount() {
        return mAccount;
    }

    public ErrorInternal getError() {
        return mError;
    }
}
