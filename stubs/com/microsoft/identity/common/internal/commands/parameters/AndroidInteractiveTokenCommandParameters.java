// Stand-in for the identity common library's parameters of an interactive token request on
// Android: the token request plus what the sign-in screen needs.
package com.microsoft.identity.common.internal.commands.parameters;

import android.app.Activity;

import com.microsoft.identity.common.internal.msafederation.google.SignInWithGoogleCredential;
import com.microsoft.identity.common.java.commands.parameters.TokenCommandParameters;
import com.microsoft.identity.common.java.providers.oauth2.OpenIdConnectPromptParameter;

import java.util.List;
import java.util.Map;

/**
 * Builds interactive request parameters through a self-typed builder layered on the token request
 * builder; of the fields it stores, only the login hint has a getter here, while the library class
 * exposes each of them (prompt, activity, extra query parameters and the rest).
 */
public class AndroidInteractiveTokenCommandParameters extends TokenCommandParameters {
    private final List<Map.Entry<String, String>> mExtraQueryStringParameters;
    private final String mLoginHint;
    private final OpenIdConnectPromptParameter mPrompt;
    private final boolean mSuppressBrokerAccountPicker;
    private final String mAccountTransferToken;
    private final Activity mActivity;
    private final SignInWithGoogleCredential mSignInWithGoogleCredential;

    private AndroidInteractiveTokenCommandParameters(final Builder<?> builder) {
        super(builder);
        mExtraQueryStringParameters = builder.mExtraQueryStringParameters;
        mLoginHint = builder.mLoginHint;
        mPrompt = builder.mPrompt;
        mSuppressBrokerAccountPicker = builder.mSuppressBrokerAccountPicker;
        mAccountTransferToken = builder.mAccountTransferToken;
        mActivity = builder.mActivity;
        mSignInWithGoogleCredential = builder.mSignInWithGoogleCredential;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Builder<?> builder() {
        return new Builder();
    }

    public String getLoginHint() {
        return mLoginHint;
    }

    public static class Builder<B extends Builder<B>> extends TokenCommandParameters.Builder<B> {
        private List<Map.Entry<String, String>> mExtraQueryStringParameters;
        private String mLoginHint;
        private OpenIdConnectPromptParameter mPrompt;
        private boolean mSuppressBrokerAccountPicker;
        private String mAccountTransferToken;
        private Activity mActivity;
        private SignInWithGoogleCredential mSignInWithGoogleCredential;

        public B extraQueryStringParameters(final List<Map.Entry<String, String>> extraQueryStringParameters) {
            mExtraQueryStringParameters = extraQueryStringParameters;
            return self();
        }

        public B loginHint(final String loginHint) {
            mLoginHint = loginHint;
            return self();
        }

        public B prompt(final OpenIdConnectPromptParameter prompt) {
            mPrompt = prompt;
            return self();
        }

        public B suppressBrokerAccountPicker(final boolean suppressBrokerAccountPicker) {
            mSuppressBrokerAccountPicker = suppressBrokerAccountPicker;
            return self();
        }

        public B accountTransferToken(final String accountTransferToken) {
            mAccountTransferToken = accountTransferToken;
            return self();
        }

        public B activity(final Activity activity) {
            mActivity = activity;
            return self();
        }

        public B signInWithGoogleCredential(final SignInWithGoogleCredential signInWithGoogleCredential) {
            mSignInWithGoogleCredential = signInWithGoogleCredential;
            return self();
        }

        @Override
        public AndroidInteractiveTokenCommandParameters build() {
            return new AndroidInteractiveTokenCommandParameters(this);
        }
    }
}
