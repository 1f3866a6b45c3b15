// Stand-in for the identity common library's application metadata cache interface.
package com.microsoft.identity.common.java.cache;

public interface IBrokerApplicationMetadataCache {
    /** The entry for this client id, environment and uid, or null. */
    BrokerApplicationMetadata getMetadata(String clientId, String environment, int uid);

    /** Stores the entry, replacing one with the same client id, environment and uid. */
    boolean insert(BrokerApplicationMetadata metadata);

    boolean clear();
}
