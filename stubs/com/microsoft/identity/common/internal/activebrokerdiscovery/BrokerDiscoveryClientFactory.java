// Stand-in for the identity common library's broker discovery. The authenticator broker app is a
// sign-in service that is not rebuilt: discovery always reports the stand-in broker that
// BrokerMsalController plays.
package com.microsoft.identity.common.internal.activebrokerdiscovery;

import android.content.Context;

import com.microsoft.identity.common.internal.broker.BrokerData;
import com.microsoft.identity.common.java.interfaces.IPlatformComponents;

public final class BrokerDiscoveryClientFactory {
    /** Package name of the stand-in broker app. */
    public static final String STAND_IN_BROKER_PACKAGE_NAME = "com.example.standin.broker";

    private BrokerDiscoveryClientFactory() {
    }

    /** The stand-in has one way of discovery, so the choice changes nothing. */
    public static void setNewBrokerDiscoveryEnabled(final boolean enabled) {
    }

    public static IBrokerDiscoveryClient getInstanceForClientSdk(final Context context,
                                                                 final IPlatformComponents components) {
        return shouldSkipCache -> new BrokerData(STAND_IN_BROKER_PACKAGE_NAME);
    }
}
