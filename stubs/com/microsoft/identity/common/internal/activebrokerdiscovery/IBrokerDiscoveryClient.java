// Stand-in for the identity common library's broker discovery client.
package com.microsoft.identity.common.internal.activebrokerdiscovery;

import com.microsoft.identity.common.internal.broker.BrokerData;

public interface IBrokerDiscoveryClient {
    /** The broker app that currently serves requests, or null when there is none. */
    BrokerData getActiveBroker(boolean shouldSkipCache);
}
