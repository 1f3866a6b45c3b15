/*
 * A P-256 device key pair returned by the ECC key factories: it signs with ECDSA over SHA-256 and
 * derives ECDH shared secrets with a peer's public key, using the provider the key came from for
 * key agreement. Failures are logged and give null.
 */
package com.microsoft.identity.internal.device;

import com.microsoft.identity.internal.EccKey;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.crypto.KeyAgreement;

/**
 * The id and creation date are returned exactly as they were passed in; only signing and key
 * agreement use the key pair, and only agreement uses mProvider.
 */
public class EccKeyImpl extends EccKey {
    private final String mKeyId;
    private final KeyPair mKeyPair;
    private final Provider mProvider;
    private final Date mCreationDate;

    public EccKeyImpl(final String keyId, final KeyPair keyPair, final Provider provider, final Date creationDate) {
        mKeyId = keyId;
        mKeyPair = keyPair;
        mProvider = provider;
        mCreationDate = creationDate;
    }

    @Override
    public String getId() {
        return mKeyId;
    }

    @Override
    public Date getCreationDate() {
        return mCreationDate;
    }

    @Override
    public byte[] getPublicKey() {
        // getEncoded on an EC public key gives X.509 SubjectPublicKeyInfo DER, the same encoding
        // agree() parses from its peer, so one key's getPublicKey output can be passed directly to
        // another key's agree.
        return mKeyPair.getPublic().getEncoded();
    }

    @Override
    public byte[] sign(final byte[] data) {
        try {
            // The signer comes from the default provider lookup, unlike agree; the JCA
            // SHA256withECDSA output is a DER-encoded (r, s) pair, so its length varies by a few
            // bytes between signatures.
            final Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(mKeyPair.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (final GeneralSecurityException e) {
            Diagnostics.logException(507822180, e);
            return null;
        }
    }

    @Override
    public byte[] agree(final byte[] peerPublicKey) {
        try {
            final PublicKey peerKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(peerPublicKey));
            // Key agreement is bound to mProvider, the provider the pair came with, so a private
            // key held by that provider can be used; the peer key is parsed with the default EC
            // KeyFactory.
            final KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", mProvider);
            keyAgreement.init(mKeyPair.getPrivate());
            // Two-party ECDH has a single phase, hence lastPhase true; peer bytes that are not a
            // valid X.509 EC key throw InvalidKeySpecException earlier, which is caught and gives
            // null.
            keyAgreement.doPhase(peerKey, true);
            return keyAgreement.generateSecret();
        } catch (final GeneralSecurityException e) {
            Diagnostics.logException(507822181, e);
            return null;
        }
    }
}
