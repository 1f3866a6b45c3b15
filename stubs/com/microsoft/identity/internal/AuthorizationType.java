// Stand-in for the native core's Java boundary (an enum); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public enum AuthorizationType {
    INTERACTIVE,
    CACHED_REFRESH_TOKEN,
    DEVICE_INFO_REQUEST,
    SIGN_OUT_INTERACTIVE,
    PRT_SSO_COOKIE,
    IMPORTED_REFRESH_TOKEN
}
