// Stand-in for the Android KeyStore device: a software JCA provider named "AndroidKeyStore" (keys kept in a process-wide in-memory map), offering only the services the device code asks for.
package com.microsoft.identity.internal;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Keys here last only as long as the process, while the device keystore keeps them across
 * restarts. They are plain software keys, so private and secret keys return their encodings;
 * Android KeyStore keys return null from getEncoded.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    // The device keystore: alias -> entry.
    static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Software stand-in for the Android KeyStore");
        final String self = AndroidKeyStoreProvider.class.getName();
        put("KeyStore.AndroidKeyStore", self + "$KeyStoreImpl");
        put("KeyPairGenerator.EC", self + "$EcKeyPairGenerator");
        put("KeyAgreement.ECDH", self + "$Ecdh");
        put("KeyGenerator.AES", self + "$AesKeyGenerator");
        put("Cipher.AES/CBC/PKCS7Padding", self + "$AesCbcPkcs7Cipher");
    }

    /** Adds the provider once; later calls do nothing. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    static final class Entry {
        final Key key;
        final PublicKey publicKey; // null for secret keys
        final Date creationDate;

        Entry(Key key, PublicKey publicKey, Date creationDate) {
            this.key = key;
            this.publicKey = publicKey;
            this.creationDate = creationDate;
        }
    }

    /** Certificate that only carries the public key of an EC entry. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey mPublicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("AndroidKeyStore");
            mPublicKey = publicKey;
        }

        @Override public PublicKey getPublicKey() { return mPublicKey; }
        @Override public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("Not encodable");
        }
        @Override public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("Not supported");
        }
        @Override public void verify(PublicKey key, String sigProvider) throws SignatureException {
            throw new SignatureException("Not supported");
        }
        @Override public String toString() { return "PublicKeyCertificate[" + mPublicKey + "]"; }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {
        /**
         * Any stream and password are ignored, while Android's keystore throws
         * IllegalArgumentException when given a non-null stream.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Key engineGetKey(String alias, char[] password) {
            final Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key;
        }
        /**
         * Android returns an X.509 certificate for a key pair entry. Here the certificate has type
         * "AndroidKeyStore", cannot be encoded and cannot verify anything.
         */
        @Override public Certificate engineGetCertificate(String alias) {
            final Entry e = ENTRIES.get(alias);
            return e == null || e.publicKey == null ? null : new PublicKeyCertificate(e.publicKey);
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            final Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        }
        @Override public Date engineGetCreationDate(String alias) {
            final Entry e = ENTRIES.get(alias);
            return e == null ? null : e.creationDate;
        }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        /**
         * Android's keystore can hold trusted certificate entries and import keys. This stub can
         * do neither, so these answers are fixed and every set call throws.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Not supported");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Not supported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Not supported");
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Not supported");
        }
    }

    /** EC key pairs from the preferred software provider; with a KeyGenParameterSpec the pair is stored under its alias. */
    public static final class EcKeyPairGenerator extends KeyPairGeneratorSpi {
        private final KeyPairGenerator mDelegate;
        private String mAlias;

        public EcKeyPairGenerator() throws GeneralSecurityException {
            mDelegate = KeyPairGenerator.getInstance("EC");
        }

        /**
         * Android's EC generator throws when it is initialized without a KeyGenParameterSpec. Here
         * it makes software pairs that are not stored.
         */
        @Override public void initialize(int keysize, SecureRandom random) {
            mAlias = null;
            mDelegate.initialize(keysize, random);
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            mAlias = null;
            // Only the alias and the algorithm parameter spec are read. The purposes, key size and
            // authentication settings that Android enforces are ignored.
            if (params instanceof KeyGenParameterSpec) {
                final KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                mDelegate.initialize(curve(spec.getAlgorithmParameterSpec()), random);
                mAlias = spec.getKeystoreAlias();
            } else {
                mDelegate.initialize(curve(params), random);
            }
        }

        // SunEC, used where no other provider serves EC, does not know the name "prime256v1"; it is the same curve as secp256r1.
        private static AlgorithmParameterSpec curve(AlgorithmParameterSpec params) {
            if (params instanceof ECGenParameterSpec && "prime256v1".equals(((ECGenParameterSpec) params).getName())) {
                return new ECGenParameterSpec("secp256r1");
            }
            return params;
        }

        @Override public KeyPair generateKeyPair() {
            final KeyPair pair = mDelegate.generateKeyPair();
            if (mAlias != null) {
                ENTRIES.put(mAlias, new Entry(pair.getPrivate(), pair.getPublic(), new Date()));
            }
            return pair;
        }
    }

    /** ECDH from the preferred software provider. */
    public static final class Ecdh extends KeyAgreementSpi {
        private final KeyAgreement mDelegate;

        public Ecdh() throws GeneralSecurityException {
            mDelegate = KeyAgreement.getInstance("ECDH");
        }

        @Override protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
            mDelegate.init(key, random);
        }
        @Override protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            mDelegate.init(key, params, random);
        }
        @Override protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
            return mDelegate.doPhase(key, lastPhase);
        }
        @Override protected byte[] engineGenerateSecret() {
            return mDelegate.generateSecret();
        }
        @Override protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
            return mDelegate.generateSecret(sharedSecret, offset);
        }
        @Override protected SecretKey engineGenerateSecret(String algorithm)
                throws java.security.NoSuchAlgorithmException, InvalidKeyException {
            return mDelegate.generateSecret(algorithm);
        }
    }

    /** Software AES keys; with a KeyGenParameterSpec the key is stored under its alias. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private final KeyGenerator mDelegate;
        private String mAlias;

        public AesKeyGenerator() throws GeneralSecurityException {
            mDelegate = KeyGenerator.getInstance("AES", "SunJCE");
        }

        /**
         * Android rejects initialization without a KeyGenParameterSpec. Here these calls make keys
         * that are not stored.
         */
        @Override protected void engineInit(SecureRandom random) {
            mAlias = null;
            mDelegate.init(random);
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            mAlias = null;
            mDelegate.init(keysize, random);
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            final KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            // When the spec sets no size, Android's KeyGenParameterSpec gives -1, so SunJCE's
            // default size applies. As with EC keys, purposes and other spec settings are ignored.
            if (spec.getKeySize() > 0) {
                mDelegate.init(spec.getKeySize(), random);
            } else {
                mDelegate.init(random);
            }
            mAlias = spec.getKeystoreAlias();
        }
        @Override protected SecretKey engineGenerateKey() {
            final SecretKey key = mDelegate.generateKey();
            if (mAlias != null) {
                ENTRIES.put(mAlias, new Entry(key, null, new Date()));
            }
            return key;
        }
    }

    /** AES/CBC/PKCS7Padding: the JDK's AES/CBC/PKCS5Padding, which pads 16-byte blocks the same way. */
    public static final class AesCbcPkcs7Cipher extends CipherSpi {
        private final Cipher mDelegate;

        public AesCbcPkcs7Cipher() throws GeneralSecurityException {
            mDelegate = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        }

        @Override protected void engineSetMode(String mode) throws java.security.NoSuchAlgorithmException {
            if (!"CBC".equalsIgnoreCase(mode)) {
                throw new java.security.NoSuchAlgorithmException(mode);
            }
        }
        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS7Padding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException(padding);
            }
        }
        @Override protected int engineGetBlockSize() { return mDelegate.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return mDelegate.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return mDelegate.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return mDelegate.getParameters(); }
        /**
         * Any AES key is accepted, as is a caller-chosen IV for encryption. Android's keystore
         * cipher takes only its own keys and by default rejects a caller IV when encrypting.
         */
        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            mDelegate.init(opmode, key, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            mDelegate.init(opmode, key, params, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            mDelegate.init(opmode, key, params, random);
        }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return mDelegate.update(input, offset, len);
        }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException {
            return mDelegate.update(input, offset, len, output, outputOffset);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return mDelegate.doFinal(input, offset, len);
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return mDelegate.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
