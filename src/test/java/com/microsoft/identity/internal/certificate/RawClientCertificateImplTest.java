/*
 * Verifies RawClientCertificateImpl using a certificate and an RSA private key loaded from PEM
 * test resources. The first test compares the object's thumbprint, issuer and serialized
 * certificate with values computed directly from the certificate. It then checks the object's
 * signature with the certificate's public key. The second test pairs the same certificate with an
 * unrelated EC key to show that the two signing calls report failure in different ways.
 */
package com.microsoft.identity.internal.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.microsoft.identity.internal.JwtAlgorithm;
import com.microsoft.identity.internal.StatusInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

@RunWith(RobolectricTestRunner.class)
public class RawClientCertificateImplTest {
    static X509Certificate loadCertificate() throws Exception {
        try (InputStream in = RawClientCertificateImplTest.class.getResourceAsStream("/client-cert.pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Strips the PEM armour lines and all whitespace, leaving the Base64 body. The resource must
     * hold an unencrypted PKCS#8 RSA key, because PKCS8EncodedKeySpec will not parse a PKCS#1
     * body.
     */
    static PrivateKey loadKey() throws Exception {
        try (InputStream in = RawClientCertificateImplTest.class.getResourceAsStream("/client-key.pem")) {
            final String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(pem, 0)));
        }
    }

    @Test
    public void describesAndSignsWithCertificate() throws Exception {
        final X509Certificate certificate = loadCertificate();
        final RawClientCertificateImpl client = new RawClientCertificateImpl(certificate, loadKey());

        // The thumbprint must be SHA-1 over the DER encoding of the whole certificate. The
        // serialized form must decode back to exactly those DER bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()), client.getSha1Thumbprint());
        assertTrue(client.getCertIssuer().contains("CN=Example Client"));
        assertArrayEquals(certificate.getEncoded(), Base64.decode(client.getSerializedCert(), 0));

        // Verification with SHA256withRSA and the certificate's key shows that signStringData
        // signs the UTF-8 bytes of the string with SHA-256 and the matching private key.
        final Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate);
        verifier.update("payload".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(client.signStringData("payload").getSignature()));
    }

    @Test
    public void signingWithUnusableKeyFailsByMode() throws Exception {
        // An EC key cannot produce the RSA signature that the certificate requires, so every
        // signing attempt below fails.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        final RawClientCertificateImpl client = new RawClientCertificateImpl(loadCertificate(),
                generator.generateKeyPair().getPrivate());

        // signStringData reports the failure as an UNEXPECTED error inside its result, whereas
        // trySignStringData returns null instead.
        assertEquals(StatusInternal.UNEXPECTED, client.signStringData("payload").getError().getStatus());
        assertNull(client.trySignStringData("payload", JwtAlgorithm.RS256));
    }
}
