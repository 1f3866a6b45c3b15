/*
 * Creates session transport keys and session keys, reporting failures as result objects with error
 * codes instead of throwing. A transport key is a fresh RSA pair. A session key is built either
 * from raw bytes or from a URL-safe Base64 string, which is decoded and then passed through the
 * same byte check. Nothing is stored, so loading a transport key always fails.
 */
package com.microsoft.identity.internal.session;

import android.text.TextUtils;
import android.util.Base64;

import com.microsoft.identity.internal.ErrorInternal;
import com.microsoft.identity.internal.SessionKeyResult;
import com.microsoft.identity.internal.SessionTransportKeyResult;
import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.TelemetryInternal;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SessionKeyFactory extends com.microsoft.identity.internal.SessionKeyFactory {
    /**
     * One random source, reused for every key pair this factory makes.
     */
    private final SecureRandom mSecureRandom = new SecureRandom();

    @Override
    public SessionTransportKeyResult generateSessionTransportKey() {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            // Each call makes a new 2048-bit pair, and no pair is cached.
            keyPairGenerator.initialize(2048, mSecureRandom);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            return SessionTransportKeyResult.createSuccess(new SessionTransportKeyImpl(keyPair));
        } catch (NoSuchAlgorithmException e) {
            return SessionTransportKeyResult.createError(ErrorInternal.create(574677771, StatusInternal.UNEXPECTED, 0L, "Could not generate a SessionTransportKey because the given RSA algorithm is not supported."));
        }
    }

    @Override
    public SessionTransportKeyResult loadSessionTransportKey(String s, String s1, String s2, TelemetryInternal telemetryInternal) {
        // Returns an error for every input, and the arguments are not read.
        return SessionTransportKeyResult.createError(ErrorInternal.create(506283549, StatusInternal.UNEXPECTED, 0L, "STK persistence is not implemented."));
    }

    @Override
    public SessionKeyResult generateSessionKeyFromBytes(byte[] bytes) {
        // Null and zero-length input are both rejected, so session keys built here are never
        // empty.
        if (bytes == null || bytes.length == 0) {
            return SessionKeyResult.createError(ErrorInternal.create(574678028, StatusInternal.UNEXPECTED, 0L, "Unable to load a session key"));
        }

        return SessionKeyResult.createSuccess(new SessionKeyImpl(bytes));
    }

    @Override
    public boolean isPersisted() {
        return false;
    }

    @Override
    public SessionKeyResult generateSessionKeyFromString(String rawSessionKey) {
        if (TextUtils.isEmpty(rawSessionKey)) {
            return SessionKeyResult.createError(ErrorInternal.create(574678029, StatusInternal.UNEXPECTED, 0L, "Unable to load a session key"));
        }

        byte[] sessionKeyBytes;
        try {
            // URL_SAFE expects '-' and '_' in place of '+' and '/', matching what
            // SessionKeyImpl.getRaw produces.
            sessionKeyBytes = Base64.decode(rawSessionKey, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (IllegalArgumentException e) {
            // Android's decoder throws IllegalArgumentException on malformed input, and that case
            // gets its own error code.
            return SessionKeyResult.createError(ErrorInternal.create(572274519, StatusInternal.UNEXPECTED, 0L, "Unable to base64 decode a session key"));
        }

        return generateSessionKeyFromBytes(sessionKeyBytes);
    }
}
