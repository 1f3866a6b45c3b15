// Stand-in for the native core's Java boundary (an error record); in the product this type comes
// from the core's interface definitions.
package com.microsoft.identity.internal;

public class TempError {
    private final int mTag;
    private final StatusInternal mStatus;
    private final SubStatusInternal mSubStatus;
    private final long mSubCode;
    private final String mMessage;

    public TempError(final int tag, final StatusInternal status, final SubStatusInternal subStatus,
                     final long subCode, final String message) {
        mTag = tag;
        mStatus = status;
        mSubStatus = subStatus;
        mSubCode = subCode;
        mMessage = message;
    }

    public int getTag() {
        return mTag;
    }

    public StatusInternal getStatus() {
        return mStatus;
    }

    public SubStatusInternal getSubStatus() {
        return mSubStatus;
    }

    public long getSubCode() {
        return mSubCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "Error(tag=" + mTag + ", status=" + mStatus + ", subStatus=" + mSubStatus
                + ", subCode=" + mSubCode + ", message=" + mMessage + ")";
    }
}
