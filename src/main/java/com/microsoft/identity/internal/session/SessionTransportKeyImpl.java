/*
 * Wraps an RSA key pair. The public half is published as a JSON Web Key, and the private half
 * unwraps a session key that is sent back encrypted to it. The decrypted bytes become a
 * SessionKeyImpl.
 */
package com.microsoft.identity.internal.session;

import android.util.Base64;

import com.microsoft.identity.internal.ErrorInternal;
import com.microsoft.identity.internal.SessionKeyResult;
import com.microsoft.identity.internal.SessionTransportKey;
import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.TelemetryInternal;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SessionTransportKeyImpl extends SessionTransportKey {
    private final KeyPair mKeyPair;
    private final RSAPublicKey mPublicKey;

    public SessionTransportKeyImpl(KeyPair keyPair) {
        mKeyPair = keyPair;
        // The cast requires an RSA key pair, which is what SessionKeyFactory passes.
        mPublicKey = (RSAPublicKey)keyPair.getPublic();
    }

    @Override
    public String getStkJwk() {
        // Both numbers go out as big-endian bytes in URL-safe Base64 without padding; for example,
        // the common exponent 65537 is the bytes 01 00 01, which encode to "AQAB".
        final String e = Base64.encodeToString(mPublicKey.getPublicExponent().toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        // toByteArray adds a sign byte of zero when the top bit is set; the unsigned modulus drops it.
        byte[] modulus = mPublicKey.getModulus().toByteArray();
        if (modulus.length > 1 && modulus[0] == 0) {
            modulus = Arrays.copyOfRange(modulus, 1, modulus.length);
        }
        final String n = Base64.encodeToString(modulus, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        // The members appear in lexicographic order with no whitespace.
        return String.format("{\"e\":\"%s\",\"kty\":\"RSA\",\"n\":\"%s\"}", e, n);
    }

    @Override
    public SessionKeyResult createSessionKeyFromJwe(String jwe, TelemetryInternal telemetry) {
        final Cipher cipher;
        try {
            final byte[] keyBytes = Base64.decode(jwe, Base64.NO_WRAP | Base64.URL_SAFE);

            // RSA with OAEP padding using SHA-1 and MGF1; the sender must have encrypted with the
            // same padding.
            cipher = Cipher.getInstance("RSA/NONE/OAEPwithSHA1andMGF1Padding");

            cipher.init(Cipher.DECRYPT_MODE, mKeyPair.getPrivate());
            cipher.update(keyBytes);
            byte[] decryptedSessionKeyBytes = cipher.doFinal();
            return SessionKeyResult.createSuccess(new SessionKeyImpl(decryptedSessionKeyBytes));
        } catch (NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | IllegalArgumentException e) {
            // Every caught crypto failure, and input that is not Base64, maps to one error code,
            // and the exception text is not kept.
            return SessionKeyResult.createError(ErrorInternal.create(574677770, StatusInternal.UNEXPECTED, 0L, "Decrypt sessionkey failed."));
        }
    }
}
