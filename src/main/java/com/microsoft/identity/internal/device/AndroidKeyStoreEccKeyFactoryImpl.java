/*
 * Creates, loads and deletes P-256 elliptic-curve key pairs for key agreement, held in the Android
 * KeyStore under a caller-given alias. Errors are returned, not thrown: generate and load wrap
 * either an EccKeyImpl or a TempError in an EccKeyResponse, and delete returns a TempError or
 * null. Load and delete open the keystore through initializeKeyStore, which loads it once and
 * caches it in mKeyStore for later calls. Generation uses a KeyPairGenerator from the same
 * provider instead, so it does not depend on mKeyStore having been loaded.
 */
package com.microsoft.identity.internal.device;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.microsoft.identity.internal.EccKeyFactory;
import com.microsoft.identity.internal.EccKeyResponse;
import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.TempError;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

public class AndroidKeyStoreEccKeyFactoryImpl extends EccKeyFactory {
    private volatile KeyStore mKeyStore;

    @Override
    public EccKeyResponse generateEccKey(String keyAlias, boolean overwriteExisting) {
        // Rejects devices below API level 31 before touching the provider, because the message
        // records that AndroidKeyStore lacks ECDH there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return fail(507822157, StatusInternal.UNEXPECTED, "AndroidKeyStore does not support ECDH with SDK version < 31", null);
        }

        // An empty alias is rejected with an error. A null alias throws NullPointerException here,
        // since isEmpty is called on it directly; load and delete behave the same way.
        if (keyAlias.isEmpty()) {
            return fail(507822156, StatusInternal.UNEXPECTED,
                    "Key id is empty.", null);
        }

        Provider keyStoreProvider = Security.getProvider("AndroidKeyStore");
        if (keyStoreProvider == null) {
            return fail(507822155, StatusInternal.UNEXPECTED,
                    "AndroidKeyStore is unavailable", null);
        }

        KeyPairGenerator keyPairGenerator;
        KeyPair keyPair;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, keyStoreProvider);

            ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec("prime256v1");

            // The spec fixes the alias, the agree-key purpose and the prime256v1 curve, and
            // requires no user authentication before the key can be used.
            final KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_AGREE_KEY)
                   .setAlgorithmParameterSpec(ecGenParameterSpec)
                   .setUserAuthenticationRequired(false)
                   .build();

            keyPairGenerator.initialize(keySpec);

            keyPair = keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            return fail(507822154, StatusInternal.UNEXPECTED, "We must be running with unsupported SDK version.", e);
        } catch (InvalidAlgorithmParameterException e) {
            return fail(507822153, StatusInternal.UNEXPECTED, "Failed to initialize the key generator.", e);
        }

        if (keyPair == null) {
            return fail(507822152, StatusInternal.UNEXPECTED, "Failed to generate device keys.", null);
        }

        // The creation date here is the current time, whereas loadEccKey reads the stored date
        // back from the keystore.
        return new EccKeyResponse(new EccKeyImpl(keyAlias, keyPair, keyStoreProvider, new Date()), null);
    }

    @Override
    public EccKeyResponse loadEccKey(String keyAlias) {
        if (keyAlias.isEmpty()) {
            return fail(507822151, StatusInternal.UNEXPECTED,
                    "Key id is empty.", null);
        }

        Provider keyStoreProvider = Security.getProvider("AndroidKeyStore");
        if (keyStoreProvider == null) {
            return fail(507822150, StatusInternal.UNEXPECTED,
                    "AndroidKeyStore is unavailable", null);
        }

        // Loading needs a loaded keystore. Any error from opening it is passed through unchanged,
        // with no key.
        final TempError keyStoreError = initializeKeyStore();
        if (null != keyStoreError) {
            return new EccKeyResponse(null, keyStoreError);
        }

        // Returned public key and CreationDate
        PublicKey publicKey = null;
        Date creationDate = null;
        PrivateKey privateKey = null;

        try {
            Certificate certificate = mKeyStore.getCertificate(keyAlias);
            // No certificate under the alias means no key. The response then carries neither key
            // nor error, which EccKeyFactoryImpl treats as not found and uses to try its other
            // store.
            if (certificate == null) {
                return new EccKeyResponse(null, null);
            }
            publicKey = certificate.getPublicKey();
            creationDate = mKeyStore.getCreationDate(keyAlias);
        } catch (KeyStoreException exception) {
            return fail(507822149, StatusInternal.UNEXPECTED, "Failed to read key with id " + keyAlias, exception);
        }

        try {
            // The entry is read with no password. The public key comes from the certificate read
            // above, and the two halves are paired into a new KeyPair.
            privateKey = (PrivateKey) mKeyStore.getKey(keyAlias, null);
        } catch (UnrecoverableKeyException exception) {
            return fail(507822148, StatusInternal.UNEXPECTED, "Failed to read private key with id " + keyAlias, exception);
        } catch (KeyStoreException exception) {
            return fail(507822147, StatusInternal.UNEXPECTED, "Failed to read private key with id " + keyAlias, exception);
        } catch (NoSuchAlgorithmException exception) {
            return fail(507822146, StatusInternal.UNEXPECTED, "Failed to read private key with id " + keyAlias, exception);
        }

        return new EccKeyResponse(new EccKeyImpl(keyAlias,  new KeyPair(publicKey, privateKey) ,keyStoreProvider, creationDate), null);
    }

    @Override
    public TempError deleteEccKey(String keyAlias) {
        if (keyAlias.isEmpty()) {
            return ErrorUtils.createError(507822221, StatusInternal.UNEXPECTED,
                    "Key id is empty.", null);
        }

        final TempError keyStoreError = initializeKeyStore();
        if (null != keyStoreError) {
            return keyStoreError;
        }

        // A missing alias is not an error: the method returns null whether or not an entry
        // existed.
        try {
            // Only delete if alias  exists in the keystore
            if (mKeyStore.containsAlias(keyAlias)) {
                mKeyStore.deleteEntry(keyAlias);
            }
        } catch (KeyStoreException exception) {
            return ErrorUtils.createError(507822220, StatusInternal.UNEXPECTED,
                    "KeyStore entry " + keyAlias + " cannot be removed.", exception);
        }

        return null;
    }


    /**
     * Lazily obtains and loads the AndroidKeyStore, checking mKeyStore again inside a lock on this
     * so callers that race past the first check do not each create it. Returns null on success, or
     * a TempError naming the step that failed.
     */
    private TempError initializeKeyStore() {
        try {
            if (null == mKeyStore) {
                synchronized (this) {
                    if (null == mKeyStore) {
                        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

                        if (null == keyStore) {
                            return ErrorUtils.createError(507822219,
                                    StatusInternal.UNEXPECTED,
                                    "Failed to get AndroidKeyStore instance.", null);
                        }

                        // Must run before any alias lookup, since a Java KeyStore throws
                        // KeyStoreException on entry access while unloaded. The field is set only
                        // once loading has succeeded, so a failed load is retried on the next call.
                        keyStore.load(null);
                        mKeyStore = keyStore;
                    }
                }
            }
            return null;
        } catch (final KeyStoreException keyStoreException) {
            return ErrorUtils.createError(507822218,
                    StatusInternal.UNEXPECTED,
                    "Failed to get AndroidKeyStore instance.", keyStoreException);
        } catch (final CertificateException certificateException) {
            return ErrorUtils.createError(507822217, StatusInternal.UNEXPECTED,
                    "Failed to load AndroidKeyStore instance.", certificateException);
        } catch (final IOException ioException) {
            return ErrorUtils.createError(507822216, StatusInternal.UNEXPECTED,
                    "Failed to load AndroidKeyStore instance.", ioException);
        } catch (final NoSuchAlgorithmException noSuchAlgorithmException){
            return ErrorUtils.createError(507822215, StatusInternal.UNEXPECTED,
                    "Failed to load AndroidKeyStore instance.", noSuchAlgorithmException);
        }
    }

    /**
     * Builds the keyless error response used by each failing generate and load path.
     */
    private EccKeyResponse fail(int errorCode, StatusInternal status, String errorMessage, Throwable throwable) {
        return new EccKeyResponse(null, ErrorUtils.createError(errorCode, status, errorMessage, throwable));
    }
}
