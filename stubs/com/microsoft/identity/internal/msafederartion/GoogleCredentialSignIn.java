/*
 * Gets a Google credential for sign-in with a Google account and reports it through a callback on
 * a worker thread. Google sign-in is a sign-in service that is not rebuilt here: this plain
 * stand-in has no Google account picker, so for an activity and a Google client id it answers with
 * an unsigned ID token addressed to that client id, and without either it reports an exception.
 */
package com.microsoft.identity.internal.msafederartion;

import android.app.Activity;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.microsoft.identity.common.internal.msafederation.google.SignInWithGoogleCredential;
import com.microsoft.identity.internal.AsyncTask;
import com.microsoft.identity.internal.threading.ThreadManager;

import java.nio.charset.StandardCharsets;

public final class GoogleCredentialSignIn {
    private static final ThreadManager sThreadManager = new ThreadManager();

    public interface SignInCallBack {
        void onSignInResult(@Nullable SignInWithGoogleCredential credential, @Nullable Exception exception);
    }

    private GoogleCredentialSignIn() {
    }

    public static void getSignInWithGoogleCredntialAsync(@Nullable final Activity activity,
                                                         @Nullable final String clientId,
                                                         @NonNull final SignInCallBack callBack) {
        sThreadManager.startThread(new AsyncTask() {
            @Override
            public void execute() {
                signIn(activity, clientId, callBack);
            }
        });
    }

    private static void signIn(final Activity activity, final String clientId, final SignInCallBack callBack) {
        if (activity == null || clientId == null || clientId.isEmpty()) {
            callBack.onSignInResult(null, new IllegalArgumentException(
                    "Google sign-in needs an activity and a Google client id"));
            return;
        }
        final JsonObject claims = new JsonObject();
        claims.addProperty("iss", "https://accounts.google.com");
        claims.addProperty("aud", clientId);
        claims.addProperty("iat", System.currentTimeMillis() / 1000L);
        final int flags = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;
        callBack.onSignInResult(new SignInWithGoogleCredential(
                Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                        + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + "."),
                null);
    }
}
