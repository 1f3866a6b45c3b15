// Stand-in for the native core's Java boundary (a result record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

import java.util.ArrayList;

public class ReadCredentialsResponse {
    private final ArrayList<CredentialInternal> mCredentials;
    private final ErrorInternal mError;

    private ReadCredentialsResponse(final ArrayList<CredentialInternal> credentials, final ErrorInternal error) {
        mCredentials = credentials;
        mError = error;
    }

    public static ReadCredentialsResponse createSuccess(final ArrayList<CredentialInternal> credentials) {
        return new ReadCredentialsResponse(credentials, null);
    }

    public static ReadCredentialsResponse createError(final ErrorInternal error) {
        return new ReadCredentialsResponse(null, error);
    }

    public ArrayList<CredentialInternal> getCredentials() {
        return mCredentials;
    }

    public ErrorInternal getError() {
        return mError;
    }
}
