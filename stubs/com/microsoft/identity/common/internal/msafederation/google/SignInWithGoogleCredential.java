// Stand-in for the identity common library's Google credential, handed to the broker for sign-in
// with a Google account.
package com.microsoft.identity.common.internal.msafederation.google;

public class SignInWithGoogleCredential {
    private final String mIdToken;

    public SignInWithGoogleCredential(final String idToken) {
        mIdToken = idToken;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
