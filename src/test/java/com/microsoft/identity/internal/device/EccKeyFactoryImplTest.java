/*
 * Tests the ECC key factories, and setUp installs AndroidKeyStoreProvider before each test so that
 * factories can be built. EccKeyFactoryImpl is checked end to end: generate, load, sign, key
 * agreement and delete. Its load must also find keys written by NoKeyStoreEccKeyFactoryImpl under
 * the same context. Finally, the error tags are checked that each factory returns for an empty id
 * or for stored data that cannot be rebuilt into a key.
 */
package com.microsoft.identity.internal.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.microsoft.identity.internal.AndroidKeyStoreProvider;
import com.microsoft.identity.internal.EccKey;
import com.microsoft.identity.internal.EccKeyResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyFactory;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

@RunWith(RobolectricTestRunner.class)
public class EccKeyFactoryImplTest {
    private Context mContext;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void generatesLoadsSignsAgreesAndDeletes() throws Exception {
        final EccKeyFactoryImpl factory = new EccKeyFactoryImpl(mContext);
        // Loading by the same id must return the same public key. That key is encoded as X.509
        // SubjectPublicKeyInfo, since it parses with X509EncodedKeySpec.
        final EccKey key = factory.generateEccKey("device", false).getKey();
        final EccKey loaded = factory.loadEccKey("device").getKey();
        assertArrayEquals(key.getPublicKey(), loaded.getPublicKey());

        // The signature is checked with SHA256withECDSA over the raw bytes, so sign must do the
        // SHA-256 hashing itself.
        final Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(loaded.getPublicKey())));
        verifier.update(new byte[]{1, 2, 3});
        assertTrue(verifier.verify(loaded.sign(new byte[]{1, 2, 3})));

        final EccKey peer = factory.generateEccKey("peer", false).getKey();
        // ECDH is symmetric, so each side agreeing with the other's public key must give the same
        // shared secret.
        assertArrayEquals(key.agree(peer.getPublicKey()), peer.agree(key.getPublicKey()));

        // A null return from delete means success. After it, load returns neither a key nor an
        // error, so a missing key is not reported as a failure.
        assertNull(factory.deleteEccKey("device"));
        final EccKeyResponse missing = factory.loadEccKey("device");
        assertNull(missing.getKey());
        assertNull(missing.getError());
    }

    @Test
    public void loadFallsBackToKeysStoredWithoutKeyStore() {
        // Uses the first installed provider that offers ECDH key agreement.
        final NoKeyStoreEccKeyFactoryImpl alternative =
                new NoKeyStoreEccKeyFactoryImpl(mContext, Security.getProviders("KeyAgreement.ECDH")[0]);
        final EccKey stored = alternative.generateEccKey("legacy", false).getKey();

        // A key generated without the keystore is still found by the default factory's load under
        // the same id.
        final EccKey loaded = new EccKeyFactoryImpl(mContext).loadEccKey("legacy").getKey();
        assertNotNull(loaded);
        assertArrayEquals(stored.getPublicKey(), loaded.getPublicKey());
    }

    @Test
    public void rejectsEmptyIdsAndCorruptStoredKeys() {
        final NoKeyStoreEccKeyFactoryImpl alternative =
                new NoKeyStoreEccKeyFactoryImpl(mContext, Security.getProviders("KeyAgreement.ECDH")[0]);
        // Each factory and each operation reports an empty id with its own distinct tag.
        assertEquals(507822172, alternative.generateEccKey("", false).getError().getTag());
        assertEquals(507822156, new AndroidKeyStoreEccKeyFactoryImpl().generateEccKey("", false).getError().getTag());
        assertEquals(507822221, new AndroidKeyStoreEccKeyFactoryImpl().deleteEccKey("").getTag());

        // Generating first makes the id exist. The stored value is then replaced with data that
        // cannot be rebuilt into a key, so load must return an error tag rather than a missing-key
        // result.
        alternative.generateEccKey("corrupt", false);
        mContext.getSharedPreferences(NoKeyStoreEccKeyFactoryImpl.DEVICE_KEYSTORE, Context.MODE_PRIVATE)
                .edit().putString("corrupt", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=").commit();
        assertEquals(507822158, alternative.loadEccKey("corrupt").getError().getTag());
    }
}
