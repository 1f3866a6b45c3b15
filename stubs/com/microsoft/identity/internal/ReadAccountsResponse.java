// Stand-in for the native core's Java boundary (a result record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

import java.util.ArrayList;

public class ReadAccountsResponse {
    private final ArrayList<AccountInternal> mAccounts;
    private final ErrorInternal mError;

    private ReadAccountsResponse(final ArrayList<AccountInternal> accounts, final ErrorInternal error) {
        mAccounts = accounts;
        mError = error;
    }

    public static ReadAccountsResponse createSuccess(final ArrayList<AccountInternal> accounts) {
        return new ReadAccountsResponse(accounts, null);
    }

    public static ReadAccountsResponse createError(final ErrorInternal error) {
        return new ReadAccountsResponse(null, error);
    }

    public ArrayList<AccountInternal> getAccounts() {
        return mAccounts;
    }

    public ErrorInternal getError() {
        return mError;
    }
}
