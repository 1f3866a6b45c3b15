// Stand-in for the identity common library's application metadata cache: one gson JSON entry per
// client id, environment and uid in a SharedPreferences file.
package com.microsoft.identity.common.java.cache;

import com.google.gson.Gson;
import com.microsoft.identity.common.internal.cache.SharedPreferencesFileManager;
import com.microsoft.identity.common.java.interfaces.IPlatformComponents;

import java.util.Locale;

/**
 * Keys each entry by the lowercased client id, environment and uid joined with hyphens, so lookups
 * ignore case; insert overwrites an entry with the same key and, like clear, always returns true.
 */
public class NameValueStorageBrokerApplicationMetadataCache implements IBrokerApplicationMetadataCache {
    private static final String SHARED_PREFERENCES_NAME =
            "com.microsoft.identity.client.broker_application_metadata";

    private final Gson mGson = new Gson();
    private final SharedPreferencesFileManager mFileManager;

    public NameValueStorageBrokerApplicationMetadataCache(final IPlatformComponents components) {
        mFileManager = SharedPreferencesFileManager.getSharedPreferences(
                components.getContext(), SHARED_PREFERENCES_NAME, null);
    }

    private static String key(final String clientId, final String environment, final int uid) {
        return (String.valueOf(clientId) + "-" + environment + "-" + uid).toLowerCase(Locale.ROOT);
    }

    @Override
    public synchronized BrokerApplicationMetadata getMetadata(
            final String clientId, final String environment, final int uid) {
        final String json = mFileManager.getString(key(clientId, environment, uid));
        return json == null ? null : mGson.fromJson(json, BrokerApplicationMetadata.class);
    }

    @Override
    public synchronized boolean insert(final BrokerApplicationMetadata metadata) {
        mFileManager.putString(
                key(metadata.getClientId(), metadata.getEnvironment(), metadata.getUid()),
                mGson.toJson(metadata));
        return true;
    }

    @Override
    public synchronized boolean clear() {
        mFileManager.clear();
        return true;
    }
}
