// Stand-in for the native core's Java boundary (a record factory); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public final class EnvironmentInfoFactory {
    private EnvironmentInfoFactory() {
    }

    public static EnvironmentInfo createFromJsonString(final String jsonString) {
        return new EnvironmentInfo(jsonString);
    }

    public static EnvironmentInfo createEmpty() {
        return new EnvironmentInfo("");
    }
}
