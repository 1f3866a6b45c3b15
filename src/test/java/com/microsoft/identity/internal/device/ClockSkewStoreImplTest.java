/*
 * Exercises ClockSkewStoreImpl, which keeps a clock-skew value in shared preferences. The first
 * test shows that a stored value is visible to a fresh instance and that clear removes it. The
 * second test writes a non-numeric string straight into the store's preference file and key. It
 * expects load to log the problem and return null rather than throw.
 */
package com.microsoft.identity.internal.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClockSkewStoreImplTest {
    @Test
    public void storesLoadsAndClearsSkew() {
        final ClockSkewStoreImpl store = new ClockSkewStoreImpl(RuntimeEnvironment.getApplication());
        assertNull(store.load());

        store.store(-42L);
        // A new instance reads the value, so the data lives in preferences, not in the object. A
        // negative skew comes back unchanged.
        assertEquals(Long.valueOf(-42L), new ClockSkewStoreImpl(RuntimeEnvironment.getApplication()).load());

        store.clear();
        assertNull(store.load());
    }

    @Test
    public void unreadableSkewIsLoggedAndAbsent() {
        // The file name and key must match the ones the store reads, or the bad value would never
        // be seen.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.microsoft.identity.msa.device.clockskew", Context.MODE_PRIVATE)
                .edit().putString("ClockSkewSeconds", "not a long").commit();

        assertNull(new ClockSkewStoreImpl(RuntimeEnvironment.getApplication()).load());
        // The log entry is identified by its leading numeric tag.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("506475592")));
    }
}
