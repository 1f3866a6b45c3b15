/*
 * Wraps an X.509 certificate and its private key so callers can read the certificate's SHA-1
 * thumbprint, issuer name and Base64 encoding, and can sign strings with the key. The constructor
 * sets both fields, and the accessors and signing methods read them. destroy clears the fields, so
 * it must be the last call. Hashing, encoding and signing failures are not thrown: they are logged
 * and turned into an empty array, an empty string, a null or an error response.
 */
package com.microsoft.identity.internal.certificate;

import android.util.Base64;

import com.microsoft.identity.common.logging.Logger;
import com.microsoft.identity.internal.ErrorInternal;
import com.microsoft.identity.internal.JwtAlgorithm;
import com.microsoft.identity.internal.RawClientCertificate;
import com.microsoft.identity.internal.SignStringDataResponse;
import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.utils.ExceptionUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class RawClientCertificateImpl extends RawClientCertificate {

    private static final String CLASS_NAME = RawClientCertificateImpl.class.getName();

    private X509Certificate certificate;
    private PrivateKey privateKey;

    public RawClientCertificateImpl(final X509Certificate certificate, final PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    @Override
    public byte[] getSha1Thumbprint() {
        final String METHOD_NAME = ":getSha1Thumbprint";

        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA1");

            messageDigest.update(certificate.getEncoded());
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            Logger.error(CLASS_NAME + METHOD_NAME, "Exception thrown by RawClientCertificateImpl for getSha1Thumbprint ", e);

        } catch (CertificateEncodingException e) {
            Logger.error(CLASS_NAME + METHOD_NAME, "Exception thrown by RawClientCertificateImpl for getSha1Thumbprint ", e);
        }
        return new byte[0];
    }

    @Override
    public String getCertIssuer() {
        return certificate.getIssuerDN().getName();
    }

    @Override
    public byte[] getExtensionData(String s) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public SignStringDataResponse signStringData(String data) {
        return SignStringDataInternal(data, true);
    }

    @Override
    public SignStringDataResponse trySignStringData(String data, JwtAlgorithm jwtAlgorithm) {
        return SignStringDataInternal(data, false);
    }


    /**
     * Signs the UTF-8 bytes of data with SHA256withRSA using the stored private key. A key that is
     * not an RSA private key makes initSign throw InvalidKeyException, which goes down the catch
     * path.
     */
    private SignStringDataResponse SignStringDataInternal(String data, final boolean mustSucceed) {
        final String METHOD_NAME = ":SignStringDataInternal";
        try {
            final byte[] byteString = data.getBytes("UTF-8");

            final Signature signature = Signature.getInstance("SHA256withRSA");

            signature.initSign(privateKey);
            signature.update(byteString);
            final byte[] signatureInBytes = signature.sign();
            return SignStringDataResponse.createSuccess(signatureInBytes);
        } catch (final UnsupportedEncodingException | NoSuchAlgorithmException | SignatureException | InvalidKeyException exc) {
            Logger.error(CLASS_NAME + METHOD_NAME, "Exception thrown RawClientCertificateImpl for SignStringDataInternal ", exc);
            // mustSucceed picks the shape of the failure: true builds an UNEXPECTED error from the
            // exception, false returns null.
            return mustSucceed
                    ? SignStringDataResponse.createError(ErrorInternal.create(
                    587342303,
                    StatusInternal.UNEXPECTED,
                    0L,
                    ExceptionUtils.formatExceptionMessage(exc)))
                    : null;
        }
    }

    @Override
    public String getSerializedCert() {

        final String METHOD_NAME = ":getSerializedCert";
        try {
            // Base64.DEFAULT wraps output lines at 76 characters. An encoding failure is logged and
            // falls through to the empty string below.
            return Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT);
        } catch (final CertificateEncodingException exc) {
             Logger.error(CLASS_NAME + METHOD_NAME, "Exception thrown RawClientCertificateImpl for getSerializedCert ", exc);
        }

        return "";
    }

    @Override
    public JwtAlgorithm getJwtAlgorithmForKey() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void destroy() {
        this.certificate = null;
        this.privateKey = null;
    }
}
