// Stand-in for the native core's Java boundary (implemented in Java, called by the core); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public abstract class RawClientCertificate {
    public abstract byte[] getSha1Thumbprint();

    public abstract String getCertIssuer();

    public abstract byte[] getExtensionData(String oid);

    public abstract SignStringDataResponse signStringData(String data);

    public abstract SignStringDataResponse trySignStringData(String data, JwtAlgorithm algorithm);

    public abstract String getSerializedCert();

    public abstract JwtAlgorithm getJwtAlgorithmForKey();

    public abstract void destroy();
}
