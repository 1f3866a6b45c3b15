// Stand-in for the native core's Java boundary (implemented in Java, called by the core); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public abstract class EccKeyFactory {
    public abstract EccKeyResponse generateEccKey(String keyAlias, boolean overwriteExisting);

    public abstract EccKeyResponse loadEccKey(String keyAlias);

    public abstract TempError deleteEccKey(String keyAlias);
}
