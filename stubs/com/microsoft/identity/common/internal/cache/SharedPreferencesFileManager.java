// Stand-in for the identity common library's shared-preferences file manager: string entries of
// one named SharedPreferences file, stored plainly (the encryption manager is accepted and not used).
package com.microsoft.identity.common.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.identity.common.crypto.AndroidAuthSdkStorageEncryptionManager;

import java.util.HashMap;
import java.util.Map;

public class SharedPreferencesFileManager {
    /** One manager per file name, replaced when asked for from another application context. */
    private static final Map<String, SharedPreferencesFileManager> INSTANCES = new HashMap<>();

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;

    private SharedPreferencesFileManager(final Context context, final String name) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesFileManager getSharedPreferences(
            final Context context,
            final String name,
            final AndroidAuthSdkStorageEncryptionManager encryptionManager) {
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        SharedPreferencesFileManager manager = INSTANCES.get(name);
        if (manager == null || manager.mContext != appContext) {
            manager = new SharedPreferencesFileManager(appContext, name);
            INSTANCES.put(name, manager);
        }
        return manager;
    }

    /** The stored value, or null when the key is missing. */
    public String getString(final String key) {
        return mSharedPreferences.getString(key, null);
    }

    public void putString(final String key, final String value) {
        mSharedPreferences.edit().putString(key, value).apply();
    }

    public void remove(final String key) {
        mSharedPreferences.edit().remove(key).apply();
    }

    public void clear() {
        mSharedPreferences.edit().clear().apply();
    }

    /** Every string entry of the file, as a new map. */
    public Map<String, String> getAll() {
        final Map<String, String> entries = new HashMap<>();
        for (final Map.Entry<String, ?> entry : mSharedPreferences.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                entries.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return entries;
    }

    /** Writes pending changes to disk and waits until they are written. */
    public void flushSharedPreference() {
        mSharedPreferences.edit().commit();
    }
}
