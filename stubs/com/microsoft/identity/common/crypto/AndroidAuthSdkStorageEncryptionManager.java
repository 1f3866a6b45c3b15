// Stand-in for the identity common library's storage encryption manager for the auth SDK's
// shared-preferences files. Here it only names the app context it was made for: the files it is
// handed to are stored plainly (see SharedPreferencesFileManager).
package com.microsoft.identity.common.crypto;

import android.content.Context;

public class AndroidAuthSdkStorageEncryptionManager {
    private final Context mContext;

    public AndroidAuthSdkStorageEncryptionManager(final Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
