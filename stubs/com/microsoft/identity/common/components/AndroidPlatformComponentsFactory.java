// Stand-in for the identity common library's Android platform components: a context, a clock
// with the skew the device clock-skew store keeps, and a software RSA device PoP key.
package com.microsoft.identity.common.components;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.microsoft.identity.common.java.crypto.IDevicePopManager;
import com.microsoft.identity.common.java.interfaces.IPlatformComponents;
import com.microsoft.identity.common.java.util.IClockSkewManager;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * Signs proof-of-possession requests with a 2048-bit RSA key pair that is made in memory on first
 * use and kept for the life of the process, so a restart produces a new key, unlike the library,
 * which keeps the device PoP key in the Android Keystore.
 */
public final class AndroidPlatformComponentsFactory {
    private static KeyPair sDevicePopKey;

    private AndroidPlatformComponentsFactory() {
    }

    public static IPlatformComponents createFromContext(final Context context) {
        final Context appContext = context == null ? null : context.getApplicationContext();
        return new IPlatformComponents() {
            @Override
            public Context getContext() {
                return appContext;
            }

            @Override
            public IClockSkewManager getClockSkewManager() {
                return new IClockSkewManager() {
                    @Override
                    public long getAdjustedReferenceTime() {
                        long skewSeconds = 0;
                        if (appContext != null) {
                            skewSeconds = appContext.getSharedPreferences(
                                    "com.microsoft.identity.msa.device.clockskew", Context.MODE_PRIVATE)
                                    .getLong("ClockSkewSeconds", 0);
                        }
                        return System.currentTimeMillis() + skewSeconds * 1000L;
                    }
                };
            }

            @Override
            public IDevicePopManager getDefaultDevicePopManager() {
                return AndroidPlatformComponentsFactory::mintSignedHttpRequest;
            }
        };
    }

    public static IPlatformComponents createFromActivity(final Activity activity, final Fragment fragment) {
        return createFromContext(activity);
    }

    private static synchronized KeyPair devicePopKey() throws Exception {
        if (sDevicePopKey == null) {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            sDevicePopKey = generator.generateKeyPair();
        }
        return sDevicePopKey;
    }

    private static String mintSignedHttpRequest(final String httpMethod, final long timestampMillis,
                                                final URL requestUrl, final String nonce,
                                                final String clientClaims) throws Exception {
        final JsonObject header = new JsonObject();
        header.addProperty("alg", "RS256");
        header.addProperty("typ", "pop");
        final JsonObject payload = new JsonObject();
        payload.addProperty("m", httpMethod);
        payload.addProperty("u", requestUrl.getHost());
        payload.addProperty("p", requestUrl.getPath());
        payload.addProperty("nonce", nonce);
        payload.addProperty("ts", timestampMillis / 1000L);
        if (clientClaims != null && !clientClaims.isEmpty()) {
            payload.addProperty("client_claims", clientClaims);
        }
        final String signingInput = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encode(payload.toString().getBytes(StandardCharsets.UTF_8));
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(devicePopKey().getPrivate());
        signature.update(signingInput.getBytes(StandardCharsets.UTF_8));
        return signingInput + "." + encode(signature.sign());
    }

    private static String encode(final byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
