// Stand-in for the native core's Java boundary (an enum); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public enum StatusInternal {
    UNEXPECTED,
    ACCOUNT_UNUSABLE,
    API_CONTRACT_VIOLATION,
    APPLICATION_CANCELED,
    AUTHORITY_UNTRUSTED,
    INCORRECT_CONFIGURATION,
    INTERACTION_REQUIRED,
    NETWORK_TEMPORARILY_UNAVAILABLE,
    NO_NETWORK,
    SERVER_TEMPORARILY_UNAVAILABLE,
    USER_CANCELED,
    USER_SWITCH
}
