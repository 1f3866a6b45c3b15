/*
 * Chooses between two ECC key factories: one backed by the Android KeyStore, and one built on
 * another security provider. At class load, a static scan records whether AndroidKeyStore offers
 * both EC key generation and ECDH, and picks the first other provider offering both. Each instance
 * then creates the matching factory lazily on first use. Generation prefers the KeyStore factory,
 * loading falls back to the other factory when the KeyStore has no key, and deletion runs against
 * both.
 */
package com.microsoft.identity.internal.device;

import android.content.Context;

import com.microsoft.identity.internal.EccKeyFactory;
import com.microsoft.identity.internal.EccKeyResponse;
import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.TempError;

import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

public class EccKeyFactoryImpl extends EccKeyFactory {
    private final Context mApplicationContext;

    private static boolean sAndroidKeyStoreSupportsECDH;
    private static Provider sAlternativeProvider;

    static
    {
        sAndroidKeyStoreSupportsECDH = false;
        sAlternativeProvider = null;

        // Security.getProviders returns, in preference order, only the providers that match every
        // entry, or null when none match. An empty value means any implementation of that service
        // qualifies.
        Map<String, String> criteria = new HashMap<String, String>();
        criteria.put("KeyPairGenerator.EC", "");
        criteria.put("KeyAgreement.ECDH", "");

        Provider[] providers = Security.getProviders(criteria);
        if (null != providers) {
            for (Provider provider: providers) {
                if (provider.getName().equals("AndroidKeyStore")) {
                    sAndroidKeyStoreSupportsECDH = true;
                } else {
                    // Only the first, highest-preference matching provider other than
                    // AndroidKeyStore is kept.
                    if (null == sAlternativeProvider) {
                        sAlternativeProvider = provider;
                    }
                }
            }
        }
    }

    private volatile EccKeyFactory mAndroidKeyStoreFactoryInstance  = null;
    private volatile EccKeyFactory mAlternativeFactoryInstance  = null;

    public EccKeyFactoryImpl(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    @Override
    public EccKeyResponse generateEccKey(String keyAlias, boolean overwriteExisting) {
        // The alternative factory is used only when the KeyStore factory does not exist. An error
        // from the KeyStore factory, such as its API-level check, is returned as is and does not
        // fall back.
        EccKeyFactory factory = getAndroidKeyStoreFactory();
        if (null == factory) {
            factory = getAlternativeFactory();
            if (null == factory) {
                return fail(507822179);
            }
        }

        return factory.generateEccKey(keyAlias, overwriteExisting);
    }

    @Override
    public EccKeyResponse loadEccKey(String keyAlias) {
        EccKeyFactory factory = getAndroidKeyStoreFactory();
        EccKeyResponse eccKeyResponse = null;

        if (null != factory) {
            eccKeyResponse = factory.loadEccKey(keyAlias);

            // An error or a found key is final. Only the empty not-found response, with neither
            // key nor error, continues to the alternative store.
            if (null != eccKeyResponse.getError() || null != eccKeyResponse.getKey()) {
                return eccKeyResponse;
            }
        }

        // Load alternate factory primarily to load keys from unprivileged storage, if any.
        factory = getAlternativeFactory();
        if (null != factory) {
            return factory.loadEccKey(keyAlias);
        }

        // Reached only when no alternative factory exists, in which case the KeyStore's empty
        // not-found response is returned.
        if (null != eccKeyResponse) {
            return eccKeyResponse;
        }

        // Reached when neither factory exists, meaning no provider passed the static ECDH scan.
        return fail(507822178);
    }

    @Override
    public TempError deleteEccKey(String keyAlias) {
        TempError androidKeyStoreError = null;
        TempError alternativeKeyStoreError = null;

        EccKeyFactory factory = getAndroidKeyStoreFactory();
        if (null != factory) {
            androidKeyStoreError = factory.deleteEccKey(keyAlias);
        }

        // Always delete from unprivileged storage, if any.
        factory = getAlternativeFactory();
        if (null != factory) {
            alternativeKeyStoreError = factory.deleteEccKey(keyAlias);
        }

        // When both deletes fail, the alternative store's error is returned and the KeyStore error
        // is dropped. null means neither delete reported an error.
        if (null != alternativeKeyStoreError) {
            return alternativeKeyStoreError;
        }

        return androidKeyStoreError;
    }

    private EccKeyFactory getAndroidKeyStoreFactory() {
        // Returns null when the static scan found no ECDH support in AndroidKeyStore. Otherwise it
        // creates the factory once, checking again under a lock on this.
        if (sAndroidKeyStoreSupportsECDH && null == mAndroidKeyStoreFactoryInstance) {
            synchronized(this) {
                if (null == mAndroidKeyStoreFactoryInstance) {
                    Diagnostics.logInfo(507510931, "Instantiating Android KeyStore - based key factory");
                    this.mAndroidKeyStoreFactoryInstance = new AndroidKeyStoreEccKeyFactoryImpl();
                }
            }
        }

        return this.mAndroidKeyStoreFactoryInstance;
    }

    private EccKeyFactory getAlternativeFactory() {
        if (null != sAlternativeProvider && null == mAlternativeFactoryInstance) {
            synchronized(this)  {
                if (null == mAlternativeFactoryInstance) {
                    Diagnostics.logInfo(507510930, "Instantiating Alternative key factory");
                    this.mAlternativeFactoryInstance = new NoKeyStoreEccKeyFactoryImpl(mApplicationContext, sAlternativeProvider);
                }
            }
        }

        return this.mAlternativeFactoryInstance;
    }

    private EccKeyResponse fail(int errorCode) {
        return new EccKeyResponse(null, ErrorUtils.createError(errorCode, StatusInternal.UNEXPECTED, "ECDH is not supported on this device", null));
    }
}
