// Stand-in for the identity common library's platform components: what the caches and the PoP
// scheme take from the host platform.
package com.microsoft.identity.common.java.interfaces;

import android.content.Context;

import com.microsoft.identity.common.java.crypto.IDevicePopManager;
import com.microsoft.identity.common.java.util.IClockSkewManager;

public interface IPlatformComponents {
    /** The application context, or null when built from no activity. */
    Context getContext();

    IClockSkewManager getClockSkewManager();

    IDevicePopManager getDefaultDevicePopManager();
}
