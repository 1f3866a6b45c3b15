// Stand-in for the native core's Java boundary (a record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class BrokerEligibilityResponse {
    private final String mRejectionReason;

    BrokerEligibilityResponse(final String rejectionReason) {
        mRejectionReason = rejectionReason;
    }

    public boolean isEligible() {
        return mRejectionReason == null;
    }

    public String getRejectionReason() {
        return mRejectionReason;
    }
}
