/*
 * Persists one clock-skew value, in seconds, in a private SharedPreferences file so it survives
 * restarts. load, store and clear each lock on the preferences object for the same file name. This
 * keeps a read from interleaving with a commit made by another of these calls.
 */
package com.microsoft.identity.internal.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.identity.internal.ClockSkewStore;

public class ClockSkewStoreImpl extends ClockSkewStore {
    private static final String DEVICE_CLOCK_SKEW_STORE = "com.microsoft.identity.msa.device.clockskew";
    private static final String CLOCK_SKEW_SECONDS = "ClockSkewSeconds";

    private Context mApplicationContext;

    public ClockSkewStoreImpl(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    @Override
    public Long load() {

        final SharedPreferences clockSkewStore = mApplicationContext.getSharedPreferences(DEVICE_CLOCK_SKEW_STORE, Context.MODE_PRIVATE);

        try {
            synchronized(clockSkewStore) {
                // Long.MIN_VALUE marks an absent entry, so load returns null when nothing was
                // stored. A stored skew of exactly Long.MIN_VALUE also reads back as null.
                long skew = clockSkewStore.getLong(CLOCK_SKEW_SECONDS, Long.MIN_VALUE);

                if (skew == Long.MIN_VALUE) {
                    return null;
                } else {
                    return skew;
                }
            }
        } catch (Throwable exception) {
            // Any failure is logged with its code and reported as absent, including a
            // ClassCastException when the key holds a non-long value.
            Diagnostics.logException(506475592, exception);

            return null;
        }
    }

    @Override
    public void store(long skew) {
        final SharedPreferences clockSkewStore = mApplicationContext.getSharedPreferences(DEVICE_CLOCK_SKEW_STORE, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = clockSkewStore.edit();
        editor.putLong(CLOCK_SKEW_SECONDS, skew);
        synchronized(clockSkewStore) {
            // commit writes synchronously. Unlike load, store does not catch failures.
            editor.commit();
        }
    }

    @Override
    public void clear() {
        final SharedPreferences clockSkewStore = mApplicationContext.getSharedPreferences(DEVICE_CLOCK_SKEW_STORE, Context.MODE_PRIVATE);
        synchronized(clockSkewStore) {
            // Removes every entry in the preferences file, not just the skew key.
            clockSkewStore.edit().clear().commit();
        }
    }
}
