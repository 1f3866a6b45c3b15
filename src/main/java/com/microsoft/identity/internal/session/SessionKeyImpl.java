/*
 * Holds a symmetric session key and uses it only as input to key derivation. Each operation
 * derives a key from the caller's context bytes, then either signs a message with HMAC-SHA256 or
 * decrypts AES-GCM data through AesGcm. Results and failures come back as SessionKeyData values,
 * and getRaw gives the key in the Base64 form the factory accepts.
 */
package com.microsoft.identity.internal.session;

import android.util.Base64;

import com.microsoft.identity.internal.ErrorInternal;
import com.microsoft.identity.internal.SessionKey;
import com.microsoft.identity.internal.SessionKeyData;
import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.TelemetryInternal;
import com.microsoft.identity.internal.crypto.SP800108;
import com.microsoft.identity.internal.utils.AndroidLoggingUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SessionKeyImpl extends SessionKey {
    /**
     * The caller's array is stored as given, so later changes to it change this key.
     */
    private final byte[] mSessionKeyBytes;

    public SessionKeyImpl(byte[] sessionKeyBytes) {
        mSessionKeyBytes = sessionKeyBytes;
    }

    @Override
    public SessionKeyData createVerifySignature(byte[] context, String message, TelemetryInternal telemetry) {
        // A new derivation object is built on each call, so no derived-key state is shared between
        // calls.
        final SP800108 sp800108 = new SP800108(mSessionKeyBytes);
        try {
            // Compute for a separate signing key
            final byte[] signingKey = sp800108.computeKDFInCounterMode(context);
            // The derived bytes become the HMAC-SHA256 key, so the message is never signed with
            // the session key itself.
            final SecretKeySpec secretKey = new SecretKeySpec(signingKey, "HmacSHA256");

            // Init the MAC
            final Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            // The message is hashed as UTF-8, and the 32-byte MAC is encoded URL-safe without
            // padding or line breaks, giving 43 characters.
            sha256_HMAC.init(secretKey);

            // Update with the plaintext
            sha256_HMAC.update(message.getBytes(Charset.forName("UTF-8")));

            // Create the signature
            return SessionKeyData.createSuccess(Base64.encodeToString(sha256_HMAC.doFinal(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
            return SessionKeyData.createError(ErrorInternal.create(574678027, StatusInternal.UNEXPECTED, 0L, String.format("Unable to create an RSA public key: %s", AndroidLoggingUtils.PII(e.getMessage()))));
        }
    }

    @Override
    public SessionKeyData decryptUsingAuthenticatedAes(byte[] secretText, byte[] context, byte[] initializationVector, byte[] authenticationTag, byte[] additionalAuthenticatedData, TelemetryInternal telemetry) {
        // Every array must be non-null and non-empty; if any one fails this, an error is returned
        // before key derivation runs.
        if (secretText == null || context == null || initializationVector == null || authenticationTag == null || additionalAuthenticatedData == null || secretText.length == 0 || context.length == 0 || initializationVector.length == 0 || authenticationTag.length == 0 || additionalAuthenticatedData.length == 0) {
            return SessionKeyData.createError(ErrorInternal.create(574466057, StatusInternal.UNEXPECTED, 0L, "Unable to decrypt"));
        }

        final SP800108 sp800108 = new SP800108(mSessionKeyBytes);
        // Decryption uses the same derivation as signing, so the context bytes choose which key is
        // used.
        try {
            // Compute for a separate decryption key
            final byte[] decryptionKey = sp800108.computeKDFInCounterMode(context);

            // Do the actual decrypt
            final byte[] decryptedPlainText = AesGcm.decryptUsingAuthenticatedAes(decryptionKey, secretText, initializationVector, authenticationTag, additionalAuthenticatedData);

            // The plaintext is decoded as UTF-8, and invalid sequences become replacement
            // characters instead of an error.
            return SessionKeyData.createSuccess(new String(decryptedPlainText, "UTF-8"));
        } catch (NoSuchAlgorithmException | IOException | InvalidKeyException | NoSuchPaddingException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
            // A failed tag check arrives here as a BadPaddingException, so tampered input yields
            // this error and no plaintext.
            return SessionKeyData.createError(ErrorInternal.create(574466058, StatusInternal.UNEXPECTED, 0L, String.format("Unable to decrypt aes: %s", AndroidLoggingUtils.PII(e.getMessage()))));
        }
    }

    @Override
    public String getRaw() {
        // Encoded with URL_SAFE and NO_WRAP but with padding, the same flags
        // generateSessionKeyFromString decodes with, so the string round-trips to these bytes.
        return Base64.encodeToString(mSessionKeyBytes, Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
