/*
 * The UI context the core refers to by handle: the activity that interactive flows start from.
 */
package com.microsoft.identity.internal.ui;

import android.app.Activity;

public class UxContext {
    private final Activity mActivity;

    public UxContext(final Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
