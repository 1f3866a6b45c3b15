// Stand-in for the native core's Java boundary (a record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class DeviceInfoResponse {
    private final DeviceMode mMode;
    private final String mDeviceId;
    private final java.util.HashMap<String, String> mExtraDeviceInfo;
    private final PreferredAuthMethodInternal mPreferredAuthMethod;
    private final TempError mError;

    public DeviceInfoResponse(final DeviceMode mode, final String deviceId, final java.util.HashMap<String, String> extraDeviceInfo, final PreferredAuthMethodInternal preferredAuthMethod, final TempError error) {
        mMode = mode;
        mDeviceId = deviceId;
        mExtraDeviceInfo = extraDeviceInfo;
        mPreferredAuthMethod = preferredAuthMethod;
        mError = error;
    }

    public DeviceMode getMode() {
        return mMode;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public java.util.HashMap<String, String> getExtraDeviceInfo() {
        return mExtraDeviceInfo;
    }

    public PreferredAuthMethodInternal getPreferredAuthMethod() {
        return mPreferredAuthMethod;
    }

    public TempError getError() {
        return mError;
    }
}
