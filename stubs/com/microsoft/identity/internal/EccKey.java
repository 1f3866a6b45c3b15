// Stand-in for the native core's Java boundary (implemented in Java, called by the core); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

import java.util.Date;

public abstract class EccKey {
    public abstract String getId();

    public abstract Date getCreationDate();

    /** The public key as X.509 SubjectPublicKeyInfo bytes. */
    public abstract byte[] getPublicKey();

    /** An ECDSA (SHA-256) signature of the data, or null on failure. */
    public abstract byte[] sign(byte[] data);

    /** The ECDH shared secret with the peer's X.509-encoded public key, or null on failure. */
    public abstract byte[] agree(byte[] peerPublicKey);
}
