// Stand-in for the native core's Java boundary (a record factory); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

import java.util.HashMap;

public final class DeviceInfoResponseFactory {
    private DeviceInfoResponseFactory() {
    }

    public static DeviceInfoResponse createFromError(final TempError error) {
        return new DeviceInfoResponse(DeviceMode.UNKNOWN, "", new HashMap<>(), PreferredAuthMethodInternal.NONE, error);
    }
}
