// Stand-in for the native core's Java boundary (a result record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

import java.util.ArrayList;

public class SsoTokenResultInternal {
    private final ArrayList<SsoTokenItemInternal> mSsoTokens;
    private final ErrorInternal mError;

    private SsoTokenResultInternal(final ArrayList<SsoTokenItemInternal> ssoTokens, final ErrorInternal error) {
        mSsoTokens = ssoTokens;
        mError = error;
    }

    public static SsoTokenResultInternal createSuccess(final ArrayList<SsoTokenItemInternal> ssoTokens) {
        return new SsoTokenResultInternal(ssoTokens, null);
    }

    public static SsoTokenResultInternal createError(final ErrorInternal error) {
        return new SsoTokenResultInternal(null, error);
    }

    public ArrayList<SsoTokenItemInternal> getSsoTokens() {
        return mSsoTokens;
    }

    public ErrorInternal getError() {
        return mError;
    }
}
