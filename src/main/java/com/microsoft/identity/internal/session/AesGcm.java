/*
 * Decrypts AES-GCM ciphertext and checks its authentication tag in one static call, with the key,
 * IV, tag and additional authenticated data all supplied by the caller. The key bytes are used
 * directly as the AES key, so their length decides AES-128, 192 or 256.
 */
package com.microsoft.identity.internal.session;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A wrapper around javax.crypto's functionality for decrypting using authenticated AES.
 */
public class AesGcm {

    /**
     * Decrypt the secretText using the AES Key in GCM mode.
     * @param aesKey The key.
     * @param secretText The secret to be decrypted.
     * @param initializationVector The IV.
     * @param authenticationTag The authentication tag to verify against.
     * @param additionalAuthenticatedData The additional authenticated data.
     * @return The decrypted data.
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws IOException
     */
    public static byte[] decryptUsingAuthenticatedAes(
            byte[] aesKey,
            byte[] secretText,
            byte[] initializationVector,
            byte[] authenticationTag,
            byte[] additionalAuthenticatedData
    ) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, IOException {
        final String algorithm = "AES/GCM/NoPadding";
        Cipher aesCipher = Cipher.getInstance(algorithm);
        // The tag length is given in bits, so a 16-byte tag becomes 128.
        GCMParameterSpec gcmParamSpec = new GCMParameterSpec(authenticationTag.length * 8, initializationVector);

        aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), gcmParamSpec);
        // JCE requires all additional authenticated data before any ciphertext; calling updateAAD
        // after update throws IllegalStateException.
        aesCipher.updateAAD(additionalAuthenticatedData);

        aesCipher.update(secretText);
        // The tag is passed as the last input because in decrypt mode GCM treats the trailing
        // bytes as the tag; a mismatch makes doFinal throw AEADBadTagException, which is a
        // BadPaddingException.
        return aesCipher.doFinal(authenticationTag);
    }
}
