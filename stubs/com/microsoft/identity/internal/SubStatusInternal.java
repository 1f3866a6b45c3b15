// Stand-in for the native core's Java boundary (an enum); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public enum SubStatusInternal {
    NONE,
    ACCOUNT_REMOVED,
    ADDITIONAL_ACTION,
    BAD_TOKEN,
    BASIC_ACTION,
    CLIENT_MISMATCH,
    CONSENT_REQUIRED,
    DEFAULT_ACCOUNT_NOT_FOUND,
    DEVICE_AUTHENTICATION_FAILED,
    INCOMPATIBLE_BROKER_VERSION,
    MDM_REGISTRATION_STARTED,
    MESSAGE_ONLY,
    NETWORK_INFRA_FAILED,
    NETWORK_TIMEOUT,
    PROTECTION_POLICY_REQUIRED,
    TOKEN_EXPIRED,
    UNKNOWN_INVALID_GRANT_SUB_STATUS,
    USER_ACTIONABLE_CONFIGURATION_ERROR,
    USER_PASSWORD_EXPIRED
}
