/*
 * Builds TempError values from exceptions, and a throwable wrapper that lets code deep in a flow
 * throw an error that the flow's catch turns back into its TempError.
 */
package com.microsoft.identity.internal.utils;

import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.SubStatusInternal;
import com.microsoft.identity.internal.TempError;
import com.microsoft.identity.internal.TempErrorFactory;

public class TempErrorFactoryImpl extends TempErrorFactory {

    public static TempError create(final int tag, final StatusInternal status, final Throwable throwable) {
        return TempErrorFactory.create(tag, status, SubStatusInternal.NONE,
                ExceptionUtils.formatExceptionMessage(throwable));
    }

    public static ThrowableTempError createThrowable(final int tag, final StatusInternal status,
                                                     final SubStatusInternal subStatus, final String message) {
        return new ThrowableTempError(TempErrorFactory.create(tag, status, subStatus, message));
    }

    public static class ThrowableTempError extends Exception {
        private final TempError mError;

        ThrowableTempError(final TempError error) {
            super(error.getMessage());
            mError = error;
        }

        public TempError getError() {
            return mError;
        }
    }
}
