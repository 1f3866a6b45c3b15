// Stand-in for the native core's Java boundary (an enum); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public enum LogLevelInternal {
    ERROR,
    WARNING,
    INFO,
    DEBUG
}
