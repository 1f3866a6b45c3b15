// Stand-in for the native core's Java boundary (the core's factory; flights come from the system property identity.flights, a comma-separated list of flight numbers, and the device info accessor keeps the caches in memory); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public final class AuthenticatorFactoryInternal {
    private static final DeviceInfoAccessor DEVICE_INFO_ACCESSOR = new DeviceInfoAccessor() {
        private AccountInternal mCurrentAccount;
        private DeviceInfoResponse mDeviceInfo;

        @Override
        public synchronized void updateCurrentAccountCache(final AccountInternal account,
                                                           final TelemetryInternal telemetry) {
            mCurrentAccount = account;
        }

        @Override
        public synchronized void updateDeviceInfoCache(final DeviceInfoResponse deviceInfo,
                                                       final TelemetryInternal telemetry) {
            mDeviceInfo = deviceInfo;
        }
    };

    private AuthenticatorFactoryInternal() {
    }

    public static boolean isFlightActive(final int flight) {
        for (final String active : System.getProperty("identity.flights", "").split(",")) {
            if (active.trim().equals(Integer.toString(flight))) {
                return true;
            }
        }
        return false;
    }

    public static DeviceInfoAccessor getDeviceInfoAccessor() {
        return DEVICE_INFO_ACCESSOR;
    }
}
