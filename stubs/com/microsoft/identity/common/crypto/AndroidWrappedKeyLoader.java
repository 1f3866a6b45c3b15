// Stand-in for the identity common library's wrapped storage key loader: only the process-wide
// flag that switches off its key invalidation check.
package com.microsoft.identity.common.crypto;

public final class AndroidWrappedKeyLoader {
    public static boolean sSkipKeyInvalidationCheck = false;

    private AndroidWrappedKeyLoader() {
    }
}
