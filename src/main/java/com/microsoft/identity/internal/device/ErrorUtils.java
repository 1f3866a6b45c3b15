/*
 * Builds the TempError values the device key factories return, adding the exception's text to the
 * message and logging the exception with its code.
 */
package com.microsoft.identity.internal.device;

import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.SubStatusInternal;
import com.microsoft.identity.internal.TempError;
import com.microsoft.identity.internal.TempErrorFactory;
import com.microsoft.identity.internal.utils.ExceptionUtils;

public final class ErrorUtils {
    private ErrorUtils() {
    }

    public static TempError createError(final int tag, final StatusInternal status, final String message,
                                        final Throwable throwable) {
        if (throwable == null) {
            Diagnostics.logError(tag, message);
            return TempErrorFactory.create(tag, status, SubStatusInternal.NONE, message);
        }
        Diagnostics.logException(tag, throwable);
        return TempErrorFactory.create(tag, status, SubStatusInternal.NONE,
                message + " " + ExceptionUtils.formatExceptionMessage(throwable));
    }
}
