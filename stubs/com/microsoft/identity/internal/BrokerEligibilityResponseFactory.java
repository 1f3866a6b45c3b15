// Stand-in for the native core's Java boundary (a record factory); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public final class BrokerEligibilityResponseFactory {
    private BrokerEligibilityResponseFactory() {
    }

    public static BrokerEligibilityResponse createSuccess() {
        return new BrokerEligibilityResponse(null);
    }

    public static BrokerEligibilityResponse createRejection(final String reason) {
        return new BrokerEligibilityResponse(reason);
    }
}
