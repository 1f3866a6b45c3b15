// Stand-in for the identity common library's helpers shared with native callers: the IPC
// strategies for reaching a broker app.
package com.microsoft.identity.common.sharedwithoneauth;

import android.content.Context;

import com.microsoft.identity.common.internal.broker.ipc.IIpcStrategy;

import java.util.ArrayList;
import java.util.List;

public final class OneAuthSharedFunctions {
    private OneAuthSharedFunctions() {
    }

    /** One strategy for the given broker package. */
    public static List<IIpcStrategy> getIpcStrategies(final Context context, final String brokerPackageName) {
        final List<IIpcStrategy> strategies = new ArrayList<>();
        strategies.add(new IIpcStrategy() {
        });
        return strategies;
    }
}
