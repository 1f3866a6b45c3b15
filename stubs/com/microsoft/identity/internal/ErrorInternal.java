// Stand-in for the native core's Java boundary (the error record handed back to the core); in the
// product this type comes from the core's interface definitions.
package com.microsoft.identity.internal;

public class ErrorInternal extends TempError {
    private ErrorInternal(final int tag, final StatusInternal status, final SubStatusInternal subStatus,
                          final long subCode, final String message) {
        super(tag, status, subStatus, subCode, message);
    }

    public static ErrorInternal create(final int tag, final StatusInternal status, final long subCode,
                                       final String message) {
        return new ErrorInternal(tag, status, SubStatusInternal.NONE, subCode, message);
    }

    public static ErrorInternal createWithSubStatus(final int tag, final StatusInternal status,
                                                    final SubStatusInternal subStatus, final long subCode,
                                                    final String message) {
        return new ErrorInternal(tag, status, subStatus, subCode, message);
    }
}
