// Stand-in for the native core's Java boundary (the factory of errors passed to the core); in the
// product this type comes from the core's interface definitions and the core implements create.
package com.microsoft.identity.internal;

public abstract class TempErrorFactory {
    public static TempError create(final int tag, final StatusInternal status,
                                   final SubStatusInternal subStatus, final String message) {
        return new TempError(tag, status, subStatus, 0, message);
    }
}
