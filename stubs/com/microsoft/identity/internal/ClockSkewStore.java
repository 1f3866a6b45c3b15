// Stand-in for the native core's Java boundary (implemented in Java, called by the core); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public abstract class ClockSkewStore {
    public abstract Long load();

    public abstract void store(long skew);

    public abstract void clear();
}
